/*
 * Links one package name to one UserProfile as a database row, so a profile's app list is the set
 * of rows that point to it. Equality and hashing look only at the package name.
 */
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Database Entities
 */

public class UserProfileApps implements Serializable {


    @DatabaseField(columnName = "profileAppId", generatedId = true)
    public int profileAppId;

    /**
     * Matches ORMLite's default column name for the userProfile foreign field (the field name plus
     * "_id"), so queries can filter rows by profile with it.
     */
    public static final String PROFILE_ID = "userProfile_id";
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public UserProfile userProfile;

    @DatabaseField(columnName = "package_name")
    public String packageName;


    public UserProfileApps() {
    }

    public UserProfileApps(UserProfile userProfile, String packageName) {
        this.userProfile = userProfile;
        this.packageName = packageName;
    }

    /**
     * Leaves userProfile null. Such an object still compares equal to a stored row with the same
     * package, but it cannot be saved, because the profile column is required.
     */
    public UserProfileApps(String packageName) {
        this.packageName = packageName;
    }

    public int getProfileAppId() {
        return profileAppId;
    }

    public void setProfileAppId(int profileAppId) {
        this.profileAppId = profileAppId;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    @Override
    public String toString() {
        return "UserProfileApps{" +
                "profileAppId='" + profileAppId + '\'' +
                ", userProfile=" + userProfile +
                ", packageName='" + packageName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileApps that = (UserProfileApps) o;

        // Ignores profileAppId and userProfile, so rows for the same package under two profiles
        // are equal. Two null package names are also equal.
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;

    }

    @Override
    public int hashCode() {

        // A null package name hashes to 0, which matches equals treating two nulls as equal.
        return packageName != null ? packageName.hashCode() : 0;
    }

}
