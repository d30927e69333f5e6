// Database entity: a photo taken at a wrong unlock attempt, with the app and the time.
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BreakInAlertImage implements Serializable {

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = "filePath")
    public String filePath;

    @DatabaseField(columnName = "appName")
    public String appName;

    @DatabaseField(columnName = "appPackageName")
    public String appPackageName;

    @DatabaseField(columnName = "time")
    public long time;

    public BreakInAlertImage() {
    }

    public BreakInAlertImage(String filePath, String appName, String appPackageName, long time) {
        this.filePath = filePath;
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.time = time;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public long getTime() {
        return time;
    }
}
