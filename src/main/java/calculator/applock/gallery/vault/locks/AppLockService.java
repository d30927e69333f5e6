// Watches which app comes to the front and has LockService lock the ones locked in the AppInfo table.
package calculator.applock.gallery.vault.locks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.receiver.PackageAddReceiver;
import calculator.applock.gallery.vault.utils.PrefUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Polls usage events on a Handler made in onCreate and starts LockService for a newly foregrounded
 * package that the AppInfo table marks locked. For the setting.* rows it listens for Wi-Fi and
 * Bluetooth toggles and switches a locked radio back until unlockApp lets the change through.
 */
public class AppLockService extends Service {
    /**
     * Boolean extra set on the Intent to MainActivity that the notification's stop action fires.
     */
    public static final String STOP_SERVICE = "stop_service";
    /**
     * Package or setting.* key that LockService.unlock sends after a correct secret;
     * onStartCommand hands it to unlockApp.
     */
    public static final String EXTRA_UNLOCK = "unlock_package";
    /**
     * Set true in onCreate and false in onDestroy. Being static, it tells other code in this
     * process whether an instance is alive.
     */
    public static boolean isRunning;
    /**
     * Poll period in milliseconds. It is also how far back the first query window reaches, so
     * events from just before the start are seen.
     */
    private static final long POLL_INTERVAL = 500;
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "applock_service";
    /**
     * These two keys index mRadioStates and match the package_name of the radio rows in the
     * AppInfo table. LockService.setAppIcon checks the same strings.
     */
    private static final String WIFI = "setting.wifi";
    private static final String BLUETOOTH = "setting.bluetooth";

    private final IBinder mBinder = new LocalBinder();
    private Handler mHandler;
    private UsageStatsManager mUsageStatsManager;
    /**
     * End of the last queried window. Each poll queries from here to now, so consecutive windows
     * neither overlap nor leave gaps.
     */
    private long mLastQueryTime;
    /**
     * Last package seen moving to the front. A poll that finds it again changes nothing.
     */
    private String mForegroundPackage;
    /**
     * The package or radio key let through after a correct secret. It is cleared when some other
     * app comes to the front, or after the one radio change it allowed.
     */
    private String mUnlockedPackage;
    /**
     * Last accepted on/off state per radio key, filled in onCreate. onRadioChanged compares each
     * broadcast against it and either accepts the change or reverts it.
     */
    private final HashMap<String, Boolean> mRadioStates = new HashMap<>();
    /**
     * Created lazily by getHelper and released in onDestroy.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Gives clients bound in the same process direct access to this service.
     */
    public class LocalBinder extends Binder {
        public AppLockService getInstance() {
            return AppLockService.this;
        }
    }

    /**
     * Re-posts itself after every check, so polling continues until onDestroy removes the
     * callback.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            mHandler.postDelayed(this, POLL_INTERVAL);
        }
    };

    /**
     * Only fully on or fully off states are passed on. Transitional states such as enabling are
     * dropped, so each toggle reaches onRadioChanged once.
     */
    private final BroadcastReceiver mRadioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED)
                    onRadioChanged(WIFI, state == WifiManager.WIFI_STATE_ENABLED);
            } else {
                // Any other action is the Bluetooth state change that onCreate registers.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)
                    onRadioChanged(BLUETOOTH, state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    /**
     * Saves the running flag, stops any live instance and starts a new one, so onCreate reads the
     * radio states and settings again.
     */
    public static void restart(Context context) {
        new PrefUtils(context).put(R.string.pref_is_service_running, true).apply();
        stop(context);
        context.startService(new Intent(context, AppLockService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AppLockService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        mHandler = new Handler();
        mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // The first window starts one poll interval in the past.
        mLastQueryTime = System.currentTimeMillis() - POLL_INTERVAL;
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Both radio states are recorded before the receiver is registered, so the first broadcast
        // has a state to compare with. Without an adapter, Bluetooth counts as off.
        mRadioStates.put(WIFI, getWifiManager().isWifiEnabled());
        mRadioStates.put(BLUETOOTH, bluetooth != null && bluetooth.isEnabled());
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mRadioReceiver, filter);
        mHandler.post(mPoll);
        sendStateBroadcast("broadcast_service_started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only LockService.unlock sends this extra. The Intent can be null after a sticky restart,
        // which is why it is checked.
        if (intent != null && intent.getStringExtra(EXTRA_UNLOCK) != null) {
            unlockApp(intent.getStringExtra(EXTRA_UNLOCK));
        }
        // Runs on every start, so the notification follows the current preference.
        showNotification();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Polling and radio listening stop first, then any lock overlay is closed, so no lock is
        // left on screen once monitoring ends.
        mHandler.removeCallbacks(mPoll);
        unregisterReceiver(mRadioReceiver);
        stopService(new Intent(this, LockService.class));
        isRunning = false;
        sendStateBroadcast("broadcast_service_stopped");
        // PackageAddReceiver starts the service again if it is meant to be running
        sendBroadcast(new Intent("restartService").setClass(this, PackageAddReceiver.class));
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /* Lets the package through without the lock until another app comes to the front */
    public void unlockApp(String packageName) {
        // For a radio key, the radio is flipped away from its last accepted state, which is the
        // change onRadioChanged reverted. The broadcast this causes then matches mUnlockedPackage
        // and is accepted. Example: Wi-Fi is accepted as off, the user turns it on, it is reverted
        // to off, and after the unlock setRadio(WIFI, true) runs.
        mUnlockedPackage = packageName;
        Boolean on = mRadioStates.get(packageName);
        if (on != null) {
            setRadio(packageName, !on); // the switch the lock held back
        }
    }

    /**
     * Keeps the last MOVE_TO_FOREGROUND in the window since the previous poll. For a new package
     * it either shows the lock or stops LockService.
     */
    private void checkForegroundApp() {
        long now = System.currentTimeMillis();
        UsageEvents events = mUsageStatsManager.queryEvents(mLastQueryTime, now);
        mLastQueryTime = now;
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        // Later events overwrite earlier ones, so only the most recent foreground switch in the
        // window counts.
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        // With no switch in the window, or the same app again, the current lock state is left as
        // it is.
        if (packageName == null || packageName.equals(mForegroundPackage)) return;
        mForegroundPackage = packageName;
        // Our own screens come between unlockApp and the app it lets through
        if (!packageName.equals(mUnlockedPackage) && !packageName.equals(getPackageName())) {
            mUnlockedPackage = null;
        }
        // While an unlock is pending, nothing is locked. Example: after A is unlocked,
        // mUnlockedPackage is A; bringing B forward clears it, and B gets the lock only if its row
        // is locked. Any package that is not locked stops LockService.
        if (mUnlockedPackage == null && isLocked(packageName)) {
            showLock(packageName);
        } else {
            stopService(new Intent(this, LockService.class));
        }
    }

    /**
     * A change equal to the stored state returns early, which also swallows the broadcast caused
     * by this method's own revert.
     */
    private void onRadioChanged(String key, boolean on) {
        Boolean known = mRadioStates.get(key);
        if (known == null || known == on) return;
        // The change is accepted when this key was just unlocked or its row is not locked.
        if (key.equals(mUnlockedPackage) || !isLocked(key)) {
            mRadioStates.put(key, on);
            // An unlock covers one change only.
            if (key.equals(mUnlockedPackage)) mUnlockedPackage = null;
            return;
        }
        // Switches the radio back to the accepted state, then asks for the secret for this key.
        setRadio(key, known);
        showLock(key);
    }

    /**
     * Any key other than WIFI is treated as Bluetooth. Without an adapter nothing happens.
     */
    private void setRadio(String key, boolean on) {
        if (WIFI.equals(key)) {
            getWifiManager().setWifiEnabled(on);
        } else {
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            if (bluetooth != null) {
                if (on) bluetooth.enable();
                else bluetooth.disable();
            }
        }
    }

    private WifiManager getWifiManager() {
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void showLock(String packageName) {
        // LockService.showLock ignores a repeat for the package it already shows.
        startService(new Intent(this, LockService.class).putExtra(LockService.EXTRA_PACKAGE_NAME, packageName));
    }

    /**
     * True if a row with this package_name has islocked set; SelectArg binds the name as a query
     * parameter. A query error counts as not locked, so the app opens without the lock.
     */
    private boolean isLocked(String packageName) {
        try {
            return getHelper().getAppInfoDao().queryBuilder().where()
                    .eq("package_name", new SelectArg(packageName)).and().eq("islocked", true).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With the preference off, the service leaves the foreground and removes the notification.
     * Otherwise it creates the channel (needed from Android O) and becomes a foreground service
     * with the notification.
     */
    private void showNotification() {
        if (!new PrefUtils(this).getBoolean(R.string.pref_key_show_notification, false)) {
            stopForeground(true);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW));
        }
        // Request codes 0 and 1 keep the two PendingIntents apart. Both target MainActivity, and
        // extras are not compared when PendingIntents are matched.
        Intent open = new Intent(this, MainActivity.class);
        Intent stop = new Intent(this, MainActivity.class).putExtra(STOP_SERVICE, true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification_lock)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.lock_notification_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, getString(R.string.lock_notification_stop),
                        PendingIntent.getActivity(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
        // A repeated call replaces the notification that has the same id.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void sendStateBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers can filter the started and stopped events by this category.
        intent.addCategory("category_state_events");
        sendBroadcast(intent);
    }

    /**
     * Lazy, so a helper reference is taken only when the table is queried. onDestroy releases the
     * one taken here.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
