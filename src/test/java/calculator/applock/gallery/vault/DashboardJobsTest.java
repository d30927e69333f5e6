/*
 * Robolectric tests for the dashboard (MainActivity) and the jobs around it. They cover starting
 * and stopping the lock service from the menu and the notification, restarting it on boot or
 * destroy, the package receiver's app rows, theme lists and overlay question, and the navigation
 * from tiles and drawer. They also cover the info and rating dialogs and ad visibility. setUp
 * seeds the preferences of a user who has finished setup. dashboard() opens MainActivity, answers
 * its calculator password request and drains the activities it started. The helpers run the main
 * looper, find shown alerts by text and drain the recorded starts and stops of AppLockService.
 */
package calculator.applock.gallery.vault;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import calculator.applock.gallery.vault.data.*;
import calculator.applock.gallery.vault.gallery.GalleryActivity;
import calculator.applock.gallery.vault.locks.*;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.receiver.PackageAddReceiver;
import calculator.applock.gallery.vault.utils.*;

import com.android.calculator2.StartActivity;
import com.android.iab.v3.IabHelper;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * Compared with the component class name of each recorded service intent in service().
     */
    static final String SERVICE = AppLockService.class.getName();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so these fields bind to that test's application and
     * preferences.
     */
    PrefUtils prefs = new PrefUtils(app);

    @Before
    public void setUp() {
        // Both are statics that outlive a test; resetting them makes every test start as if the
        // app opened for a later time with the service not running.
        Utility.IsOpenFirstTime = false;
        AppLockService.isRunning = false;
        // The same value is stored as pref_device_id below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Lets the app add overlay windows, which the install test reads through overlays().
        ShadowSettings.setCanDrawOverlays(true);
        prefs.put(R.string.pref_applock_password, "1234");
        prefs.put(R.string.pref_key_password, "1357");
        prefs.put(R.string.pref_key_security_email, "me@example.com");
        prefs.put(R.string.pref_security_answer, "blue");
        prefs.put(R.string.pref_device_id, "a1b2c3");
        int[] on = {R.string.pref_default_apps, R.string.pref_is_registered, R.string.info_pref, R.string.pref_is_service_running};
        // These flags mark setup as done, the service as running and the info dialog as already
        // seen; the single apply below writes all the puts.
        for (int key : on) prefs.put(key, true);
        prefs.apply();
    }

    @After
    public void tearDown() {
        // Recorded purchases are global; clearing them keeps one test's purchase from hiding the
        // ads in the next.
        IabHelper.clearPurchasesForTest();
    }

    /* Opens the dashboard, answering the calculator's password check as the calculator does */
    MainActivity dashboard(Intent intent) {
        // setup() runs the activity through resume, and the dashboard has asked the calculator
        // screen for a result by then.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity a = main.get();
        ShadowActivity.IntentForResult calc = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(StartActivity.class.getName(), calc.intent.getComponent().getClassName());
        // The reply a matching password gives: RESULT_OK with password_match set.
        shadowOf(a).receiveResult(calc.intent, Activity.RESULT_OK, new Intent().putExtra("password_match", true));
        // Pausing and resuming replays a return from the calculator, so the resume code runs again
        // with the check passed.
        main.pause().resume();
        idle();
        while (shadowOf(a).getNextStartedActivity() != null) ; // the permission request
        return a;
    }

    MainActivity dashboard() {
        return dashboard(new Intent(app, MainActivity.class));
    }

    static void idle() {
        // Runs every task queued on the main looper up to now, including posted clicks and
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* The showing alert with this title or message, or null */
    static AlertDialog dialog(String text) {
        // Dismissed dialogs stay in the shown list, so isShowing filters them out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            ShadowAlertDialog s = shadowOf((AlertDialog) d);
            // String.valueOf turns a missing message or title into "null", which matches no real
            // text.
            if (text.equals(String.valueOf(s.getMessage())) || text.equals(String.valueOf(s.getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    static void press(AlertDialog d, int which) {
        // which is a DialogInterface button constant; the idle lets handlers posted by the click
        // finish.
        d.getButton(which).performClick();
        idle();
    }

    /* The next started (or stopped) service of AppLockService, or null */
    String service(boolean stopped) {
        Intent i;
        // Intents for other services are consumed and skipped; the queue is drained up to and
        // including the first AppLockService entry, so calling this until null empties it.
        do i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
        while (i != null && !SERVICE.equals(i.getComponent().getClassName()));
        return i == null ? null : SERVICE;
    }

    int lockIcon(MainActivity a) {
        // getCreatedFromResId reports the drawable resource the menu icon was loaded from.
        return shadowOf(a.menu.findItem(R.id.action_lock).getIcon()).getCreatedFromResId();
    }

    boolean running() {
        // The flag defaults to false when unset.
        return prefs.getBoolean(R.string.pref_is_service_running, false);
    }

    @Test
    public void lockIconStartsAndStopsTheServiceAndFollowsItsBroadcasts() {
        // With the flag false, the opening asks whether to start the service.
        prefs.put(R.string.pref_is_service_running, false).apply();
        MainActivity a = dashboard();
        press(dialog("Applock Calculator is not running. Would you like to start it?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(running());
        assertEquals(SERVICE, service(false));
        // Robolectric only records startService; creating the service here runs its onCreate,
        // whose broadcast, after idle, turns the icon to the closed lock.
        ServiceController<AppLockService> s = Robolectric.buildService(AppLockService.class).create();
        idle();
        assertEquals(R.drawable.ic_lock_white, lockIcon(a));

        String stop = "Do you really want to stop applock service?";
        shadowOf(a).clickMenuItem(R.id.action_lock);
        // The negative answer keeps the flag and stops nothing.
        press(dialog(stop), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(running());
        assertNull(service(true));
        shadowOf(a).clickMenuItem(R.id.action_lock);
        press(dialog(stop), DialogInterface.BUTTON_POSITIVE);
        assertFalse(running());
        assertEquals(SERVICE, service(true));
        while (service(false) != null) ;
        s.destroy();
        idle();
        assertEquals(R.drawable.ic_lock_open_white, lockIcon(a));
        assertNull(service(false)); // stopped on purpose: not restarted
        // With the service stopped, the lock item starts it at once, without a dialog.
        shadowOf(a).clickMenuItem(R.id.action_lock);
        assertEquals(SERVICE, service(false));
        assertTrue(running());
    }

    @Test
    public void notificationStopsTheServiceAndBootOrRestartStartsIt() {
        prefs.put(R.string.pref_key_show_notification, true).apply();
        // startCommand with flags 0 and start id 1, so the service posts its foreground
        // notification.
        ServiceController<AppLockService> s = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        // The notification's first action wraps an explicit intent for the dashboard;
        // getSavedIntent unwraps it.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), stop.getComponent().getClassName());
        // Opening the dashboard with that intent stops the service and clears the running flag.
        dashboard(stop);
        assertFalse(running());
        assertEquals(SERVICE, service(true));
        s.destroy();
        idle();
        while (service(false) != null) ;

        // On boot the service starts only if pref_is_service_running is true: first false,
        // nothing; then true, a start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(service(false));
        prefs.put(R.string.pref_is_service_running, true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(SERVICE, service(false));
        // killed while meant to run: onDestroy's restartService brings it back
        prefs.put(R.string.pref_key_show_notification, false).apply();
        // With pref_key_show_notification off, the service runs without a foreground notification.
        s = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        assertNull(shadowOf(s.get()).getLastForegroundNotification());
        while (service(false) != null) ;
        s.destroy();
        idle();
        assertEquals(SERVICE, service(false));
    }

    /* Robolectric does not match the manifest's data filter, so the broadcast names the receiver */
    void packageBroadcast(String action, String pkg) {
        // setClass makes the broadcast explicit; the data is a "package:" URI such as
        // package:com.example.chat.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).setClass(app, PackageAddReceiver.class));
        idle();
    }

    List<View> overlays() {
        // The window manager's shadow lists the views added to it, which are the app's overlay
        // windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void installAndRemovalUpdateAppRowsAndThemeLists() throws Exception {
        // The same static helper the app uses; it is released after the app-row checks.
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        Dao<AppInfo, Integer> dao = db.getAppInfoDao();
        // An empty table means every row found below was written by the receiver.
        TableUtils.clearTable(db.getConnectionSource(), AppInfo.class);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.chat";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Chat";
        // The package manager must know the package so the receiver can read the label "Chat".
        shadowOf(app.getPackageManager()).installPackage(pi);
        prefs.put(R.string.pref_key_notify_new_install, true).apply();

        // A new install adds an unlocked row and, with the notify preference on, an overlay asking
        // to lock it.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        AppInfo row = dao.queryForEq("package_name", "com.example.chat").get(0);
        assertEquals("Chat", row.getAppName());
        assertFalse(row.getLocked());
        View ask = overlays().get(0);
        assertEquals("Do you want to lock 'Chat' app?", ((TextView) ask.findViewById(R.id.dialog_add_lock_appName)).getText().toString());
        // The add button locks the row and removes the overlay.
        ask.findViewById(R.id.dialog_add_lock_add).performClick();
        assertTrue(dao.queryForEq("package_name", "com.example.chat").get(0).getLocked());
        assertTrue(overlays().isEmpty());
        // An update (removed, then added, both replacing) keeps the row and its lock and asks nothing.
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED})
            app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.chat")).putExtra(Intent.EXTRA_REPLACING, true).setClass(app, PackageAddReceiver.class));
        idle();
        assertTrue(dao.queryForEq("package_name", "com.example.chat").get(0).getLocked());
        assertTrue(overlays().isEmpty());

        // A plain removal deletes the row; a later install with the notify preference off adds the
        // row but asks nothing.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chat");
        assertTrue(dao.queryForEq("package_name", "com.example.chat").isEmpty());
        prefs.put(R.string.pref_key_notify_new_install, false).apply();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        assertEquals(1, dao.queryForEq("package_name", "com.example.chat").size());
        assertTrue(overlays().isEmpty());
        OpenHelperManager.releaseHelper();

        // theme packages go to the theme lists
        prefs.put(R.string.pref_themes_server, "[{\"name\":\"blue\",\"packageName\":\"com.calculator.theme.blue\"}]").apply();
        // A package listed in pref_themes_server is added to pref_themes and becomes the current,
        // selected theme.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.calculator.theme.blue");
        assertTrue(prefs.getString(R.string.pref_themes).contains("com.calculator.theme.blue"));
        Theme current = new Gson().fromJson(prefs.getString(R.string.pref_theme), Theme.class);
        assertEquals("blue", current.getName());
        assertTrue(current.isSelected());

        // Its removal takes it out of the list, and the current theme falls back to the one named
        // "t0".
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.calculator.theme.blue");
        assertFalse(prefs.getString(R.string.pref_themes).contains("blue"));
        assertEquals("t0", new Gson().fromJson(prefs.getString(R.string.pref_theme), Theme.class).getName());
    }

    static Intent click(Activity a, View v) {
        // Returns the next activity the click started, or null when it started none.
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void tilesOpenTheirScreens() {
        // These face-down preferences are passed on as extras to the scan screen.
        prefs.put(R.string.pref_is_face_down_enable, true);
        prefs.put(R.string.pref_face_down_type, 2);
        prefs.put(R.string.pref_face_down_string, "example.com").apply();
        MainActivity a = dashboard();
        int[] ids = {R.id.appsLayout, R.id.breakInAlertLayout, R.id.themesLayout, R.id.settingsLayout, R.id.backupLayout};
        Class<?>[] screens = {AppListActivity.class, BreakInAlertActivity.class, ChooseThemeActivity.class, SettingsActivity.class, CloudBackupActivity.class};
        // Ids and screens pair up by index: the first tile opens AppListActivity, and so on.
        for (int i = 0; i < ids.length; i++)
            assertEquals(screens[i].getName(), click(a, a.findViewById(ids[i])).getComponent().getClassName());
        Intent photos = click(a, a.photoLayout), videos = click(a, a.videoLayout), scan = click(a, a.scanLayout);
        assertEquals(GalleryActivity.class.getName(), photos.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra fails.
        assertFalse(photos.getBooleanExtra("isMediaTypeVideo", true));
        assertTrue(videos.getBooleanExtra("isMediaTypeVideo", false));
        assertEquals(com.lantanix.antivirus.MainActivity.class.getName(), scan.getComponent().getClassName());
        // The three extras are joined into one string: true, 2 and example.com give "true 2
        // example.com".
        assertEquals("true 2 example.com", scan.getBooleanExtra("pref_is_face_down_enable", false) + " "
                + scan.getIntExtra("pref_face_down_type", -1) + " " + scan.getStringExtra("pref_face_down_string"));
    }

    @Test
    public void drawerItemsWork() throws Exception {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        String mail = "mailto:" + app.getString(R.string.gmail_email);
        // Registers an app for the feedback mailto intent so it resolves and the drawer can start
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(mail)), mailApp);
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getAppInfoDao()
                .create(new AppInfo("com.android.vending", "Play Store", true, "1", "1", AppInfo.PRIORITY_NORMAL_APPS));
        ServiceController<AppLockService> s = Robolectric.buildService(AppLockService.class).create();
        // Binding to AppLockService hands out the binder of the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class), s.get().onBind(null));
        MainActivity a = dashboard();
        RecyclerView drawer = (RecyclerView) a.findViewById(R.id.left_drawer);
        View[] rows = new View[6];
        // findViewHolderForAdapterPosition returns null for rows not bound yet, so all six drawer
        // rows must be on screen.
        for (int i = 0; i < 6; i++) rows[i] = drawer.findViewHolderForAdapterPosition(i).itemView;

        assertNull(click(a, rows[0])); // remove ads: the purchase flow ends unpaid
        assertFalse(prefs.getBoolean(R.string.pref_is_purchased, true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        String store = "details?id=" + app.getPackageName();
        // The rate row opens the store page of this app as a market: URI.
        assertEquals("market://" + store, click(a, rows[1]).getDataString());
        // The bound lock service lets the (locked) store through for the rating.
        assertNull(LockServiceJobsTest.toFront("com.android.vending"));
        Intent share = click(a, rows[2]);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(store));
        assertEquals(MoreAppListActivity.class.getName(), click(a, rows[3]).getComponent().getClassName());
        assertEquals(mail, click(a, rows[4]).getDataString());
        TextView version = (TextView) rows[5].findViewById(R.id.txt_version_info);
        assertEquals(View.VISIBLE, version.getVisibility());
        // The version row shows the version name "1.0".
        assertEquals("1.0", version.getText().toString());
    }

    @Test
    public void infoDialogUntilDoNotShowAndRatingOnTheThirtiethOpening() {
        prefs.put(R.string.info_pref, false);
        // info_pref false makes the FAQ dialog show; the counter at 29 becomes 30 on this opening.
        prefs.put(R.string.pref_counter_app, 29).apply();
        String faq = app.getString(R.string.faq), rate = app.getString(R.string.rating_app);
        dashboard();
        // At 29 the opening only counts up; the rating dialog waits for the next opening.
        assertNull(dialog(rate));
        assertEquals(30, prefs.getInteger(R.string.pref_counter_app, 0));
        // The negative button is the do-not-show-again choice and sets info_pref.
        press(dialog(faq), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean(R.string.info_pref, false));

        // Clears the shown list so the old FAQ dialog cannot match below.
        ShadowDialog.reset();
        MainActivity a = dashboard();
        assertNull(dialog(faq));
        // The opening that finds 30 resets the counter to 0 and shows the rating dialog.
        assertEquals(0, prefs.getInteger(R.string.pref_counter_app, -1));
        press(dialog(rate), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // The info menu item shows the FAQ even after do-not-show-again.
        shadowOf(a).clickMenuItem(R.id.action_info);
        assertNotNull(dialog(faq));
    }

    @Test
    public void adsHiddenWhilePurchasedOrInTheFirstHalfHour() {
        assertEquals(View.VISIBLE, dashboard().findViewById(R.id.adView).getVisibility());

        // A recorded purchase with pref_is_inappcheck false hides the ad and sets
        // pref_is_purchased.
        IabHelper.recordPurchaseForTest("calculator.applock.pro");
        prefs.put(R.string.pref_is_inappcheck, false).apply();
        assertEquals(View.GONE, dashboard().findViewById(R.id.adView).getVisibility());
        assertTrue(prefs.getBoolean(R.string.pref_is_purchased, false));

        prefs.put(R.string.pref_is_purchased, false);
        prefs.put(R.string.pref_is_ad_feature_apply, true);
        // With the ad feature flag on: installed 10 minutes ago hides the ad, while installed 31
        // minutes ago shows it and clears the flag.
        prefs.put(R.string.pref_installed_time, System.currentTimeMillis() - 10 * 60 * 1000L).apply();
        assertEquals(View.GONE, dashboard().findViewById(R.id.adView).getVisibility());
        prefs.put(R.string.pref_installed_time, System.currentTimeMillis() - 31 * 60 * 1000L).apply();
        assertEquals(View.VISIBLE, dashboard().findViewById(R.id.adView).getVisibility());
        assertFalse(prefs.getBoolean(R.string.pref_is_ad_feature_apply, true));
    }
}
