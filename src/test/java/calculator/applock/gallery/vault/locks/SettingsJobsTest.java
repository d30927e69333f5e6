/*
 * Robolectric tests drive the settings screens the way a user would: they tap switches and
 * entries, fill in forms and press dialog buttons, then check the preferences stored through
 * PrefUtils, the intents each screen starts and the enabled state of a launcher alias component.
 * Screens are built through open(), which runs the activity up to visible, so reopening a screen
 * shows what it reads back from stored preferences. Preferences and package manager state carry
 * over from step to step within a test, and later assertions depend on what earlier steps wrote.
 * Flows that need the network reuse ThemesJobsTest's local HTTP server and its polling helper.
 */
package calculator.applock.gallery.vault.locks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.android.calculator2.StartActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The Robolectric application; the preferences, package manager and secure settings used by
     * every test come from it.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final PrefUtils prefs = new PrefUtils(app);
    final PackageManager pm = app.getPackageManager();
    /**
     * The launcher alias whose enabled state the custom call switch flips, checked through
     * pm.getComponentEnabledSetting.
     */
    final ComponentName alias = new ComponentName(app, "calculator.applock.gallery.vault.MainActivityAlias");

    /** A user's tap: the view is pressed while its click runs. */
    static void tap(View v) {
        // The view counts as pressed only while performClick runs, and is reset afterwards so it
        // is not left pressed for the next tap.
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so views exist and resume-time
     * reads of preferences have already happened; a null intent means the activity is started with
     * none.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs before each test and gives ANDROID_ID a fixed value, so code that reads the device id
     * gets a set string.
     */
    @Before
    public void deviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d");
    }

    @Test
    public void settingsSwitchesKeepTheirStateAndCustomCallTogglesTheLauncherEntry() {
        // ids and keys are parallel: ids[i] is the switch whose state is stored under keys[i].
        int[] ids = {R.id.vibrationSwitch, R.id.notificationSwitch, R.id.breakinalertSwitch,
                R.id.notifyNewInstallSwitch, R.id.recycleBin, R.id.customCallSwitch};
        int[] keys = {R.string.pref_key_vibrate, R.string.pref_key_show_notification, R.string.pref_key_break_in_alert,
                R.string.pref_key_notify_new_install, R.string.pref_is_recycle_bin_enable, R.string.pref_key_dial_launch};
        // Two passes: in the first, each tap turns a switch on; in the second, the same taps turn
        // them off again, starting from the state the first pass stored.
        for (boolean on : new boolean[]{true, false}) {
            SettingsActivity s = open(SettingsActivity.class, null);
            for (int id : ids) tap(s.findViewById(id));
            // With custom call on, the alias is disabled; after the second pass turns it off, the
            // alias is enabled again.
            assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    pm.getComponentEnabledSetting(alias));
            // Reopening the screen proves that each switch is redrawn from storage and not only
            // from the state of the old view.
            s = open(SettingsActivity.class, null);
            for (int i = 0; i < ids.length; i++) {
                // The default given is the opposite of the expected value, so the check fails if
                // the key was never written.
                assertEquals(on, prefs.getBoolean(keys[i], !on));
                assertEquals(on, ((CompoundButton) s.findViewById(ids[i])).isChecked());
            }
        }
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndSendTheirIntents() throws Exception {
        SettingsActivity s = open(SettingsActivity.class, null);
        // ids and screens are parallel: clicking ids[i] must start screens[i].
        int[] ids = {R.id.changePwd, R.id.changeApplockPassword, R.id.updateSecurityEmail, R.id.changeSecurityQuestion,
                R.id.faceDownLock, R.id.advanceProtection, R.id.fake_cover, R.id.customCallText};
        Class<?>[] screens = {LockActivity.class, FirstActivity.class, ChangeSecurityEmailActivity.class, SecurityQuestionActivity.class,
                FaceDownActivity.class, AdvanceProtectionActivity.class, FakeCoverPagerActivity.class, CustomCallTutorialActivity.class};
        for (int i = 0; i < ids.length; i++) {
            s.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own click started.
            Intent intent = shadowOf(s).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Only the first two entries, changePwd and changeApplockPassword, must carry the
            // ACTION extra set to Utility.ACTION_UPDATE_PASSWORD.
            if (i < 2) assertEquals(Utility.ACTION_UPDATE_PASSWORD, intent.getStringExtra("ACTION"));
        }

        // Remove ads: the billing stand-in answers unpaid, so the ads stay.
        s.findViewById(R.id.removeAds).performClick();
        // The default is true, so this passes only if the purchased flag was stored as false.
        assertFalse(prefs.getBoolean(R.string.pref_is_purchased, true));
        assertEquals(View.VISIBLE, s.findViewById(R.id.adView).getVisibility());

        s.findViewById(R.id.shareWithFriendsText).performClick();
        Intent share = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());

        // Feedback needs a mail app; with one, it is sent to the support address with the version.
        s.findViewById(R.id.feedbackText).performClick();
        // No app resolves the mailto intent yet, so the click starts nothing.
        assertNull(shadowOf(s).getNextStartedActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        // Registering a resolver for that exact SENDTO intent makes it resolvable, so the second
        // click goes on to start it.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")), mail);
        s.findViewById(R.id.feedbackText).performClick();
        Intent feedback = shadowOf(s).getNextStartedActivity();
        assertEquals("mailto:support@example.com", feedback.getDataString());
        // The mail body must include the version line, matching the 1.0 shown in versionInfoText
        // below.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("VERSION: 1.0"));

        assertEquals("1.0", ((TextView) s.findViewById(R.id.versionInfoText)).getText().toString());
    }

    /**
     * A new app lock password is not stored on submit. A mismatched confirmation gets a field
     * error. A matching one launches the calculator for a result, and the password is saved only
     * after that result reports a match.
     */
    @Test
    public void changeAppPasswordIsVerifiedByTheCalculator() {
        FirstActivity first = open(FirstActivity.class, new Intent().putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD));
        EditText pwd = first.findViewById(R.id.edit_password), confirm = first.findViewById(R.id.edit_confirm_password);
        pwd.setText("1234");
        confirm.setText("1243");
        first.findViewById(R.id.button_submit).performClick();
        assertNotNull(confirm.getError());
        // The mismatch leaves pref_applock_password unset.
        assertNull(prefs.getString(R.string.pref_applock_password));

        confirm.setText("1234");
        first.findViewById(R.id.button_submit).performClick();
        // It is still unset after a matching submit, because saving waits for the calculator's
        // answer.
        assertNull(prefs.getString(R.string.pref_applock_password));
        ShadowActivity.IntentForResult verify = shadowOf(first).getNextStartedActivityForResult();
        // Opening the calculator with the captured intent reproduces how FirstActivity launched
        // it.
        StartActivity calc = open(StartActivity.class, verify.intent);
        // Enters 1234 and equals, the same digits as the new password.
        for (int id : new int[]{R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4, R.id.calc_equals}) calc.findViewById(id).performClick();
        assertTrue(calc.isFinishing());
        Intent answer = shadowOf(calc).getResultIntent();
        assertTrue(answer.getBooleanExtra(FirstActivity.PASSWORD_MATCH, false));
        // receiveResult hands the calculator's result code and intent to FirstActivity, which only
        // then shows the toast, stores 1234 and finishes.
        shadowOf(first).receiveResult(verify.intent, shadowOf(calc).getResultCode(), answer);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs.getString(R.string.pref_applock_password));
        assertTrue(first.isFinishing());
    }

    @Test
    public void securityEmailIsCheckedSentAndTheServersAnswerSaved() throws Exception {
        ChangeSecurityEmailActivity a = open(ChangeSecurityEmailActivity.class, null);
        EditText email = a.findViewById(R.id.securityEmailEdit);
        // Whitespace only, nothing after the @, and no @ at all: each must give the same field
        // error.
        for (String bad : new String[]{"  ", "bob@", "bob.example.com"}) {
            email.setText(bad);
            // Clearing the error first makes sure the check sees an error set by this click and
            // not by the one before.
            email.setError(null);
            a.findViewById(R.id.saveBtn).performClick();
            assertEquals("Enter valid Email", email.getError().toString());
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, saving shows the no-connection toast and neither finishes the
        // screen nor stores the email.
        shadowOf(cm).setActiveNetworkInfo(null);
        email.setText("bob@example.com");
        a.findViewById(R.id.saveBtn).performClick();
        assertEquals(app.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(prefs.getString(R.string.pref_key_security_email));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The server must be listening on Utility.URL's port before the click. The screen finishes
        // only after the answer arrives, so waitFor polls while it runs the main looper.
        HttpServer server = ThemesJobsTest.startServer();
        try {
            a.findViewById(R.id.saveBtn).performClick();
            ThemesJobsTest.waitFor(a::isFinishing);
        } finally {
            // Stopping the server in finally frees the port even when the wait fails, so later
            // tests can bind it.
            server.stop(0);
        }
        assertEquals("bob@example.com", prefs.getString(R.string.pref_key_security_email));
        // A fresh screen fills the field from the stored email.
        ChangeSecurityEmailActivity again = open(ChangeSecurityEmailActivity.class, null);
        assertEquals("bob@example.com", ((EditText) again.findViewById(R.id.securityEmailEdit)).getText().toString());
    }

    @Test
    public void securityQuestionIsSavedAndShownAgainButNotWithAnEmptyAnswer() {
        Intent fromSettings = new Intent().putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
        SecurityQuestionActivity q = open(SecurityQuestionActivity.class, fromSettings);
        ((Spinner) q.findViewById(R.id.spinner_question_list)).setSelection(2);
        q.findViewById(R.id.btn_submit).performClick();
        // With no answer, the screen stays open and no question is stored.
        assertFalse(q.isFinishing());
        assertNull(prefs.getString(R.string.pref_security_question));

        ((EditText) q.findViewById(R.id.edit_question_answer)).setText("Leeds");
        q.findViewById(R.id.btn_submit).performClick();
        assertTrue(q.isFinishing());
        String[] questions = app.getResources().getStringArray(R.array.question_list);
        assertEquals(questions[2], prefs.getString(R.string.pref_security_question));
        assertEquals("Leeds", prefs.getString(R.string.pref_security_answer));

        // Reopened with the same intent, the spinner and the answer field are filled back from
        // storage.
        q = open(SecurityQuestionActivity.class, fromSettings);
        assertEquals(2, ((Spinner) q.findViewById(R.id.spinner_question_list)).getSelectedItemPosition());
        assertEquals("Leeds", ((EditText) q.findViewById(R.id.edit_question_answer)).getText().toString());
    }

    /**
     * Opens the face-down action dialog, picks item type, confirms, and runs the main looper so
     * any follow-up dialog is shown. It returns the latest dialog, which for types 1 and 2 is that
     * follow-up. The type matches the value stored in pref_face_down_type.
     */
    AlertDialog choose(FaceDownActivity f, int type) {
        f.findViewById(R.id.faceDownAction).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(type);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void faceDownSavesNoneAnAppOrAValidWebAddress() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // The installed package appears in getInstalledPackages, so the app chooser lists it.
        shadowOf(pm).installPackage(notes);
        FaceDownActivity f = open(FaceDownActivity.class, null);

        AlertDialog apps = choose(f, 1);
        // The test depends on the chooser listing packages in getInstalledPackages(0) order, so
        // the index found here is the one to click.
        List<PackageInfo> installed = pm.getInstalledPackages(0);
        int index = -1;
        for (int i = 0; i < installed.size(); i++) if (installed.get(i).packageName.equals("com.example.notes")) index = i;
        // Clicking an app stores it at once, with type 1 and its package name.
        shadowOf(apps).clickOnItem(index);
        assertEquals(1, prefs.getInteger(R.string.pref_face_down_type, -1));
        assertEquals("com.example.notes", prefs.getString(R.string.pref_face_down_string));

        AlertDialog web = choose(f, 2);
        EditText url = (EditText) shadowOf(web).getView();
        url.setText("not a url");
        // An invalid URL shows a toast, keeps the dialog open and leaves the stored type at 1.
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter Valid URL", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isShowing());
        assertEquals(1, prefs.getInteger(R.string.pref_face_down_type, -1));
        url.setText("www.example.com");
        // A valid address closes the dialog and stores type 2 together with the text exactly as
        // entered.
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(web.isShowing());
        assertEquals(2, prefs.getInteger(R.string.pref_face_down_type, -1));
        assertEquals("www.example.com", prefs.getString(R.string.pref_face_down_string));
        // Opened anew, ok without a tap keeps the stored type.
        FaceDownActivity again = open(FaceDownActivity.class, null);
        again.findViewById(R.id.faceDownAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, prefs.getInteger(R.string.pref_face_down_type, -1));

        // Going back to the first activity, choosing item 0 stores type 0.
        choose(f, 0);
        assertEquals(0, prefs.getInteger(R.string.pref_face_down_type, -1));
    }

    /**
     * The switch reflects whether DeviceAdminSampleReceiver is an active device admin. Turning it
     * on requests ACTION_ADD_DEVICE_ADMIN for that receiver, and turning it off while it is active
     * removes the admin.
     */
    @Test
    public void advancedProtectionAsksForDeviceAdminAndRemovesIt() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminSampleReceiver.class);
        // Kept as a controller so the same activity can be paused and resumed.
        ActivityController<AdvanceProtectionActivity> c = Robolectric.buildActivity(AdvanceProtectionActivity.class).setup();
        Switch sw = c.get().findViewById(R.id.switchonoff);
        assertFalse(sw.isChecked());
        // First pass: the request is declined and the switch is off after resume. Second pass:
        // admin rights are granted and the switch comes on.
        for (boolean granted : new boolean[]{false, true}) {
            sw.performClick();
            Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
            assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            if (granted) shadowOf(dpm).setActiveAdmin(admin);
            // The switch is expected to follow the admin state after this pause and resume cycle.
            c.pause().resume();
            assertEquals(granted, sw.isChecked());
        }
        sw.performClick();
        assertFalse(dpm.isAdminActive(admin));
    }

    /**
     * Moves the pager to position without animation and lays it out so pages exist as children. It
     * then returns the switch on the page whose rank text is fake_cover_rank[position], matching
     * pages by their rank instead of by child index.
     */
    Switch cover(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        ThemesJobsTest.layout(pager);
        String rank = app.getResources().getStringArray(R.array.fake_cover_rank)[position];
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.text_rank)).getText().toString().equals(rank)) return page.findViewById(R.id.switch_on_off);
        }
        // No laid-out page shows that rank; the rank becomes the failure message.
        throw new AssertionError(rank);
    }

    @Test
    public void fakeCoverIsAppliedByLongPressInItsDemoOrAtOnceForNone() {
        FakeCoverPagerActivity p = open(FakeCoverPagerActivity.class, null);
        ViewPager pager = p.findViewById(R.id.fake_cover_view_pager);
        // Three covers. The stored value is position + 1, so the default of 3 marks cover 2 as
        // selected.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(cover(pager, 2).isChecked());
        assertFalse(cover(pager, 0).isChecked());
        // press[i] is the view in the demo whose long press applies cover i: the force close
        // button for 0 and the finger image for 1.
        int[] press = {R.id.btn_force_close, R.id.img_finger};
        for (int position = 0; position < 2; position++) {
            for (boolean longPress : new boolean[]{false, true}) {
                tap(cover(pager, position));
                ShadowActivity.IntentForResult demoIntent = shadowOf(p).getNextStartedActivityForResult();
                // Tapping a cover's switch opens its demo for a result with request code 1200.
                assertEquals(1200, demoIntent.requestCode);
                FakeCoverDemoActivity demo = open(FakeCoverDemoActivity.class, demoIntent.intent);
                assertEquals(View.VISIBLE, demo.findViewById(position == 0 ? R.id.layout_dialog : R.id.layout_finger).getVisibility());
                if (longPress) demo.findViewById(press[position]).performLongClick();
                // The result is delivered as RESULT_CANCELED with no data in both passes, so any
                // difference in the stored value comes from the long press alone.
                shadowOf(p).receiveResult(demoIntent.intent, Activity.RESULT_CANCELED, null);
                // Worked trace: cover 0 without a long press leaves the default 3; with one it
                // stores 1. Cover 1 without a long press then still reads 1; with one it stores 2.
                assertEquals(longPress ? position + 1 : position == 0 ? 3 : 1, prefs.getInteger(R.string.pref_is_fake_cover_selected, 3));
                assertEquals(longPress, cover(pager, position).isChecked());
            }
        }
        // After cover 1 was applied, cover 2 is off. Tapping it applies it at once, with no demo,
        // and stores 3.
        assertFalse(cover(pager, 2).isChecked());
        tap(cover(pager, 2));
        assertNull(shadowOf(p).getNextStartedActivityForResult());
        assertEquals(3, prefs.getInteger(R.string.pref_is_fake_cover_selected, 0));
        assertTrue(cover(pager, 2).isChecked());
    }

    @Test
    public void customCallTutorialDialsTheCodeAndItsSwitchMatchesTheSetting() {
        // commit writes the flag before the screen reads it on creation.
        prefs.put(R.string.pref_key_dial_launch, true).commit();
        CustomCallTutorialActivity t = open(CustomCallTutorialActivity.class, null);
        CompoundButton sw = t.findViewById(R.id.customCallSwitch);
        assertTrue(sw.isChecked());
        t.findViewById(R.id.tryItBtn).performClick();
        Intent dial = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number handed to the dialler is the code #4567.
        assertEquals("#4567", dial.getData().getSchemeSpecificPart());

        tap(sw);
        // Turning the switch off stores false and enables the alias again; a new settings screen
        // shows the same state.
        assertFalse(prefs.getBoolean(R.string.pref_key_dial_launch, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertFalse(((CompoundButton) open(SettingsActivity.class, null).findViewById(R.id.customCallSwitch)).isChecked());
    }
}
