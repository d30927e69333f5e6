/*
 * Stores one lockable entry as an ORMLite row, either an installed app identified by its package
 * name or a category heading identified only by its title. compareTo orders entries by descending
 * priority, then locked before unlocked, then by title, so headings and their apps can share one
 * sorted list. equals and hashCode pick their key through isApp: the package name for apps and the
 * title for headings.
 */
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Database Entities
 */
public class AppInfo implements Serializable, Comparable<AppInfo> {
    /**
     * Odd values are apps, and the even value just above each is its category; for example
     * PRIORITY_SETTING_APPS 7 pairs with PRIORITY_SETTING_CATEGORY 8. Because compareTo sorts
     * higher priority first, each category heading comes ahead of its apps.
     */
    public static final int PRIORITY_NORMAL_APPS = 1;       //app priority for normal
    public static final int PRIORITY_NORMAL_CATEGORY = 2;   //category priority for normal
    public static final int PRIORITY_SYSTEM_APPS = 3;       //app priority for system permission
    public static final int PRIORITY_SYSTEM_CATEGORY = 4;   //category priority for system permission
    public static final int PRIORITY_IMPORTANT_APPS = 5;    //app priority for important
    public static final int PRIORITY_IMPORTANT_CATEGORY = 6;//category priority for important
    public static final int PRIORITY_SETTING_APPS = 7;      //app priority for setting
    public static final int PRIORITY_SETTING_CATEGORY = 8;  //category priority for setting


    /**
     * uniqueCombo puts package_name into a combined unique constraint with the other uniqueCombo
     * columns; in this class it is the only one.
     */
    @DatabaseField(uniqueCombo = true, columnName = "package_name")
    public String packageName;

    @DatabaseField(columnName = "app_name")
    public String appName;

    @DatabaseField(columnName = "islocked")
    public Boolean isLocked;

    @DatabaseField(columnName = "version_code")
    public String versionCode;

    @DatabaseField(columnName = "version_name")
    public String verionName;

    @DatabaseField(columnName = "priority")
    public int priority;


    public AppInfo() {
    }

    public AppInfo(String packageName, String appName, Boolean isLocked, String versionCode, String verionName, int priority) {
        this.packageName = packageName;
        this.appName = appName;
        this.isLocked = isLocked;
        this.versionCode = versionCode;
        this.verionName = verionName;
        this.priority = priority;
    }


    /**
     * Builds a heading entry with no package name, so isApp returns false and equality compares
     * appName.
     */
    public AppInfo(String appName, int priority, Boolean isLocked) {
        this.appName = appName;
        this.priority = priority;
        this.isLocked = isLocked;
    }


    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Boolean getLocked() {
        return isLocked;
    }

    public void setLocked(Boolean locked) {
        isLocked = locked;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVerionName() {
        return verionName;
    }

    public void setVerionName(String verionName) {
        this.verionName = verionName;
    }


    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    @Override
    public int compareTo(AppInfo another) {
        // Example: priorities 7 and 1 give 1 - 7 = -6, so the priority-7 entry sorts first. Equal
        // priorities fall through to the locked state, then to an alphabetical title comparison.
        // If either title is null, the two entries rank as equal.
        if (priority != another.priority) {
            // first compare with it's priority
            return another.priority - priority;
        } else if (isLocked != another.isLocked) {
            // second compare with it's locked state
            return isLocked ? -1 : 1;
        } else if (appName != null && another.appName != null) {
            return appName.compareTo(another.appName);
        } else {
            return 0;
        }
    }

    public boolean isApp() {
        // An empty package name counts the same as null, so the entry is treated as a heading.
        return packageName != null && packageName.length() > 0;
    }

    @Override
    public final boolean equals(Object object) {
        boolean equal = false;
        if (object != null && object instanceof AppInfo) {
            AppInfo appInfo = (AppInfo) object;
            // An app and a heading are never equal, even when their strings match.
            if (isApp() == appInfo.isApp()) {
                if (isApp()) {
                    if (packageName != null && packageName.equals(appInfo.packageName)) {
                        equal = true;
                    }
                } else {
                    if (appName != null && appName.equals(appInfo.appName)) {
                        equal = true;
                    }
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // The prefix keeps hashing consistent with equals: package "x" hashes "bypkgnamex", while
        // a heading titled "x" hashes "bytitlex".
        return (isApp() ? "bypkgname" + packageName : "bytitle" + appName).hashCode();
    }

    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", appName='" + appName + '\'' +
                ", isLocked=" + isLocked +
                ", versionCode='" + versionCode + '\'' +
                ", verionName='" + verionName + '\'' +
                ", priority=" + priority +
                '}';
    }
}
