/*
 * Maps one scheduled lock rule to an ORMLite row. Each rule holds a time string, a days string, a
 * title and an on/off flag, and belongs to exactly one UserProfile through a required foreign key.
 * The getters and setters only read and write these public fields.
 */
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Database Entities
 */

public class TimeLock implements Serializable {

    /**
     * generatedId lets the database assign the id on insert; objects built with the five-argument
     * constructor keep 0 until they are saved.
     */
    @DatabaseField(columnName = "timeLock_id", generatedId = true)
    public int timeLockId;

    @DatabaseField(columnName = "currentTime", format = "HH:MM")
    public String currentTime;

    @DatabaseField(columnName = "days")
    public String days;

    @DatabaseField(columnName = "timeLockTitle")
    public String timeLockTitle;

    @DatabaseField(columnName = "isTimeLocked")
    public boolean isTimeLocked;

    /**
     * The column stores only the profile's id. foreignAutoRefresh loads the whole profile whenever
     * this row is read, and canBeNull=false rejects rows saved without a profile.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public UserProfile userProfile;

    /**
     * ORMLite uses this no-argument constructor to build objects from rows.
     */
    public TimeLock() {
    }

    public TimeLock(String currentTime, String days, String timeLockTitle, UserProfile userProfile, boolean isTimeLocked) {
        this.currentTime = currentTime;
        this.days = days;
        this.timeLockTitle = timeLockTitle;
        this.userProfile = userProfile;
        this.isTimeLocked = isTimeLocked;
    }

    public int getTimeLockId() {
        return timeLockId;
    }

    public void setTimeLockId(int timeLockId) {
        this.timeLockId = timeLockId;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getTimeLockTitle() {
        return timeLockTitle;
    }

    public void setTimeLockTitle(String timeLockTitle) {
        this.timeLockTitle = timeLockTitle;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public boolean isTimeLocked() {
        return isTimeLocked;
    }

    public void setIsTimeLocked(boolean isTimeLocked) {
        this.isTimeLocked = isTimeLocked;
    }

    @Override
    public String toString() {
        // The output includes the profile's own toString text.
        return "TimeLock{" +
                "timeLockId=" + timeLockId +
                ", currentTime=" + currentTime +
                ", days='" + days + '\'' +
                ", timeLockTitle='" + timeLockTitle + '\'' +
                ", userProfile=" + userProfile +
                ", isTimeLocked=" + isTimeLocked +
                '}';
    }
}
