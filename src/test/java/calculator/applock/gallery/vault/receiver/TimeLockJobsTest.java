/*
 * Robolectric tests for time locks: from the app list screen's time-lock tab they add a lock row,
 * choose its profile, time, weekdays and switch, then check the TimeLock row saved through
 * DatabaseHelper's DAOs, the alarms held by the shadow AlarmManager, and which apps are locked
 * once those alarms fire. setUp builds the device with helpers statically imported from
 * AppsProfilesJobsTest (unlockedDevice, install, appsTile, click, row, rows, locked, dialogOk,
 * text and app) and adds a "Work" profile holding two of its three apps. alarms, when, weekly and
 * weeklies turn scheduled alarms into weekday-and-time text so assertions compare plain strings.
 * The last test calls TimeLockAdapter.startAlarm directly to check the computed trigger times.
 */
package calculator.applock.gallery.vault.receiver;

import android.app.*;
import android.content.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.TimeLockAdapter;
import calculator.applock.gallery.vault.data.*;
import calculator.applock.gallery.vault.locks.AppListActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.*;

import static calculator.applock.gallery.vault.locks.AppsProfilesJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Time locks: a row's profile, time, days and switch set weekly alarms, which apply the profile. */
@RunWith(RobolectricTestRunner.class)
public class TimeLockJobsTest {
    /**
     * Rebuilt by setUp before each test; every DAO the tests read or write comes from it.
     */
    DatabaseHelper db;
    /**
     * Holds two of the three installed packages but not com.example.notes, so applying it must
     * leave exactly those two locked.
     */
    UserProfile work;

    @Before
    public void setUp() throws Exception {
        db = unlockedDevice();
        install(db, "com.whatsapp", "WhatsApp", AppInfo.PRIORITY_IMPORTANT_APPS, false);
        install(db, "com.android.settings", "Settings", AppInfo.PRIORITY_SYSTEM_APPS, false);
        install(db, "com.example.notes", "Notes", AppInfo.PRIORITY_NORMAL_APPS, false);
        work = new UserProfile("Work", false);
        // Creating the profile first gives work its stored profileId, which the UserProfileApps
        // rows and later assertions use.
        db.getUserProfilesDao().create(work);
        db.getUserProfileAppsDao().create(new UserProfileApps(work, "com.whatsapp"));
        db.getUserProfileAppsDao().create(new UserProfileApps(work, "com.android.settings"));
    }

    @After
    public void tearDown() {
        // Clears the helper OpenHelperManager holds statically, so it does not carry over into the
        // next test.
        OpenHelperManager.setHelper(null);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Renders a time in the default time zone with a US weekday and unpadded fields; 21:05:00.000
     * on a Monday prints "Mon 21:5:0.0", matching the row's "21:5" time text.
     */
    static String when(long time) {
        return new SimpleDateFormat("EEE H:m:s.S", Locale.US).format(new Date(time));
    }

    /**
     * Picks the first alarm repeating less often than daily whose trigger falls on the given
     * weekday prefix, which skips the daily reminder; throws AssertionError naming the day when
     * none is set, failing the test.
     */
    static ScheduledAlarm weekly(String day) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (alarm.interval > AlarmManager.INTERVAL_DAY && when(alarm.triggerAtTime).startsWith(day)) return alarm;
        throw new AssertionError(day);
    }

    /** The weekly alarms set, by weekday and time. */
    static String weeklies() {
        // A TreeSet sorts and de-duplicates, so the result does not depend on the order alarms
        // were set; the interval is shown in days, so a weekly alarm reads "every 7".
        TreeSet<String> set = new TreeSet<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (alarm.interval > AlarmManager.INTERVAL_DAY) set.add(when(alarm.triggerAtTime) + " every " + alarm.interval / AlarmManager.INTERVAL_DAY);
        return set.toString();
    }

    static String shown(RecyclerView list, int id) {
        // Reads the view from the row that row(list, "") returns, which is the first lock row in
        // these tests.
        return text(row(list, "").findViewById(id));
    }

    @Test
    public void aTimeLockRowSetsWeeklyAlarmsThatApplyItsProfile() throws Exception {
        // No app is locked yet, so the dashboard also sets its daily reminder.
        AppListActivity activity = appsTile();
        // Taken right after the dashboard opens and before any time lock exists, so this alarm is
        // the reminder; it is kept to be removed from the weekly list and fired on its own.
        ScheduledAlarm reminder = alarms().getScheduledAlarms().get(0);
        // Locks notes directly in the table, giving a locked set that the reminder must leave
        // alone and the Work profile must replace.
        db.getAppInfoDao().updateRaw("UPDATE appinfo SET islocked = 1 WHERE package_name = 'com.example.notes'");

        click(activity, R.id.btn_tab_time_lock);
        click(activity, R.id.btn_add);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.time_lock_recycler_view);
        // A newly added lock starts on the "Unlock All" profile.
        assertEquals("Unlock All", shown(list, R.id.txt_profile_title));
        row(list, "").findViewById(R.id.layout_enable_profile).performClick();
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_time_lock), "Work").performClick();
        // Runs what the pick posted, so the dialog is already dismissed when it is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Work", shown(list, R.id.txt_profile_title));

        row(list, "").findViewById(R.id.txt_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes a 24-hour hour and a minute; the row shows them unpadded as "21:5".
        picker.updateTime(21, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("21:5", shown(list, R.id.txt_time));

        View row = row(list, "");
        row.findViewById(R.id.switch_time_lock).performClick();
        row.findViewById(R.id.chk_monday).performClick();
        row.findViewById(R.id.chk_wednesday).performClick();
        // Each click saves at once, so the stored row already holds the days, in order with a
        // trailing comma, and the switch state.
        TimeLock saved = db.getTimeLockDao().queryForAll().get(0);
        assertEquals("21:5 Mon,Wed, true", saved.currentTime + " " + saved.days + " " + saved.isTimeLocked);
        assertEquals(work.profileId, saved.userProfile.profileId);

        // A copy without the reminder, so weekly.get(0) is one of the lock's two day alarms.
        List<ScheduledAlarm> weekly = new ArrayList<>(alarms().getScheduledAlarms());
        weekly.remove(reminder);
        assertEquals("[Mon 21:5:0.0 every 7, Wed 21:5:0.0 every 7]", weeklies());

        // The daily reminder, with no time lock, changes no lock; a time lock's alarm applies its profile.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms().fireAlarm(reminder);
        ShadowLooper.idleMainLooper();
        assertEquals("[com.example.notes]", locked(db));
        // The reminder's only visible effect is one posted notification.
        assertEquals(1, shadowOf(notifications).size());
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class)); // no extras: nothing to post
        assertEquals(1, shadowOf(notifications).size());
        // Firing a day alarm applies Work: notes, locked before, ends unlocked while Work's two
        // apps end locked, so the profile replaces the locked set rather than adding to it.
        alarms().fireAlarm(weekly.get(0));
        ShadowLooper.idleMainLooper();
        assertEquals("[com.android.settings, com.whatsapp]", locked(db));
        assertTrue(db.getUserProfilesDao().queryForId(work.profileId).isActivated);
        assertEquals(2, shadowOf(notifications).size());
        // The switch sits beside the time, not over it.
        assertTrue(row.findViewById(R.id.switch_time_lock).getLeft() >= row.findViewById(R.id.txt_time).getRight());

        // Switched off, or with its day unticked, a day's alarm is cancelled, and one already due
        // changes nothing; switched on again, its days' alarms are set again.
        db.getAppInfoDao().updateRaw("UPDATE appinfo SET islocked = 0");
        // Captured while still set, so its PendingIntent can be sent after the switch cancels it.
        ScheduledAlarm wed = weekly("Wed");
        row(list, "").findViewById(R.id.switch_time_lock).performClick();
        assertEquals("[]", weeklies());
        // send() fires the cancelled alarm's intent directly; the locked set cleared above must
        // stay empty.
        wed.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("[]", locked(db));
        row(list, "").findViewById(R.id.switch_time_lock).performClick();
        assertEquals("[Mon 21:5:0.0 every 7, Wed 21:5:0.0 every 7]", weeklies());
        // Fetched again because switching on sets new alarm entries.
        wed = weekly("Wed");
        row(list, "").findViewById(R.id.chk_wednesday).performClick();
        assertEquals("[Mon 21:5:0.0 every 7]", weeklies());
        wed.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals("[]", locked(db));
        // Still two: neither stale alarm posted a notification.
        assertEquals(2, shadowOf(notifications).size());
        alarms().fireAlarm(weekly("Mon"));
        ShadowLooper.idleMainLooper();
        assertEquals("[com.android.settings, com.whatsapp]", locked(db));

        // row still refers to the first row's view, the only row at this point.
        row.findViewById(R.id.edit_name).performClick();
        // The name entered through the dialog is saved to the lock and shown in the row.
        dialogOk("Evenings");
        assertEquals("Evenings", db.getTimeLockDao().queryForAll().get(0).timeLockTitle);
        assertEquals("Evenings", shown(list, R.id.edit_name));
        // Another profile chosen keeps the lock's own name.
        row(list, "").findViewById(R.id.layout_enable_profile).performClick();
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_time_lock), "Guest").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Evenings", db.getTimeLockDao().queryForAll().get(0).timeLockTitle);
        // Delete is confirmed in a dialog; afterwards the table, the list and the weekly alarms
        // are all empty.
        row(list, "").findViewById(R.id.img_delete).performClick();
        dialogOk(null);
        assertEquals(0, db.getTimeLockDao().countOf());
        assertEquals(0, rows(list).size());
        assertEquals("[]", weeklies());

        // A row's holder bound again to another lock leaves the lock it showed as it was.
        click(activity, R.id.btn_add);
        // Two locks, so the first row's holder can be bound to the second lock at position 1.
        click(activity, R.id.btn_add);
        row = row(list, "");
        row.findViewById(R.id.switch_time_lock).performClick();
        row.findViewById(R.id.chk_monday).performClick();
        // Binding position 1 loads the second lock's values into the same switch and day boxes;
        // the first stored lock must still read "Mon," and true.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
        saved = db.getTimeLockDao().queryForAll().get(0);
        assertEquals("Mon, true", saved.days + " " + saved.isTimeLocked);
    }

    @Test
    public void closingTheProfileDialogWithoutAPickKeepsTheLocksProfile() throws Exception {
        AppListActivity activity = appsTile();
        click(activity, R.id.btn_tab_time_lock);
        click(activity, R.id.btn_add);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.time_lock_recycler_view);
        // The profile a new lock is given before any pick.
        int profileId = db.getTimeLockDao().queryForAll().get(0).userProfile.profileId;
        row(list, "").findViewById(R.id.layout_enable_profile).performClick();
        // Cancel closes the dialog with no profile picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Unlock All", shown(list, R.id.txt_profile_title));
        assertEquals(profileId, db.getTimeLockDao().queryForAll().get(0).userProfile.profileId);
    }

    @Test
    public void alarmsGoOffAtTheNextSuchWeekdayAndTime() throws Exception {
        // Built on an empty list; only its startAlarm is used here.
        TimeLockAdapter adapter = new TimeLockAdapter(app, new ArrayList<TimeLock>(), db);
        TimeLock lock = new TimeLock("9:5", "", "Work", work, true);
        // Stored first so it has a timeLockId to reload later.
        db.getTimeLockDao().create(lock);
        Calendar now = Calendar.getInstance();
        // One minute before now, so today's occurrence of that time has just passed and today's
        // weekday must go to next week; at Tue 10:30:20, "10:29" on Tue fires the next Tuesday at
        // 10:29:00, a week minus 80 seconds later.
        now.add(Calendar.MINUTE, -1);
        // Three times, an early morning, the last minute of the day and the just-passed one, each
        // tried on all seven days.
        for (String time : new String[]{"9:5", "23:59", now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE)}) {
            lock.currentTime = time;
            for (String day : new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}) {
                long before = System.currentTimeMillis();
                adapter.startAlarm(day, lock);
                ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
                assertEquals(day + " " + time + ":0.0", when(alarm.triggerAtTime));
                // Every trigger lies after the call and less than a week plus one minute later.
                assertTrue(day + time, alarm.triggerAtTime > before && alarm.triggerAtTime < before + AlarmManager.INTERVAL_DAY * 7 + 60000);
                assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            }
        }
        // Set again after its profile changed, a day's alarm carries the new profile.
        lock = db.getTimeLockDao().queryForId(lock.timeLockId);
        // The Guest profile is expected to exist already, since setUp does not create it.
        lock.userProfile = db.getUserProfilesDao().queryForEq("profileName", "Guest").get(0);
        adapter.startAlarm("Mon", lock);
        // The alarm's intent carries the lock under the "TimeLock" extra, with the profile it had
        // when the alarm was set.
        TimeLock sent = (TimeLock) shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent()
                .getSerializableExtra("TimeLock");
        assertEquals("Guest", sent.userProfile.profileName);
    }
}
