/*
 * Drives the app's lock list, profiles, "More apps" screen and break-in alerts under Robolectric,
 * against a real ORMLite database, and checks both what the user sees and what gets stored. setUp
 * marks the user as set up and installs four apps, one of them stored as locked. Each test opens
 * its screen through the dashboard, reads rows as joined text, acts through touches, popups and
 * dialogs, and checks the database with raw SQL. The static helpers share the context in app, so
 * unlockedDevice must run before install. Background work is waited on by polling in settle.
 */
package calculator.applock.gallery.vault.locks;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.*;
import android.widget.*;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.*;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Apps tile (app list with lock switches and search, profiles), the drawer's "More apps" and break-in alerts. */
@RunWith(RobolectricTestRunner.class)
public class AppsProfilesJobsTest {
    /**
     * Static so that the static helpers can reach it; unlockedDevice sets it, so any helper that
     * uses it needs unlockedDevice to have run first.
     */
    public static Context app;
    DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Must come before the install calls, because install reads app, which is set here.
        db = unlockedDevice();
        // Four apps across three priorities; Notes is the only one stored as locked, and the list
        // test relies on that both for its switch state and for the locked-first order.
        install(db, "com.whatsapp", "WhatsApp", AppInfo.PRIORITY_IMPORTANT_APPS, false);
        install(db, "com.android.settings", "Settings", AppInfo.PRIORITY_SYSTEM_APPS, false);
        install(db, "com.example.alpha", "Alpha", AppInfo.PRIORITY_NORMAL_APPS, false);
        install(db, "com.example.notes", "Notes", AppInfo.PRIORITY_NORMAL_APPS, true);
    }

    @After
    public void tearDown() {
        // Clearing the shared helper makes the next test's getHelper build a new one rather than
        // reuse this test's.
        OpenHelperManager.setHelper(null);
    }

    /** A device with an ANDROID_ID whose user has set the app up (password, email, answer, default apps). */
    public static DatabaseHelper unlockedDevice() {
        app = RuntimeEnvironment.getApplication();
        // Gets the same value as pref_device_id below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // commit finishes the write before it returns, so activities built right after these calls
        // read the values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_applock_password", "1234")
                .putString("pref_key_password", "1234").putString("pref_key_security_email", "me@example.com")
                .putString("pref_security_answer", "x").putBoolean("pref_default_apps", true).putBoolean("info_pref", true)
                .putBoolean("pref_is_registered", true).putString("pref_device_id", "a1b2c3").commit();
        return OpenHelperManager.getHelper(app, DatabaseHelper.class);
    }

    /** An installed app and the row the app keeps for it. */
    public static void install(DatabaseHelper db, String pkg, String name, int priority, boolean locked) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registers the package with the shadow package manager so the app finds it installed. The
        // "Gone" row in the list test skips this step, and that alone is what makes it
        // uninstalled.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Arguments are package, name, locked flag, two fields both given "1", and priority.
        db.getAppInfoDao().create(new AppInfo(pkg, name, locked, "1", "1", priority));
    }

    /** The dashboard, once the calculator has let the user in. */
    public static MainActivity dashboard() {
        // The shortcut test sets this false and then sees the calculator started first, so true
        // here goes straight to the dashboard.
        Utility.IsOpenFirstTime = true;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent this activity started and removes it from the shadow's queue, so a
        // second call would get the intent started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so its extras reach the new activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for AsyncTasks (real threads) and their results on the main looper. */
    public static void settle(Callable<Boolean> done) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about five seconds in total. Each pass idles
        // the main looper so results posted by background threads get run. The last check outside
        // the loop fails with "timed out".
        for (int i = 0; i < 250 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    public static void shown(Activity activity, int id) throws Exception {
        // Used after opening screens whose lists load in the background and appear once they are
        // filled.
        settle(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    public static List<String> rows(RecyclerView list) {
        // A 9000-pixel height is tall enough that every row in these tests is laid out; getChildAt
        // only sees rows that are attached, so a shorter list would drop rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 9000);
        List<String> rows = new ArrayList<>();
        // After layout, child order is the on-screen order, which lets row map a text index back
        // to a child.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i)));
        return rows;
    }

    public static String text(View view) {
        // Hidden views add nothing, so a hidden label never shows up in a row's string.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        String s = "";
        // A view that is neither text nor a group yields "", because the loop condition fails at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = text(((ViewGroup) view).getChildAt(i));
            // Empty pieces are skipped, and non-empty ones are joined by a single space. For
            // example, children "Unlock All", "" and "Click to unlock all apps" give "Unlock All
            // Click to unlock all apps".
            s += s.isEmpty() || t.isEmpty() ? t : " " + t;
        }
        return s;
    }

    public static View row(RecyclerView list, String start) {
        List<String> rows = rows(list);
        // Prefix matching lets "Unlock All" find the row that also shows a subtitle. The first
        // match wins, and a miss fails with every row's text listed.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(start)) return list.getChildAt(i);
        throw new AssertionError(start + " not in " + rows);
    }

    public static View find(View view, Class<?> cls) {
        // Depth-first search that returns the first match in child order, or null if nothing
        // matches.
        if (cls.isInstance(view)) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = find(((ViewGroup) view).getChildAt(i), cls);
        return found;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static View lockSwitch(RecyclerView list, String app) {
        return row(list, app).findViewById(R.id.lockAppSwitch);
    }

    /** A touch, not a change in code: the lists save only switches the user pressed. */
    public static void touch(View view) {
        // The pressed state is set before the click and cleared after it, so the list sees this
        // single click as coming from the user.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** The titles in the open popup menu; clicks the one named. */
    static List<String> popup(Activity activity, String click) {
        // The popup is a window of its own, added through the window manager; the last view is the
        // newest window, the menu just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = (ListView) find(windows.get(windows.size() - 1), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
            // The loop goes on after a click so that every title is still returned; with click
            // null nothing is clicked and the titles are only read.
            if (titles.get(i).equals(click)) list.performItemClick(null, i, 0);
        }
        // Runs the menu-item handling that the click posted.
        ShadowLooper.idleMainLooper();
        return titles;
    }

    public static void dialogOk(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // null leaves any field as it is, while "" clears it; the profile test passes "" to get
        // the missing-name toast.
        if (text != null) ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, such as database writes and list refreshes.
        ShadowLooper.idleMainLooper();
    }

    /** The rows a query finds, each row's columns joined by a space. */
    public static String sql(DatabaseHelper db, String query) throws Exception {
        List<String> found = new ArrayList<>();
        // The SQL is raw, so the AppInfo dao can read any table. String.join prints a null column
        // as "null"; for example, a profile row with no apps comes out as "Unlock All 0 null".
        for (String[] row : db.getAppInfoDao().queryRaw(query).getResults()) found.add(String.join(" ", row));
        return found.toString();
    }

    public static String locked(DatabaseHelper db) throws Exception {
        // ORDER BY 1 sorts by package name, so the result does not depend on the order the rows
        // were stored in.
        return sql(db, "SELECT package_name FROM appinfo WHERE islocked ORDER BY 1");
    }

    String profiles() throws Exception {
        // Sorts each profile's packages before group_concat so the list can be compared as text; a
        // profile with no apps gives null.
        return sql(db, "SELECT profileName, isActivated, (SELECT group_concat(package_name) FROM (SELECT package_name FROM userprofileapps"
                + " WHERE userProfile_id = profile_id ORDER BY 1)) FROM userprofile ORDER BY profile_id");
    }

    public static AppListActivity appsTile() throws Exception {
        MainActivity main = dashboard();
        click(main, R.id.appsLayout);
        AppListActivity list = next(main, AppListActivity.class);
        // The list fills in the background, so this waits until the recycler is shown.
        shown(list, R.id.app_list_recycler_view);
        return list;
    }

    @Test
    public void appsTileListsByCategorySavesLocksAndSearches() throws Exception {
        AppListActivity activity = appsTile();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list_recycler_view);
        // Each header is followed by its apps, locked ones first; the ad row sits above "Apps".
        assertEquals(Arrays.asList("Switch Lock", "Bluetooth", "Wifi", "Important", "WhatsApp", "System", "Settings",
                "Ad", "Apps", "Notes", "Alpha"), rows(list));
        // On because Notes was installed locked.
        assertTrue(((CompoundButton) lockSwitch(list, "Notes")).isChecked());

        // Clears earlier starts so the next getNextStartedService returns the one caused by these
        // touches.
        shadowOf(activity.getApplication()).clearStartedServices();
        touch(lockSwitch(list, "WhatsApp"));
        touch(lockSwitch(list, "Notes"));
        // One switch is turned on and the only locked app is turned off, so exactly one package
        // stays locked.
        assertEquals("[com.whatsapp]", locked(db));
        // A change in locks starts the lock service.
        assertEquals(AppLockService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("WHATS", false);
        assertEquals(Arrays.asList("WhatsApp"), rows(list));
        search.setQuery("com.example", false);
        assertEquals(Arrays.asList("Notes", "Alpha"), rows(list));
        search.setQuery("", false);
        // Clearing the query restores all 11 rows, with the ad row back at index 7.
        assertEquals("Ad", rows(list).get(7));
        assertEquals(11, rows(list).size());

        // Once purchased, the list (read again on return to the tab) has no ad row.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_is_purchased", true).commit();
        click(activity, R.id.btn_tab_profiles);
        click(activity, R.id.btn_tab_apps);
        shown(activity, R.id.app_list_recycler_view);
        // With the ad row gone, index 7 is the "Apps" header. Alpha now comes before Notes,
        // because both are unlocked after the touches above and locked-first ordering no longer
        // separates them.
        assertEquals("[Apps, Alpha, Notes]", rows(list).subList(7, 10).toString());

        // A stored app since uninstalled, bound to a holder that showed another app: no icon, and
        // its switch locks that app, not the other.
        db.getAppInfoDao().create(new AppInfo("com.example.gone", "Gone", false, "1", "1", AppInfo.PRIORITY_NORMAL_APPS));
        // The tab round trip reloads the rows, so the newly stored row is included.
        click(activity, R.id.btn_tab_profiles);
        click(activity, R.id.btn_tab_apps);
        shown(activity, R.id.app_list_recycler_view);
        View alpha = row(list, "Alpha");
        // Binds the uninstalled app's data into the holder that was showing Alpha, at Gone's
        // position in the list.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(alpha), rows(list).indexOf("Gone"));
        // The icon is hidden because the package manager does not know this package.
        assertEquals(View.GONE, alpha.findViewById(R.id.app_icon).getVisibility());
        touch(alpha.findViewById(R.id.lockAppSwitch));
        // The new lock goes to Gone's package, and Alpha stays unlocked.
        assertEquals("[com.example.gone, com.whatsapp]", locked(db));
    }

    @Test
    public void profilesAreAddedEditedAndDeleted() throws Exception {
        AppListActivity activity = appsTile();
        click(activity, R.id.btn_tab_profiles);
        RecyclerView profiles = (RecyclerView) activity.findViewById(R.id.profile_recycler_view);
        assertEquals(Arrays.asList("Unlock All Click to unlock all apps", "Guest"), rows(profiles));
        row(profiles, "Unlock All").findViewById(R.id.img_menu).performClick();
        assertEquals(Arrays.asList("Add shortcut"), popup(activity, null));
        row(profiles, "Guest").findViewById(R.id.img_menu).performClick();
        assertEquals(Arrays.asList("Edit", "Add shortcut"), popup(activity, null));

        // A new profile needs at least one app and a name.
        click(activity, R.id.btn_add);
        AddNewProfileActivity add = next(activity, AddNewProfileActivity.class);
        shown(add, R.id.appListRecyclerView);
        // Saving with no app chosen shows a toast and stays on the screen.
        click(add, R.id.btn_save);
        assertEquals("Please choose one", ShadowToast.getTextOfLatestToast());
        RecyclerView apps = (RecyclerView) add.findViewById(R.id.appListRecyclerView);
        touch(lockSwitch(apps, "WhatsApp"));
        touch(lockSwitch(apps, "Notes"));
        click(add, R.id.btn_save);
        dialogOk("");
        assertEquals("Enter profile name", ShadowToast.getTextOfLatestToast());
        // The empty name stored nothing.
        assertEquals("[Unlock All 0 null, Guest 0 null]", profiles());
        click(add, R.id.btn_save);
        dialogOk("Work");
        // Work is saved as not active, with its two packages in sorted order.
        assertEquals("[Unlock All 0 null, Guest 0 null, Work 0 com.example.notes,com.whatsapp]", profiles());
        assertTrue(add.isFinishing());
        // Hands the add screen's result to the list, which then shows the new profile at index 2.
        shadowOf(activity).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("Work", rows(profiles).get(2));

        // Edit renames it and changes its apps.
        row(profiles, "Work").findViewById(R.id.img_menu).performClick();
        assertEquals(Arrays.asList("Edit", "Delete", "Add shortcut"), popup(activity, "Edit"));
        AddNewProfileActivity edit = next(activity, AddNewProfileActivity.class);
        shown(edit, R.id.appListRecyclerView);
        apps = (RecyclerView) edit.findViewById(R.id.appListRecyclerView);
        // The edit screen starts with the profile's stored apps switched on.
        assertTrue(((CompoundButton) lockSwitch(apps, "WhatsApp")).isChecked());
        touch(lockSwitch(apps, "Notes"));
        touch(lockSwitch(apps, "Settings"));
        ((EditText) edit.findViewById(R.id.update_profile_name)).setText("Office");
        click(edit, R.id.btn_save);
        // The rename and the app change update the same row in place, keeping its position.
        assertEquals("[Unlock All 0 null, Guest 0 null, Office 0 com.android.settings,com.whatsapp]", profiles());
        shadowOf(activity).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Office", rows(profiles).get(2));

        row(profiles, "Office").findViewById(R.id.img_menu).performClick();
        popup(activity, "Delete");
        // Confirms the delete; null leaves the dialog's text alone.
        dialogOk(null);
        assertEquals("[Unlock All 0 null, Guest 0 null]", profiles());
        assertEquals(Arrays.asList("Unlock All Click to unlock all apps", "Guest"), rows(profiles));

        // Unlocking all while a search shows some apps unlocks the hidden ones too.
        click(activity, R.id.btn_add);
        add = next(activity, AddNewProfileActivity.class);
        shown(add, R.id.appListRecyclerView);
        apps = (RecyclerView) add.findViewById(R.id.appListRecyclerView);
        touch(lockSwitch(apps, "WhatsApp"));
        SearchView search = (SearchView) shadowOf(add).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Notes", false);
        click(add, R.id.chk_select_all);
        click(add, R.id.chk_select_all);
        search.setQuery("", false);
        assertFalse(((CompoundButton) lockSwitch(apps, "WhatsApp")).isChecked());
    }

    @Test
    public void activatingAProfileLocksExactlyItsAppsAlsoFromItsShortcut() throws Exception {
        UserProfile work = new UserProfile("Work", false);
        // Stored before the tile opens, so the profile list loads it.
        db.getUserProfilesDao().create(work);
        db.getUserProfileAppsDao().create(new UserProfileApps(work, "com.whatsapp"));
        db.getUserProfileAppsDao().create(new UserProfileApps(work, "com.android.settings"));
        AppListActivity activity = appsTile();
        click(activity, R.id.btn_tab_profiles);
        RecyclerView profiles = (RecyclerView) activity.findViewById(R.id.profile_recycler_view);

        // The home-screen shortcut opens the app (behind the calculator) and activates the profile.
        row(profiles, "Work").findViewById(R.id.img_menu).performClick();
        popup(activity, "Add shortcut");
        // Confirming sends the launcher's install-shortcut broadcast, which holds the profile's
        // name and a launch intent.
        dialogOk(null);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT Work",
                install.getAction() + " " + install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // false makes MainActivity start the calculator before doing anything else.
        Utility.IsOpenFirstTime = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                (Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
        Intent calculator = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.android.calculator2.StartActivity", calculator.getComponent().getClassName());
        // Until the calculator reports back, nothing changes: only the lock set up in setUp
        // remains.
        assertEquals("[com.example.notes]", locked(db));
        main.pause();
        // Pause, result, then resume, the way a return from the calculator happens; password_match
        // true lets the profile's activation go ahead.
        shadowOf(main.get()).receiveResult(calculator, Activity.RESULT_OK, new Intent().putExtra("password_match", true));
        main.resume();
        // Activation replaces the lock set: Notes is unlocked, Work's two apps are locked, and
        // Work is marked active.
        assertEquals("[com.android.settings, com.whatsapp]", locked(db));
        assertEquals("[Unlock All 0 null, Guest 0 null, Work 1 com.android.settings,com.whatsapp]", profiles());
        assertTrue(main.get().isFinishing());

        // From the list: "Unlock All" unlocks every app; another profile locks just its apps.
        row(profiles, "Unlock All").performClick();
        dialogOk(null);
        assertEquals("[]", locked(db));
        // Added after the first activation; the result below shows that activating again reads the
        // profile's current apps.
        db.getUserProfileAppsDao().create(new UserProfileApps(work, "com.example.alpha"));
        row(profiles, "Work").performClick();
        dialogOk(null);
        assertEquals("[com.android.settings, com.example.alpha, com.whatsapp]", locked(db));
        assertEquals("[Unlock All 0 null, Guest 0 null, Work 1 com.android.settings,com.example.alpha,com.whatsapp]", profiles());
    }

    /** The list as served from the data directory by the server replacement, on the port the app's address names. */
    static MoreAppListActivity moreApps(File data, Intent intent) throws Exception {
        HttpServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                // Retries every half second; since i runs from 0 to 120, it gives up after 121
                // tries, about a minute.
                server = AppServer.start(8080, data);
            } catch (BindException e) { // another run holds the port for a while
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
        try {
            MoreAppListActivity activity = Robolectric.buildActivity(MoreAppListActivity.class, intent).setup().get();
            // A hidden progress bar means loading has ended, whether with rows or with the empty
            // message.
            settle(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            return activity;
        } finally {
            // Stops the server even if building or waiting failed, freeing the port for the next
            // call.
            server.stop(0);
        }
    }

    @Test
    public void moreAppsListsTheServersAppsOrSaysWhyNot() throws Exception {
        MainActivity main = dashboard();
        row((RecyclerView) main.findViewById(R.id.left_drawer), "More Apps").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreAppListActivity.class.getName(), intent.getComponent().getClassName());
        // The server serves this directory's files.
        MoreAppListActivity activity = moreApps(new File("stubs/server-data"), intent);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.theme_recycler_view);
        assertEquals(Arrays.asList("Pocket Notes", "Tide Timer", "Sketch Board"), rows(list));
        row(list, "Tide Timer").performClick();
        // Tapping a row starts a market intent for that app's package.
        assertEquals("market://details?id=com.example.tidetimer", shadowOf(activity).getNextStartedActivity().getDataString());

        File empty = Files.createTempDirectory("more-apps").toFile();
        // A detail array with no entries makes the screen show its empty message.
        Files.write(new File(empty, "more_apps.json").toPath(), "{\"detail\":[]}".getBytes());
        activity = moreApps(empty, null);
        assertEquals("No apps available.", text(activity.findViewById(android.R.id.content)));

        // With no active network the screen shows a toast and makes no request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MoreAppListActivity.class).setup();
        assertEquals(app.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void breakInAlertsListNewestFirstSaveTheSwitchAndDeleteOrOpenAnEntry() throws Exception {
        // Same pattern as the dates and times in the rows, so parsed times come back out as the
        // same text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Photo files are created empty in this directory; each database row points to one of
        // them.
        File dir = new File(Environment.getExternalStorageDirectory(), ".appLockAndroidCalc/.breakIn");
        dir.mkdirs();
        String[] apps = {"WhatsApp", "Notes", "Settings"};
        String[] times = {"2026/03/01 10:00:00", "2026/03/01 12:30:00", "2026/02/28 23:15:09"};
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(dir, i + ".jpg");
            files[i].createNewFile();
            // Packages are built from the lowercased app names, for example "Notes" gives
            // "com.notes".
            db.getBreakInAlertImageDao().create(new BreakInAlertImage(files[i].getPath(), apps[i],
                    "com." + apps[i].toLowerCase(), format.parse(times[i]).getTime()));
        }
        MainActivity main = dashboard();
        click(main, R.id.breakInAlertLayout);
        BreakInAlertActivity activity = next(main, BreakInAlertActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.breakinalert_recycler_view);
        // Newest first: the entry stored second comes first, then the first, then the third. Each
        // row shows the date, the message and the time.
        assertEquals(Arrays.asList(
                "2026/03/01 This person attempted to unlock your Notes. 12:30:00",
                "2026/03/01 This person attempted to unlock your WhatsApp. 10:00:00",
                "2026/02/28 This person attempted to unlock your Settings. 23:15:09"), rows(list));
        // Glide's loads of the empty photos come back with the error icon, and the list stays open.
        List<ImageView> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) photos.add((ImageView) list.getChildAt(i).findViewById(R.id.alertImage));
        // Glide loads in the background, so this waits until every photo has a drawable.
        for (ImageView photo : photos) settle(() -> photo.getDrawable() != null);

        // The switch's new state is saved in preferences.
        touch(activity.findViewById(R.id.breakinalertSwitch));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_break_in_alert", false));

        // A swipe asks first, then deletes the entry, its row and its photo.
        activity.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        View first = list.getChildAt(0);
        // The swipe runs across the middle of the first row.
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Moves to x 105, 205 and 305 at 10 ms steps and lifts at 405: a fast horizontal
            // swipe.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 5 + 100 * i, y, 0));
        }
        // Lets the swipe handling run before the confirmation dialog is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        dialogOk(null);
        assertEquals(2, db.getBreakInAlertImageDao().countOf());
        // The first row was the newest entry, the second file, so that photo is deleted.
        assertFalse(files[1].exists());
        assertEquals(2, rows(list).size());

        // A tap opens the pager at that entry.
        row(list, "2026/02/28").findViewById(R.id.breakInAlertLayout).performClick();
        BreakInAlertDetailActivity detail = next(activity, BreakInAlertDetailActivity.class);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.break_in_view_pager);
        // Index 1, because the two remaining entries are newest first and the tapped one is the
        // older one.
        assertEquals(1, pager.getCurrentItem());
        // The message prints the pager text so a failure shows what was found.
        assertTrue(text(pager), text(pager).contains("Settings 2026/02/28 23:15:09"));
    }
}
