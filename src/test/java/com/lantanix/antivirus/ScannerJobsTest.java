// The virus scanner's jobs from the dashboard's Scan tile: home, scan, result, ignore/resolve, face-down.
package com.lantanix.antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantanix.antivirus.db.DatabaseHandler;
import com.lantanix.antivirus.model.LastScanResult;
import com.lantanix.antivirus.model.ScanInfo;
import com.lantanix.antivirus.utills.UIUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import calculator.applock.gallery.vault.utils.Utility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {
    /**
     * The standard EICAR antivirus test text, written as an APK's whole content so the scanner has
     * a known file to flag.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * Holds the fake APK files; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives the tests direct reads of the stored scan summaries and per-package threats.
     */
    private final DatabaseHandler db = new DatabaseHandler(app);

    @After
    public void resetStatics() {
        // BaseActivity keeps the face-down values in statics; the dashboard leaves IsOpenFirstTime set.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("pref_is_face_down_enable", false)
                .putExtra("pref_face_down_type", 0).putExtra("pref_face_down_string", "")).create().destroy();
        // Set true by the face-down test before it opens the dashboard.
        Utility.IsOpenFirstTime = false;
    }

    /** Installs a non-system (or system) app whose APK is a temp file holding the given text. */
    private void install(String pkg, String label, String content, boolean system) throws Exception {
        // Named after the package, so a test can find the file again from the package name.
        File apk = tmp.newFile(pkg + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(content.getBytes("US-ASCII"));
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point at the temp file, the only content this fake app has.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // FLAG_SYSTEM marks the app as a system app, which the scan leaves out.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The archive entry lets the package manager resolve a package from the file's path; a
        // test later sets it to null to make that path unresolvable.
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    /**
     * The thread startScan saw appear during the scan activity's setup; null when none was found.
     */
    private Thread worker;

    /** Waits for the scan's worker thread (when it is not already gone) and runs what it posted. */
    private void awaitWorker() throws Exception {
        // The 20-second join bounds the wait; idling the main looper then runs what the worker
        // posted, such as starting the result screen.
        if (worker != null) worker.join(20000);
        shadowOf(getMainLooper()).idle();
    }

    private ActivityController<ScannerActivity> startScan(Intent intent) {
        // Snapshot taken before setup so only threads started by it count as new.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        worker = null;
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed Thread; if several new ones appear, the
            // last one seen is kept.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) worker = t;
        }
        return c;
    }

    /** Runs a whole scan and returns the intent it starts (the result screen's). */
    private Intent scan(Intent intent) throws Exception {
        ScannerActivity scanner = startScan(intent).get();
        awaitWorker();
        // A completed scan ends its own activity after starting the result screen.
        assertTrue(scanner.isFinishing());
        return shadowOf(scanner).getNextStartedActivity();
    }

    private int nonSystemApps() {
        int n = 0;
        // Counted over every installed package, not only those this test installed, since that is
        // what a scan reports.
        for (PackageInfo p : app.getPackageManager().getInstalledPackages(0)) {
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) n++;
        }
        return n;
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The package of a threat row, from its label "App A" / "App B". */
    private String pkg(View row) {
        // Drops the first four characters ("App ") and lowercases the rest, so "App A" gives
        // "com.example.a"; it fits only the labels used in ignoreUnignoreResolveAndUninstall.
        return "com.example." + ((TextView) row.findViewById(R.id.title_text)).getText().toString().substring(4).toLowerCase();
    }

    private int topColour(Activity a) {
        // The top bar's background is a ColorDrawable whose ARGB value the tests compare.
        return ((ColorDrawable) a.findViewById(R.id.linear_top_result).getBackground()).getColor();
    }

    private View row(Activity a, int i) {
        // The Ignored screen and the result screen use different list ids.
        RecyclerView list = (RecyclerView) a.findViewById(a instanceof IgnoredActivity ? R.id.ignored_recycler : R.id.threat_recycler);
        // Measured and laid out at a fixed 1080 by 1920 so the list creates its child views;
        // without a layout pass getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    @Test
    public void homeShowsLastScanAndStartsScanThatEndsGreen() throws Exception {
        install("com.example.clean", "Clean", "just an app", false);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Before any scan the home screen shows the no-scan text.
        assertEquals(app.getString(R.string.last_scan_none), text(home.get(), R.id.last_scan_text));

        home.get().findViewById(R.id.start_scan_button).performClick();
        Intent start = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), start.getComponent().getClassName());
        Intent result = scan(start);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // Every non-system app is reported as scanned, and a clean run passes no threat list.
        assertEquals(nonSystemApps(), result.getIntExtra(UIUtils.APP_SCANNED, -1));
        assertFalse(result.hasExtra(UIUtils.VIRUS_APP));

        Activity green = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertEquals(app.getString(R.string.you_are_protected), text(green, R.id.number_threat_found));
        assertEquals(nonSystemApps() + " apps scanned", text(green, R.id.number_file_scan));
        // No threat gives the protected text and the green colour on the top bar.
        assertEquals(0xFF4CAF50, topColour(green));

        // Pausing and resuming the home screen makes it show the summary the scan just saved.
        home.pause().resume();
        String summary = text(home.get(), R.id.last_scan_text);
        // Only the prefix and the two counts are checked; the text between them is left unchecked.
        assertTrue(summary, summary.startsWith("Last scan: ")
                && summary.endsWith("\nApps scanned: " + nonSystemApps() + "\nThreats found: 0"));
    }

    @Test
    public void scanFlagsListedHashOfUserAppsAndShowsRedResult() throws Exception {
        // Three APKs: the exact test text in a user app, which is flagged; the same text plus a
        // space in a user app, whose bytes no longer match; and the exact text in a system app,
        // which the scan leaves out.
        install("com.example.eicar", "Eicar App", EICAR, false);
        install("com.example.clean", "Clean", EICAR + " ", false);
        install("com.example.sys", "System Eicar", EICAR, true);
        int apps = nonSystemApps();

        Intent result = scan(new Intent(app, ScannerActivity.class));
        assertEquals(apps, result.getIntExtra(UIUtils.APP_SCANNED, -1));
        // The flagged apps reach the result screen as a serializable list under VIRUS_APP.
        ArrayList<ScanInfo> passed = (ArrayList<ScanInfo>) result.getSerializableExtra(UIUtils.VIRUS_APP);
        assertEquals(1, passed.size());
        assertEquals("com.example.eicar", passed.get(0).getPackname());
        // The summary stores its counts as strings: one virus found among all non-system apps.
        LastScanResult saved = db.Get_All_SCAN_RESULT().get(0);
        assertEquals("1", saved.getVirusFound());
        assertEquals(String.valueOf(apps), saved.getNoFilesScanned());
        // No threat row at all for the system app, and the flagged app's row starts out not
        // ignored.
        assertNull(db.Get_Last_SCAN_THREAT("com.example.sys"));
        assertEquals("false", db.Get_Last_SCAN_THREAT("com.example.eicar").getIsIgnored());

        Activity red = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertEquals("1 risks found", text(red, R.id.number_threat_found));
        assertEquals(apps + " apps scanned", text(red, R.id.number_file_scan));
        assertEquals(0xFFF44336, topColour(red));
        View row = row(red, 0);
        assertEquals("Eicar App", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.virus_desc)).getText().toString().startsWith("EICAR-Test-File"));
        // Only the flagged app is listed.
        assertEquals(1, ((RecyclerView) red.findViewById(R.id.threat_recycler)).getAdapter().getItemCount());

        // Uninstalled while no result screen listened: the next scan finds nothing and shows green.
        shadowOf(app.getPackageManager()).removePackage("com.example.eicar");
        Activity green = Robolectric.buildActivity(ResultActivity.class, scan(new Intent(app, ScannerActivity.class))).setup().get();
        assertEquals(app.getString(R.string.you_are_protected), text(green, R.id.number_threat_found));
        assertEquals((apps - 1) + " apps scanned", text(green, R.id.number_file_scan));
        assertEquals(0xFF4CAF50, topColour(green));
    }

    @Test
    public void stoppingAsksFirstAndSavesNothing() throws Exception {
        install("com.example.eicar", "Eicar App", EICAR, false);
        ScannerActivity scanner;
        // The worker waits on VirusDao's signature lock, so the scan is still running when Stop is pressed.
        synchronized (com.lantanix.antivirus.db.VirusDao.class) {
            // Started inside the lock, so the worker cannot finish before Stop is pressed.
            scanner = startScan(new Intent(app, ScannerActivity.class)).get();
            // Back asks before stopping; the negative button keeps the scan going and the activity
            // open.
            scanner.onBackPressed();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(ask.isShowing());
            assertFalse(scanner.isFinishing());
            scanner.onBackPressed();
            // Confirming finishes the scanner activity while the worker is still blocked.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(scanner.isFinishing());
        }
        // Once the lock is released the worker runs to its end, yet a stopped scan must start no
        // result screen and store neither a summary nor a threat.
        awaitWorker();
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertEquals(0, db.Get_All_SCAN_RESULT().size());
        assertNull(db.Get_Last_SCAN_THREAT("com.example.eicar"));
    }

    @Test
    public void ignoreUnignoreResolveAndUninstall() throws Exception {
        // Two flagged apps whose row order is not fixed, so the rows are told apart by label.
        install("com.example.a", "App A", EICAR, false);
        install("com.example.b", "App B", EICAR, false);
        Intent result = scan(new Intent(app, ScannerActivity.class));
        ActivityController<ResultActivity> rc = Robolectric.buildActivity(ResultActivity.class, result).setup();
        ResultActivity red = rc.get();
        assertEquals("2 risks found", text(red, R.id.number_threat_found));

        // Ignore the first row: it leaves the list and is stored ignored.
        View row = row(red, 0);
        // The other package is whichever of the two is not in the first row.
        String firstPkg = pkg(row), otherPkg = firstPkg.equals("com.example.a") ? "com.example.b" : "com.example.a";
        assertEquals(app.getString(R.string.ignore), ((TextView) row.findViewById(R.id.txt_ignore)).getText().toString());
        row.findViewById(R.id.txt_ignore).performClick();
        assertEquals("1 risks found", text(red, R.id.number_threat_found));
        assertEquals("true", db.Get_Last_SCAN_THREAT(firstPkg).getIsIgnored());
        // Get_Total_IGNORE counts the stored ignored threats, one at this point.
        assertEquals(1, db.Get_Total_IGNORE());

        // The Ignored screen lists it; "don't ignore" brings it back to the result list.
        shadowOf(red).clickMenuItem(R.id.action_ignored);
        // The Ignored screen is opened for a result.
        Intent toIgnored = shadowOf(red).getNextStartedActivityForResult().intent;
        assertEquals(IgnoredActivity.class.getName(), toIgnored.getComponent().getClassName());
        // Paused while the Ignored screen is in front and resumed after, which makes the result
        // screen list the un-ignored threat again.
        rc.pause();
        Activity ignored = Robolectric.buildActivity(IgnoredActivity.class, toIgnored).setup().get();
        row = row(ignored, 0);
        assertEquals(firstPkg, pkg(row));
        assertEquals(app.getString(R.string.dont_ignore), ((TextView) row.findViewById(R.id.txt_ignore)).getText().toString());
        row.findViewById(R.id.txt_ignore).performClick();
        // The empty-list view shows once its only item is un-ignored.
        assertEquals(View.VISIBLE, ignored.findViewById(R.id.ignored_empty).getVisibility());
        assertEquals("false", db.Get_Last_SCAN_THREAT(firstPkg).getIsIgnored());
        rc.resume();
        assertEquals("2 risks found", text(red, R.id.number_threat_found));

        // Resolve asks the system to uninstall the row's app; the uninstall broadcast drops the threat.
        row = row(red, 0);
        String removed = pkg(row), left = removed.equals(firstPkg) ? otherPkg : firstPkg;
        row.findViewById(R.id.txt_resolve).performClick();
        Intent delete = shadowOf(red).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + removed, delete.getDataString());
        // Its stored file no longer readable (as after an update), the stored package is named.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(tmp.getRoot(), removed + ".apk").getPath(), null);
        // Pressed again after the archive entry was cleared; the uninstall request still names the
        // package.
        row.findViewById(R.id.txt_resolve).performClick();
        assertEquals("package:" + removed, shadowOf(red).getNextStartedActivity().getDataString());
        // sendBroadcast only queues delivery; idling the main looper delivers it before the count
        // is read.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + removed)));
        shadowOf(getMainLooper()).idle();
        assertEquals("1 risks found", text(red, R.id.number_threat_found));
        assertNull(db.Get_Last_SCAN_THREAT(removed));

        // Ignoring the last threat turns the screen green, and a new scan does not flag it.
        assertEquals(left, pkg(row(red, 0)));
        row(red, 0).findViewById(R.id.txt_ignore).performClick();
        assertEquals(app.getString(R.string.you_are_protected), text(red, R.id.number_threat_found));
        assertEquals(0xFF4CAF50, topColour(red));
        // The broadcast left the package installed in the package manager; removing it keeps the
        // next scan from flagging it again.
        shadowOf(app.getPackageManager()).removePackage(removed);
        Intent again = scan(new Intent(app, ScannerActivity.class));
        // The remaining app is ignored, so the scan passes no threats, saves a summary with zero
        // found and keeps the stored threat ignored.
        assertFalse(again.hasExtra(UIUtils.VIRUS_APP));
        ArrayList<LastScanResult> summaries = db.Get_All_SCAN_RESULT();
        assertEquals("0", summaries.get(summaries.size() - 1).getVirusFound());
        assertEquals("true", db.Get_Last_SCAN_THREAT(left).getIsIgnored());
        Activity green = Robolectric.buildActivity(ResultActivity.class, again).setup().get();
        assertEquals(app.getString(R.string.you_are_protected), text(green, R.id.number_threat_found));
    }

    @Test
    public void faceDownExtrasFromDashboardAreHonoured() throws Exception {
        // Stores a password, security answers and flags, and turns face-down on with type 2 and a
        // site name as its string; the dashboard hands these to the scanner's home screen as
        // extras.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_applock_password", "1234")
                .putString("pref_key_password", "1234").putString("pref_key_security_email", "a@b.c")
                .putString("pref_security_answer", "x").putBoolean("pref_default_apps", true).putBoolean("info_pref", true)
                .putBoolean("pref_is_face_down_enable", true).putInt("pref_face_down_type", 2)
                .putString("pref_face_down_string", "example.com").commit();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "dev1");
        // Cleared again by resetStatics after the test.
        Utility.IsOpenFirstTime = true;
        ActivityController<calculator.applock.gallery.vault.MainActivity> dc =
                Robolectric.buildActivity(calculator.applock.gallery.vault.MainActivity.class).setup();
        Activity dashboard = dc.get();
        // Other activities can be started as well, so the loop below drains every started intent
        // and keeps the last one aimed at the scanner's MainActivity.
        dashboard.findViewById(R.id.scanLayout).performClick();
        dc.pause(); // its own face-down listener goes with it
        Intent tile = null;
        for (Intent i; (i = shadowOf(dashboard).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) tile = i;
        }
        assertTrue(tile.getBooleanExtra("pref_is_face_down_enable", false));

        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // The accelerometer is registered before the home screen is set up, so the face-down
        // listener has a sensor to attach to.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, tile).setup();
        home.get().findViewById(R.id.start_scan_button).performClick();
        // Paused like the dashboard, so only the scanner's listener is left to react.
        home.pause();
        // The scanner is started without the extras; the values from the tile still hold there.
        ScannerActivity scanner;
        Intent view;
        synchronized (com.lantanix.antivirus.db.VirusDao.class) { // keeps the scan running meanwhile
            scanner = startScan(shadowOf(home.get()).getNextStartedActivity()).get();
            // A z value of +9.8 means the device lies face up, which starts nothing; -9.8 means
            // face down.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{0f, 0f, 9.8f}).build());
            assertFalse(scanner.isFinishing());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accel).setValues(new float[]{0f, 0f, -9.8f}).build());
            // The face-down flip starts a view intent while the scan is still running.
            view = shadowOf(scanner).getNextStartedActivity();
        }
        // Waits for the worker after the lock is released; startScan must have found it, or this
        // line throws.
        worker.join(20000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The stored string is opened with an http scheme put in front.
        assertEquals("http://example.com", view.getDataString());
        assertTrue(scanner.isFinishing());
    }
}
