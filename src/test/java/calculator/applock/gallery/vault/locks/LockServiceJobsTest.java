/*
 * Runs AppLockService and LockService on Robolectric to check when a locked app gets a lock
 * screen, what that overlay shows, and how a right or wrong secret ends. setUp stores PIN 1357 and
 * pattern 0125 and resets the app table to one locked row and one free row. toFront adds a
 * foreground usage event and lets the main looper run, so the polling service can ask for
 * LockService. lockScreen starts LockService with that request and returns the newest window
 * overlay, which the find, type and draw helpers then drive. An unlock is passed back as an
 * AppLockService start carrying EXTRA_UNLOCK, which the tests forward to the running service.
 */
package calculator.applock.gallery.vault.locks;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.*;
import android.widget.*;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.*;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.widget.*;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockServiceJobsTest {
    static final String LOCKED = "com.example.locked", FREE = "com.example.free";
    static final String T1 = "{\"name\":\"t1\",\"themeColor\":\"#009688\",\"local\":true}";
    /**
     * JUnit creates a new instance for each test, so these are set up fresh every time.
     */
    Application app = RuntimeEnvironment.getApplication();
    PrefUtils prefs = new PrefUtils(app);
    DatabaseHelper db;
    ServiceController<AppLockService> appLock;
    ServiceController<LockService> lock;

    @Before
    public void setUp() throws Exception {
        prefs.put(R.string.pref_key_password, "1357");
        // PrefUtils writes only on apply(), which here stores both secrets together.
        prefs.put(R.string.pref_key_pattern, "0125").apply();
        db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // Both tables are emptied first, so rows and break-in photos from another test are not
        // counted.
        TableUtils.clearTable(db.getConnectionSource(), AppInfo.class);
        TableUtils.clearTable(db.getConnectionSource(), BreakInAlertImage.class);
        db.getAppInfoDao().create(new AppInfo(LOCKED, "Locked App", true, "1", "1", AppInfo.PRIORITY_NORMAL_APPS));
        db.getAppInfoDao().create(new AppInfo(FREE, "Free App", false, "1", "1", AppInfo.PRIORITY_NORMAL_APPS));
    }

    @After
    public void tearDown() {
        if (appLock != null) appLock.destroy();
        OpenHelperManager.releaseHelper();
    }

    void startAppLock() {
        // Create plus one start command is enough for the service to begin polling.
        appLock = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
    }

    /* An app comes to the front; returns the lock screen request it caused, or null */
    public static Intent toFront(String pkg) throws InterruptedException {
        shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The event time must lie before the poll's real clock time, so a few real milliseconds
        // pass first.
        Thread.sleep(3); // the service asks for events up to the (real) time it polls
        // 600 ms of main-looper time lets the service's poll run at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return next(LockService.class, false);
    }

    static Intent next(Class<?> service, boolean stopped) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // Intents for other services are taken off the queue and dropped until one for the wanted
        // class, or null, is reached.
        do i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
        while (i != null && !service.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /* The lock screen LockService puts over the locked app */
    ViewGroup lockScreen(Intent lock) {
        this.lock = Robolectric.buildService(LockService.class, lock).create().startCommand(0, 1);
        // The overlay added last is the lock screen this LockService just put up.
        return (ViewGroup) overlays().get(overlays().size() - 1);
    }

    List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static <T> T find(ViewGroup g, Class<T> type, String label) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // With a label, the match compares TextView text, so type must be a TextView subclass;
            // with a null label, the first view of the type in depth-first order is returned.
            if (type.isInstance(v) && (label == null || ((TextView) v).getText().toString().equals(label))) return type.cast(v);
            T t = v instanceof ViewGroup ? find((ViewGroup) v, type, label) : null;
            if (t != null) return t;
        }
        return null;
    }

    static void type(ViewGroup screen, String keys) {
        PasswordView pin = find(screen, PasswordView.class, null);
        // Each character is clicked as the Button whose text equals it, inside the PasswordView.
        for (char c : keys.toCharArray()) find(pin, Button.class, String.valueOf(c)).performClick();
    }

    /* Draws along cell centres (3x3 on 300x300: columns/rows at 50, 150, 250) */
    static void draw(PatternView v, int... xy) {
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        v.measure(size, size);
        v.layout(0, 0, 300, 300);
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.onTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
        // The gesture ends at the last point, where the view checks the pattern.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean lockGone() {
        // True once LockService has stopped itself, which is how an accepted secret shows.
        return shadowOf(lock.get()).isStoppedBySelf();
    }

    @Test
    public void lockedAppShowsSavedLockAndOnlyTheRightPinLetsItThrough() throws Exception {
        prefs.put(R.string.pref_theme, T1);
        prefs.put(R.string.pref_key_vibrate, true);
        prefs.put(R.string.pref_key_break_in_alert, true).apply();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera is registered so the break-in alert can take its photo.
        ShadowCamera.addCameraInfo(0, front);
        startAppLock();
        ViewGroup screen = lockScreen(toFront(LOCKED));
        assertEquals("Locked App", text(screen, R.id.lock_tv_title));
        ImageView bg = (ImageView) screen.findViewById(R.id.lock_iv_background);
        assertEquals(R.mipmap.t1_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());

        // "99" plus OK is wrong: the description shows the wrong-password text, the device
        // vibrates for 200 ms, and one photo row is stored with the app's package and name and an
        // existing file.
        type(screen, "99");
        find(screen, Button.class, app.getString(R.string.ok)).performClick();
        assertFalse(lockGone());
        assertEquals(app.getString(R.string.lock_wrong_password), text(screen, R.id.lock_tv_desc));
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        List<BreakInAlertImage> photos = db.getBreakInAlertImageDao().queryForAll();
        assertEquals(1, photos.size());
        assertEquals(LOCKED, photos.get(0).getAppPackageName());
        assertEquals("Locked App", photos.get(0).getAppName());
        assertTrue(new File(photos.get(0).getFilePath()).isFile());
        assertNull(next(AppLockService.class, false));

        // The right PIN is accepted without pressing OK; LockService stops and asks AppLockService
        // to unlock the package.
        type(screen, "1357");
        assertTrue(lockGone());
        assertEquals(LOCKED, next(AppLockService.class, false).getStringExtra(AppLockService.EXTRA_UNLOCK));
        lock.destroy();
        // Destroying LockService removes its overlay.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void onlyLockedAndNotUnlockedPackagesAreLocked() throws Exception {
        startAppLock();
        // A free app in front requests no lock screen and stops LockService instead.
        assertNull(toFront(FREE));
        assertNotNull(next(LockService.class, true));
        assertNotNull(toFront(LOCKED));
        // the right secret: LockService hands the package to unlockApp
        appLock.withIntent(new Intent(app, AppLockService.class).putExtra(AppLockService.EXTRA_UNLOCK, LOCKED)).startCommand(0, 2);
        // After the unlock, the app's own package and the unlocked app pass; once the free app
        // comes to the front, the locked app is locked again.
        assertNull(toFront(app.getPackageName()));
        assertNull(toFront(LOCKED));
        assertNull(toFront(FREE));
        assertEquals(LOCKED, toFront(LOCKED).getStringExtra(LockService.EXTRA_PACKAGE_NAME));
        appLock.destroy();
        appLock = null;
        // Destroying the service clears its running flag.
        assertFalse(AppLockService.isRunning);
    }

    @Test
    public void patternLockWithFakeCovers() throws Exception {
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        // With cover 1, the lock container stays hidden and the fingerprint layout gone until
        // force-close is long-pressed.
        prefs.put(R.string.pref_is_fake_cover_selected, 1).apply();
        Intent request = new Intent(app, LockService.class).putExtra(LockService.EXTRA_PACKAGE_NAME, LOCKED);
        ViewGroup screen = lockScreen(request);
        View container = screen.findViewById(R.id.lock_container);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_finger).getVisibility());
        screen.findViewById(R.id.btn_force_close).performLongClick();
        assertEquals(View.VISIBLE, container.getVisibility());

        PatternView pattern = (PatternView) screen.findViewById(R.id.patternView);
        // Points (50,50), (150,50), (150,150) are cells 0, 1 and 4, which do not match the saved
        // 0125, so the lock stays and shows the wrong-pattern text.
        draw(pattern, 50, 50, 150, 50, 150, 150);
        assertEquals(app.getString(R.string.lock_wrong_pattern), text(screen, R.id.lock_tv_desc));
        assertFalse(lockGone());
        assertTrue(db.getBreakInAlertImageDao().queryForAll().isEmpty()); // break-in alert off
        // Cells 0, 1, 2, 5 match the saved pattern, so LockService stops and sends the unlock.
        draw(pattern, 50, 50, 150, 50, 250, 50, 250, 150);
        assertTrue(lockGone());
        assertEquals(LOCKED, next(AppLockService.class, false).getStringExtra(AppLockService.EXTRA_UNLOCK));

        lock.destroy();
        // With cover 2, the dialog layout is gone and a long press on the fingerprint image shows
        // the lock container.
        prefs.put(R.string.pref_is_fake_cover_selected, 2).apply();
        screen = lockScreen(request);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_dialog).getVisibility());
        screen.findViewById(R.id.img_finger).performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock_container).getVisibility());
    }

    @Test
    public void pinKeysTakeTheChosenThemesColourEachTime() throws Exception {
        String t0 = "{\"name\":\"t0\",\"themeColor\":\"#3F51B5\",\"local\":true}";
        String[] themes = {T1, t0, T1};
        int[] colours = {0xFF009688, 0xFF3F51B5, 0xFF009688};
        for (int i = 0; i < themes.length; i++) {
            // A collection runs before T1 comes back, so its colour is checked again after one.
            if (i == 2) System.gc();
            prefs.put(R.string.pref_theme, themes[i]).apply();
            ViewGroup screen = lockScreen(new Intent(app, LockService.class).putExtra(LockService.EXTRA_PACKAGE_NAME, LOCKED));
            for (String key : new String[]{"0", "5", app.getString(R.string.ok)}) {
                GradientDrawable drawn = (GradientDrawable) find(screen, Button.class, key).getBackground().getCurrent();
                // The message names the theme and key, so a failure shows which pair had the wrong
                // colour.
                assertEquals(themes[i] + key, colours[i], drawn.getColor().getDefaultColor());
            }
            lock.destroy();
        }
    }

    void radio(String action, int state) {
        // Both state extras carry the same value, so one helper serves both the Wi-Fi and the
        // Bluetooth action.
        app.sendBroadcast(new Intent(action).putExtra(WifiManager.EXTRA_WIFI_STATE, state).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchLockRowsHoldTheRadios() throws Exception {
        // Setting rows, both locked, make the Wi-Fi and Bluetooth switches subject to the lock.
        db.getAppInfoDao().create(new AppInfo("setting.wifi", "Wi-Fi", true, "1", "1", AppInfo.PRIORITY_SETTING_APPS));
        db.getAppInfoDao().create(new AppInfo("setting.bluetooth", "Bluetooth", true, "1", "1", AppInfo.PRIORITY_SETTING_APPS));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        startAppLock();

        wifi.setWifiEnabled(true);
        // Turning Wi-Fi on while it is locked is expected to be undone and a lock screen titled
        // Wi-Fi requested.
        radio(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLED);
        assertFalse(wifi.isWifiEnabled());
        ViewGroup screen = lockScreen(next(LockService.class, false));
        assertEquals("Wi-Fi", text(screen, R.id.lock_tv_title));
        type(screen, "1357");
        // The unlock request that LockService sent is forwarded to the running service, which then
        // turns Wi-Fi back on and leaves it on for the next broadcast.
        appLock.withIntent(next(AppLockService.class, false)).startCommand(0, 2);
        assertTrue(wifi.isWifiEnabled());
        radio(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLED);
        assertTrue(wifi.isWifiEnabled());

        bt.disable();
        // Turning Bluetooth off is undone in the same way, and its own lock screen is requested.
        radio(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        assertTrue(bt.isEnabled());
        assertEquals("Bluetooth", text(lockScreen(next(LockService.class, false)), R.id.lock_tv_title));
    }
}
