// Database entity: a named set of apps to lock, one of which may be active.
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class UserProfile implements Serializable {

    @DatabaseField(columnName = "profile_id", generatedId = true)
    public int profileId;

    @DatabaseField(columnName = "profileName")
    public String profileName;

    @DatabaseField(columnName = "isActivated")
    public boolean isActivated;

    public UserProfile() {
    }

    public UserProfile(String profileName, boolean isActivated) {
        this.profileName = profileName;
        this.isActivated = isActivated;
    }

    public int getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }
}
