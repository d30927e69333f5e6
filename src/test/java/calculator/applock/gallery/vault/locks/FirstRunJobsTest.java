/*
 * Drives the app's first-run setup and later openings screen by screen on Robolectric, asserting
 * the intents, preferences, toasts and database rows each step leaves behind. Helpers open an
 * activity, read the next intent it started, play the calculator that callers start for a result,
 * and draw patterns or tap PIN keys. Every test begins from the same static flags, granted
 * permissions and absent network set in setUp. Later screens are opened with the intent the
 * previous screen started, so the order of steps within a test matters.
 */
package calculator.applock.gallery.vault.locks;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;
import calculator.applock.gallery.vault.widget.PasswordView;
import calculator.applock.gallery.vault.widget.PatternView;

import com.android.calculator2.StartActivity;
import com.android.calculator2.StartActivityTest;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunJobsTest {
    private Application app;
    private PrefUtils prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefUtils(app);
        // These static flags outlive a single test, so each test starts with both cleared and sets
        // them itself where needed.
        Utility.IsOpenFirstTime = false;
        Utility.ISFROMAPP = false;
        // Granting these up front keeps runtime permission requests from stopping the flows; the
        // email-step test denies CAMERA again on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // With no active network, nothing in these flows sees a connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity has
     * its views laid out and its listeners attached.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Takes the next started intent off the activity's queue and checks its target class by name,
     * so the helper also consumes that intent.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started after " + a.getClass().getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error, so tests can compare the message directly.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /* The calculator started for a result: type the keys and hand its answer back */
    private static void calculator(Activity caller, String keys) {
        // The caller's startActivityForResult must target the calculator screen.
        ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(StartActivity.class.getName(), r.intent.getComponent().getClassName());
        // The same intent also sits in the plain started-activity queue; taking it off here keeps
        // later next() calls from seeing it.
        assertSame(r.intent, shadowOf(caller).getNextStartedActivity());
        Activity calc = open(StartActivity.class, r.intent);
        // Three ways to leave the calculator: null long-presses clear, an empty string presses
        // back, and any other string is typed through StartActivityTest.press.
        if (keys == null) calc.findViewById(R.id.calc_clear).performLongClick();
        else if (keys.isEmpty()) calc.onBackPressed();
        else StartActivityTest.press(calc, keys);
        // The calculator must finish whichever way it was left, so a result code and intent exist
        // to hand back.
        assertTrue(calc.isFinishing());
        // Feeds the calculator's result code and data to the caller as onActivityResult would,
        // which is what moves the caller on.
        shadowOf(caller).receiveResult(r.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
    }

    /* Draws cells (digits 0-8 of a 3x3 grid) on a 300 px pattern view */
    static void draw(PatternView v, String cells) {
        // A fixed 300x300 layout gives each of the 3x3 cells a 100 px square.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Cell c maps to column c % 3 and row c / 3; for example, cell 5 is touched at x = 50
            // + 100 * 2 = 250, y = 50 + 100 * 1 = 150, the centre of its square.
            int c = cells.charAt(i) - '0';
            v.onTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50 + 100 * (c % 3), 50 + 100 * (c / 3), 0));
        }
        // The UP event ends the gesture, and the view acts on the finished pattern only then.
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void pin(Activity a, String digits) {
        // The view tagged "0" is a key inside the PasswordView, two levels below it; the keypad is
        // found through that key.
        PasswordView pv = (PasswordView) a.findViewById(R.id.lock_lockview).findViewWithTag("0").getParent().getParent();
        for (char c : digits.toCharArray()) pv.findViewWithTag(String.valueOf(c)).performClick();
        // The right footer button submits the digits entered so far.
        a.findViewById(R.id.lock_footer_b_right).performClick();
    }

    /**
     * Stores a finished setup: calculator password 1234, pattern 0125 as the chosen lock type,
     * email, question, answer and the default-apps flag. apply() is needed because PrefUtils only
     * writes on apply.
     */
    private void allSet() {
        prefs.put(R.string.pref_applock_password, "1234");
        prefs.put(R.string.pref_key_pattern, "0125");
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        prefs.put(R.string.pref_key_security_email, "me@example.com");
        prefs.put(R.string.pref_security_question, "Your pet's name?");
        prefs.put(R.string.pref_security_answer, "Rex");
        prefs.put(R.string.pref_default_apps, true);
        prefs.apply();
    }

    private void grantUsageAccess() {
        long now = System.currentTimeMillis();
        // One daily usage record, covering the last second, for the package the first-run test
        // locks by default; the tests use it to make the app see usage access.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.whatsapp").setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
    }

    @Test
    public void firstRunSetsPasswordLockEmailQuestionAndDefaultApps() throws Exception {
        // Installs the package so the default-apps screen has an app to list and lock.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);

        // On a first run, MainActivity is expected to finish at once and hand over to
        // FirstActivity with ACTION_CREATE.
        Activity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(main.isFinishing());
        Intent i = next(main, FirstActivity.class);
        assertEquals(Utility.ACTION_CREATE, i.getStringExtra("ACTION"));

        Activity first = open(FirstActivity.class, i);
        first.findViewById(R.id.button_submit).performClick();
        // Submitting empty fields gives an error on the password field; a mismatched confirmation
        // then gives one on the confirm field and starts nothing.
        assertEquals("Enter Password", error(first, R.id.edit_password));
        type(first, R.id.edit_password, "1234");
        type(first, R.id.edit_confirm_password, "1243");
        first.findViewById(R.id.button_submit).performClick();
        assertEquals("Password does not match", error(first, R.id.edit_confirm_password));
        assertNull(shadowOf(first).getNextStartedActivity());
        type(first, R.id.edit_confirm_password, "1234");
        first.findViewById(R.id.button_submit).performClick();
        assertNull(prefs.getString(R.string.pref_applock_password)); // saved once the calculator verified it
        // A matching submit first broadcasts a launcher shortcut-install request as the first
        // broadcast of the test.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The password only counts once it is entered on the calculator as "1234" followed by "=".
        calculator(first, "1234=");
        assertEquals("1234", prefs.getString(R.string.pref_applock_password));
        i = next(first, LockActivity.class);
        assertEquals(Utility.ACTION_CREATE, i.getStringExtra("ACTION"));

        Activity lock = open(LockActivity.class, i);
        PatternView pv = (PatternView) lock.findViewById(R.id.patternView);
        // Three cells are rejected with a toast, before any confirmation step starts.
        draw(pv, "012");
        assertEquals("Pattern minimum length must be 4 digit.", ShadowToast.getTextOfLatestToast());
        draw(pv, "0125");
        // A second pattern that differs from the first gives the mismatch toast and saves nothing.
        draw(pv, "0124");
        assertEquals(app.getString(R.string.pattern_change_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString(R.string.pref_key_pattern));
        // After the mismatch the flow starts over, so 0125 is drawn twice more; the matching pair
        // stores the pattern and sets the lock type to pattern.
        draw(pv, "0125");
        draw(pv, "0125");
        assertEquals("0125", prefs.getString(R.string.pref_key_pattern));
        assertEquals("pattern", prefs.getString(R.string.pref_key_lock_type));

        // The first save, with an empty email, is clicked without a check; "me@example" with no
        // dot after the domain then fails.
        lock.findViewById(R.id.saveBtn).performClick();
        type(lock, R.id.securityEmailEdit, "me@example");
        lock.findViewById(R.id.saveBtn).performClick();
        assertEquals("Enter valid Email", error(lock, R.id.securityEmailEdit));
        assertNull(prefs.getString(R.string.pref_key_security_email));
        type(lock, R.id.securityEmailEdit, "me@example.com");
        lock.findViewById(R.id.saveBtn).performClick();
        assertEquals("me@example.com", prefs.getString(R.string.pref_key_security_email));
        // A valid email also starts AppLockService, and the boot check later in this test relies
        // on it.
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Activity question = open(SecurityQuestionActivity.class, next(lock, SecurityQuestionActivity.class));
        // An empty answer keeps the user on this screen.
        question.findViewById(R.id.btn_submit).performClick();
        assertNull(shadowOf(question).getNextStartedActivity());
        type(question, R.id.edit_question_answer, "Rex");
        question.findViewById(R.id.btn_submit).performClick();
        assertEquals("Rex", prefs.getString(R.string.pref_security_answer));
        // No question was picked, so the first entry of question_list is saved with the answer.
        assertEquals(app.getResources().getStringArray(R.array.question_list)[0], prefs.getString(R.string.pref_security_question));

        Activity defaults = open(DefaultLockActivity.class, next(question, DefaultLockActivity.class));
        // The app list loads off the main thread: this polls up to 500 times, 20 ms of real time
        // apart (about 10 s), and idles the main looper each time until the progress bar hides.
        for (int n = 0; n < 500 && defaults.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // Once loaded, the installed package's row is expected to be locked by default.
        AppInfo row = db.getAppInfoDao().queryForEq("package_name", "com.whatsapp").get(0);
        assertTrue(row.isLocked);
        defaults.findViewById(R.id.default_lock_app).performClick();  // no usage access yet: only asks
        assertFalse(prefs.getBoolean(R.string.pref_default_apps, false));
        // With usage records present, the same click stores the default-apps flag and turns on the
        // break-in alert.
        grantUsageAccess();
        defaults.findViewById(R.id.default_lock_app).performClick();
        assertTrue(prefs.getBoolean(R.string.pref_default_apps, false));
        assertTrue(prefs.getBoolean(R.string.pref_key_break_in_alert, false));
        // Started by the first run, the lock service comes back after a reboot.
        while (shadowOf(app).getNextStartedService() != null) ;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With setup finished, MainActivity is expected to stay open as the dashboard, start
        // nothing and show the apps list.
        ActivityController<MainActivity> dash = Robolectric.buildActivity(MainActivity.class, next(defaults, MainActivity.class)).setup();
        assertFalse(dash.get().isFinishing());
        assertNull(shadowOf(dash.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, dash.get().findViewById(R.id.appsLayout).getVisibility());
    }

    @Test
    public void openingTheAppAsksTheCalculatorAndResetsByTheSecurityAnswer() {
        allSet();
        Activity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // Several sums come first: 12+30=42, 7/2=3.5 and 99, each cleared with C; none of them is
        // the saved 1234, and only the last "1234=" opens the app.
        calculator(main, "12+30=C7/2=C99=C1234=");
        assertFalse(main.isFinishing());

        // The flag is cleared again so the next opening goes through the calculator as the first
        // one did.
        Utility.IsOpenFirstTime = false;
        main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // Pressing back on the calculator without the password is expected to close MainActivity
        // too.
        calculator(main, "");
        assertTrue(main.isFinishing());

        main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // A long press on clear leads to ForgotPasswordActivity, which shows the saved question.
        calculator(main, null);
        Intent i = next(main, ForgotPasswordActivity.class);
        Activity forgot = open(ForgotPasswordActivity.class, i);
        assertEquals("Your pet's name?", ((TextView) forgot.findViewById(R.id.text_question)).getText().toString());
        forgot.findViewById(R.id.resetBtn).performClick();
        // An empty answer gives a field error; a wrong answer gives a toast and starts nothing.
        assertEquals("Please enter valid answer", error(forgot, R.id.edit_question_answer));
        type(forgot, R.id.edit_question_answer, "Max");
        forgot.findViewById(R.id.resetBtn).performClick();
        assertEquals("Answer does not match", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forgot).getNextStartedActivity());
        // "rex" is accepted against the saved "Rex", so the answer is matched without regard to
        // case.
        type(forgot, R.id.edit_question_answer, "rex");
        forgot.findViewById(R.id.resetBtn).performClick();
        i = next(forgot, FirstActivity.class);
        assertEquals(ForgotPasswordActivity.ACTION_RESET_PASSWORD, i.getStringExtra("ACTION"));

        Activity first = open(FirstActivity.class, i);
        type(first, R.id.edit_password, "5678");
        type(first, R.id.edit_confirm_password, "5678");
        first.findViewById(R.id.button_submit).performClick();
        // In reset mode the old password stays until the new one is confirmed on the calculator.
        assertEquals("1234", prefs.getString(R.string.pref_applock_password));
        calculator(first, "5678=");
        assertEquals("5678", prefs.getString(R.string.pref_applock_password));
        i = next(first, LockActivity.class);
        // After a reset the lock screen opens with ACTION_UPDATE_PASSWORD instead of
        // ACTION_CREATE.
        assertEquals(Utility.ACTION_UPDATE_PASSWORD, i.getStringExtra("ACTION"));

        Activity lock = open(LockActivity.class, i);
        lock.findViewById(R.id.lock_type_button).performClick();   // a PIN this time
        // Two digits are too short: the toast appears and the entry is not taken.
        pin(lock, "12");
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        pin(lock, "34");                                           // now 1234 is taken
        // The left footer button discards the taken 1234 and returns to the first entry, so 2468
        // starts a fresh pair.
        lock.findViewById(R.id.lock_footer_b_left).performClick(); // back to the first entry
        pin(lock, "2468");
        pin(lock, "2469");
        assertEquals(app.getString(R.string.password_change_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        pin(lock, "2468");
        pin(lock, "2468");
        assertEquals("2468", prefs.getString(R.string.pref_key_password));
        assertEquals("password", prefs.getString(R.string.pref_key_lock_type));
        // Saving a PIN also sets the dial-launch code to the PIN with a leading "#", and the lock
        // screen finishes.
        assertEquals("#2468", prefs.getString(R.string.pref_key_dial_launch_number));
        assertTrue(lock.isFinishing());
    }

    private String dial(String number) {
        // The final receiver copies the result data left after every receiver ran; "none" stays
        // only if it never ran, and null means a receiver cleared the number so the call does not
        // go through.
        final String[] result = {"none"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper, so it is idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void dialingTheCodeOpensTheAppInsteadOfCalling() {
        prefs.put(R.string.pref_applock_password, "1234");
        prefs.apply();
        // With dial launch off, the number passes unchanged and no activity starts.
        assertEquals("#1234", dial("#1234"));                  // dial launch off
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.put(R.string.pref_key_dial_launch, true);
        prefs.apply();
        // With dial launch on, both "#1234" and "#4567" are swallowed and open MainActivity in a
        // new task, as starting from a receiver's context needs.
        for (String code : new String[]{"#1234", "#4567"}) {
            assertNull(dial(code));
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // Without the leading "#", or with one digit too many, the number passes through
        // unchanged.
        assertEquals("1234", dial("1234"));
        assertEquals("#12345", dial("#12345"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void faceDownOpensTheChosenAppOrAddressAndCloses() {
        allSet();
        grantUsageAccess();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so MainActivity has a sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        ComponentName target = new ComponentName("com.example.target", "com.example.target.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The target gets a MAIN/LAUNCHER filter so a launch intent can be resolved for its
        // package.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, launcher);

        Utility.IsOpenFirstTime = true;
        Activity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(shadowOf(sm).getListeners().isEmpty());        // option off: no listening

        prefs.put(R.string.pref_is_face_down_enable, true);
        // With type 2, the saved string is expected to open as a web address; type 1 later treats
        // it as a package name.
        prefs.put(R.string.pref_face_down_type, 2);
        prefs.put(R.string.pref_face_down_string, "example.com");
        prefs.apply();
        for (int n = 0; n < 3; n++) {
            Utility.IsOpenFirstTime = true;
            main = open(MainActivity.class, new Intent(app, MainActivity.class));
            // A z reading of -3 only tilts the device and must not act; -9.8, about full gravity
            // pointing down, counts as face down.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, -3f}).build());
            assertFalse(main.isFinishing());                          // only tilted
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, -9.8f}).build());
            assertTrue(main.isFinishing());
            Intent i = shadowOf(main).getNextStartedActivity();
            if (n == 0) {
                assertEquals(Intent.ACTION_VIEW, i.getAction());
                assertEquals("http://example.com", i.getDataString());
                prefs.put(R.string.pref_face_down_type, 1);
                prefs.put(R.string.pref_face_down_string, "com.example.target");
                prefs.apply();
            } else if (n == 1) {
                assertEquals(target, i.getComponent());
                while (shadowOf(main).getNextStartedActivity() != null) ; // the first screen's listener too
                prefs.put(R.string.pref_face_down_string, "com.example.gone");
                prefs.apply();
            } else {
                assertNull(i);                                        // an app that is gone: nothing starts
            }
        }
    }

    /* Opens the default-apps screen and waits for its list */
    private void defaultApps() throws Exception {
        // Same wait as in the first-run test: up to 500 rounds of 20 ms while the progress bar is
        // visible.
        Activity defaults = open(DefaultLockActivity.class, new Intent(app, DefaultLockActivity.class));
        for (int n = 0; n < 500 && defaults.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theBackupIsRestoredOnceAndNewerLocksStay() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        // The row starts unlocked and is written to the backup in that state.
        db.getAppInfoDao().create(new AppInfo("com.example.notes", "Notes", false, "1", "1", AppInfo.PRIORITY_NORMAL_APPS));
        calculator.applock.gallery.vault.receiver.BackupIntentService.backup(app);
        defaultApps();
        // The first opening of the default-apps screen restores the backup and records that with
        // pref_is_restored.
        assertTrue(prefs.getBoolean(R.string.pref_is_restored, false));
        // The lock is set directly in the database after the restore, standing for a change made
        // later.
        db.getAppInfoDao().updateRaw("UPDATE appinfo SET islocked = 1 WHERE package_name = 'com.example.notes'");
        defaultApps();
        // A second opening must not restore again over the newer lock.
        assertTrue(db.getAppInfoDao().queryForEq("package_name", "com.example.notes").get(0).isLocked);
    }

    @Test
    public void theEmailStepShowsOnceThePermissionsAreAnswered() {
        // CAMERA is denied, so the email step has to ask for it before showing its form.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity lock = open(LockActivity.class, new Intent(app, LockActivity.class).putExtra("ACTION", "ACTION_SET_EMAIL"));
        // The save button is not in the layout while permissions are still being asked.
        assertNull(lock.findViewById(R.id.saveBtn));
        ShadowActivity.PermissionsRequest asked = shadowOf(lock).getLastRequestedPermission();
        int[] answers = new int[asked.requestedPermissions.length];
        // The answers array is filled with 0, which is PERMISSION_GRANTED, so every other
        // permission is granted and only CAMERA is denied.
        answers[java.util.Arrays.asList(asked.requestedPermissions).indexOf(Manifest.permission.CAMERA)] = PackageManager.PERMISSION_DENIED;
        // Answering at all, even with a denial, is what brings up the email form.
        lock.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertNotNull(lock.findViewById(R.id.saveBtn));
    }

    @Test
    public void prefUtilsWritesOnApplyAndTellsAnEmptyLockPerType() {
        // A second instance reads what the first one writes, so the test sees stored values rather
        // than buffered ones.
        PrefUtils reader = new PrefUtils(app);
        prefs.put(R.string.pref_applock_password, "1234");
        prefs.put(R.string.pref_key_dial_launch, true);
        prefs.put(R.string.pref_face_down_type, 2);
        prefs.put(R.string.pref_installed_time, 77L);
        // Before apply(), nothing is visible to another reader.
        assertNull(reader.getString(R.string.pref_applock_password));
        prefs.apply();
        assertEquals("1234", reader.getString(R.string.pref_applock_password));
        assertTrue(reader.getBoolean(R.string.pref_key_dial_launch, false));
        assertEquals(2, reader.getInteger(R.string.pref_face_down_type, -1));
        assertEquals(77L, reader.getLong(R.string.pref_installed_time, 0));

        // Only the calculator password is set here, so there is no lock secret yet.
        assertTrue(reader.isCurrentPasswordEmpty());
        prefs.put(R.string.pref_key_password, "2468");
        prefs.apply();
        assertFalse(reader.isCurrentPasswordEmpty());               // no type yet means a PIN
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        prefs.apply();
        assertTrue(reader.isCurrentPasswordEmpty());                // the PIN does not count for a pattern
        prefs.put(R.string.pref_key_pattern, "0125");
        prefs.put(R.string.pref_key_password, "");
        prefs.apply();
        assertFalse(reader.isCurrentPasswordEmpty());
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
        prefs.apply();
        assertTrue(reader.isCurrentPasswordEmpty());
    }

    @Test
    public void patternStringNumbersCellsAndFillsJumpedOnes() {
        PatternView v = new PatternView(app);
        // The move from 0 to 2 crosses the centre of cell 1, which is filled in; 2, 5 and 8 are
        // neighbours and add nothing.
        draw(v, "0258");                                            // 0 to 2 passes 1
        assertEquals("01258", v.getPatternString());
        draw(v, "102");                                             // a used cell is not passed again
        assertEquals("102", v.getPatternString());
        v.clearPattern();
        assertEquals("", v.getPatternString());
        v.setSize(4);                                               // cells past 9 go on in base 36
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 400);
        long t = SystemClock.uptimeMillis();
        // On a 4x4 grid in 400 px each cell is 100 px; one diagonal move from cell 0 to cell 15
        // crosses cells 5 and 10, written in base 36 as "a" (10) and "f" (15), so the result is
        // "05af".
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 350, 350, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 350, 350, 0));
        assertEquals("05af", v.getPatternString());
    }
}
