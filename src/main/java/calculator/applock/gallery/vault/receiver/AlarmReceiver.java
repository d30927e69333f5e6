/*
 * Responds to alarm broadcasts in two ways. A time-lock alarm is checked against the saved lock
 * row; if that row still allows it, the app-lock tables are rewritten for the lock's profile and a
 * notification that opens MainActivity is posted. The lock, the DAOs and the database helper live
 * in fields, so isSavedAndOn, setTimeLock and getHelper share them within one onReceive.
 * isSavedAndOn must run first, because it swaps in the saved row that setTimeLock reads.
 */
package calculator.applock.gallery.vault.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.TimeLock;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.data.UserProfileApps;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * A time-lock alarm (extras "TimeLock" and "day") applies that lock's profile and posts the lock
 * notification. Any other alarm, such as MainActivity's daily reminder, posts the Notification it
 * carries.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra keys under which a sender puts the Notification to post and its id into the alarm
     * intent.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    List<UserProfileApps> results;
    String TAG = getClass().getSimpleName();
    TimeLock timeLock;
    private static Ringtone ringtone = null;
    Dao<TimeLock, Integer> timeLocksDao;
    Dao<UserProfileApps, Integer> userProfileAppsDao;
    private DatabaseHelper databaseHelper = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A TimeLock extra alone selects the time-lock branch; the day extra is only read inside
        // it.
        if (bundle != null && bundle.getSerializable("TimeLock") != null) {
            this.timeLock = (TimeLock) bundle.getSerializable("TimeLock");
            // Both steps run only if the saved lock passes; otherwise the alarm does nothing.
            if (isSavedAndOn(context, bundle.getString("day"))) {
                setTimeLock(context);
                setNotification(context);
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // Without the id extra the notification is posted under id 0, the same id
            // setNotification uses, so one replaces the other.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            // An alarm without a Notification has nothing to post.
            if (notification != null) {
                notificationManager.notify(id, notification);
            }
        }
    }

    private void setNotification(Context context) {

        Intent notificationIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and
        // refreshes its extras instead of creating another.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.alarm_notification_msg))
                .setSmallIcon(R.mipmap.ic_notification_lock)
                .setContentIntent(pendingIntent).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }


    /**
     * The alarm carries a copy of the TimeLock as it was when set: the saved row decides, and must
     * still be switched on and list the alarm's day. Its profile is the one applied.
     */
    private boolean isSavedAndOn(Context context, String day) {
        try {
            TimeLock saved = getHelper(context).getTimeLockDao().queryForId(this.timeLock.getTimeLockId());
            // Days are matched as exact comma-separated entries: with days "Mon,Wed", day "Wed"
            // passes, while "wed" or a null day fails.
            if (saved == null || !saved.isTimeLocked() || saved.getDays() == null
                    || !Arrays.asList(saved.getDays().split(",")).contains(day)) return false;
            // Later steps read the profile from the saved row instead of the alarm's copy.
            this.timeLock = saved;
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies the timeLock profile in three steps: unlock every app, mark the profile activated
     * (and the others not), then lock the apps listed for that profile. Locking before the reset would be undone by it.
     */
    private void setTimeLock(Context context) {
        try {
            this.timeLocksDao = getHelper(context).getTimeLockDao();
            // Reads the field directly, relying on the getHelper call in the line above having set
            // it.
            this.userProfileAppsDao = this.databaseHelper.getUserProfileAppsDao();
            if (this.timeLock != null) {
                this.results = this.userProfileAppsDao.queryBuilder().where().eq("userProfile_id", this.timeLock.getUserProfile().getProfileId()).query();
            }
            Dao<AppInfo, Integer> appInfoDao = getHelper(context).getAppInfoDao();
            List<AppInfo> mInitialItems = appInfoDao.queryForAll();
            // One update per app row, matched by package name, clears every lock before the
            // profile's apps are locked again.
            for (AppInfo appInfo : mInitialItems) {
                UpdateBuilder<AppInfo, Integer> updateBuilder = getHelper(context).getAppInfoDao().updateBuilder();
                updateBuilder.where().eq("package_name", appInfo.getPackageName());
                updateBuilder.updateColumnValue("islocked", false);
                updateBuilder.update();
            }
            // No where clause, so every profile row is switched off before the chosen one is
            // switched on.
            getHelper(context).getUserProfilesDao().updateBuilder().updateColumnValue("isActivated", false).update();
            UpdateBuilder<UserProfile, Integer> profileUpdateBuilder = getHelper(context).getUserProfilesDao().updateBuilder();
            profileUpdateBuilder.where().eq("profile_id", this.timeLock.getUserProfile().getProfileId());
            profileUpdateBuilder.updateColumnValue("isActivated", true);
            profileUpdateBuilder.update();
            // An app listed for the profile that has no AppInfo row matches nothing here and is
            // not added.
            List<UserProfileApps> userProfileApps = this.userProfileAppsDao.queryBuilder().where().eq("userProfile_id", this.timeLock.getUserProfile().getProfileId()).query();
            for (UserProfileApps userProfileApp : userProfileApps) {
                UpdateBuilder<AppInfo, Integer> updateBuilder = getHelper(context).getAppInfoDao().updateBuilder();
                updateBuilder.where().eq("package_name", userProfileApp.getPackageName());
                updateBuilder.updateColumnValue("islocked", true);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            // Printing is all a failure does. The remaining steps are skipped, updates already run
            // stay because no transaction wraps them here, and onReceive still posts the
            // notification.
            e.printStackTrace();
        }

    }


    /**
     * Opens the helper through OpenHelperManager once and reuses it on later calls for this
     * receiver instance.
     */
    private DatabaseHelper getHelper(Context context) {
        if (this.databaseHelper == null) {
            this.databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return this.databaseHelper;
    }
}
