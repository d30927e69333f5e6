/*
 * Runs the app-lock main screen: each onResume walks a chain of setup checks and hands off to the
 * first unfinished setup screen, and once setup is done it uses the static flag
 * Utility.IsOpenFirstTime to alternate between launching StartActivity for password checking and
 * showing the dashboard tiles. Tile clicks set that flag before opening a feature screen, so
 * coming back skips the check, while onUserLeaveHint, onPause and onDestroy end or reset the
 * session so a later visit checks again. AppLockService is bound through mConnection and handed to
 * DrawerAdapter once connected, and ServiceStateReceiver keeps the toolbar lock icon in step with
 * start and stop broadcasts. onDestroy unbinds, unregisters, releases the ORMLite helper and
 * starts a backup.
 */
package calculator.applock.gallery.vault;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calculator.applock.gallery.vault.adapter.DrawerAdapter;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.data.UserProfileApps;
import calculator.applock.gallery.vault.gallery.GalleryActivity;
import calculator.applock.gallery.vault.inappbilling.ADRefresh;
import calculator.applock.gallery.vault.inappbilling.InAppBilling;
import calculator.applock.gallery.vault.locks.AppListActivity;
import calculator.applock.gallery.vault.locks.AppLockService;
import calculator.applock.gallery.vault.locks.BaseActivity;
import calculator.applock.gallery.vault.locks.BreakInAlertActivity;
import calculator.applock.gallery.vault.locks.ChooseThemeActivity;
import calculator.applock.gallery.vault.locks.CloudBackupActivity;
import calculator.applock.gallery.vault.locks.DefaultLockActivity;
import calculator.applock.gallery.vault.locks.FirstActivity;
import calculator.applock.gallery.vault.locks.ForgotPasswordActivity;
import calculator.applock.gallery.vault.locks.LockActivity;
import calculator.applock.gallery.vault.locks.LockService;
import calculator.applock.gallery.vault.locks.SaveEmailAddress;
import calculator.applock.gallery.vault.locks.SecurityQuestionActivity;
import calculator.applock.gallery.vault.locks.SettingsActivity;
import calculator.applock.gallery.vault.model.NavDrawerItem;
import calculator.applock.gallery.vault.receiver.AlarmReceiver;
import calculator.applock.gallery.vault.receiver.BackupIntentService;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.android.calculator2.StartActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class MainActivity extends BaseActivity implements View.OnClickListener, ADRefresh {

    /**
     * Shared by the overlay-permission screen and the usage-access screen; onActivityResult
     * restarts AppLockService for this code on API 23 and up when overlay drawing is allowed.
     */
    public static final int REQUEST_CODE = 10101;
    /**
     * Request code for the StartActivity password check started from onResume; its result decides
     * in onActivityResult whether this screen stays, resets the password or finishes.
     */
    private static final int REQUEST_CODE_PASS = 100;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set to this activity in onPostCreate and returned by getContext(); it stays null until the
     * first onPostCreate runs.
     */
    public static Context mContext;
    /**
     * Dashboard tiles, looked up in onPostCreate and all sent to onClick, which tells them apart
     * by view id.
     */
    RelativeLayout breakInAlertLayout;
    RelativeLayout settingsLayout;
    RelativeLayout appsLayout;
    RelativeLayout photoLayout;
    RelativeLayout videoLayout;
    RelativeLayout themesLayout;
    RelativeLayout scanLayout;
    RelativeLayout backupLayout;

    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private DatabaseHelper databaseHelper = null;
    /**
     * Set only through setOpenDialog(); when true, onUserLeaveHint does not finish the activity,
     * and nothing here sets it back to false.
     */
    boolean isOpenDialog = false;

    private BroadcastReceiver mReceiver;
    private IntentFilter mFilter;

    ArrayList<NavDrawerItem> mNavItems = new ArrayList<>();
    private TextView txtEmail;
    /**
     * Bind progress: NOT_BOUND becomes BINDING when initializeControls calls bindService, then
     * BOUND in onServiceConnected; onDestroy unbinds only when the state is not NOT_BOUND.
     */
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;
    Menu menu;

    PrefUtils prefUtils;
    Dao<AppInfo, Integer> appInfoDao;
    NativeExpressAdView mAdView;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the window after pref_installed_time during which onResume
     * keeps pref_is_ad_feature_apply set.
     */
    long THIRTY_MIN = 30 * 60 * 1000;
    DrawerAdapter drawerAdapter;
    InAppBilling inAppBilling;
    InterstitialAd mInterstitialAd;

    /**
     * Null until onServiceConnected; DrawerAdapter is built with whatever value this has at that
     * moment and gets the real instance later through setState.
     */
    private AppLockService mAppLockService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            try {
                // The cast assumes the service returns its LocalBinder; if it throws, the error is
                // only logged, so mServiceState stays BINDING and the adapter is not updated.
                AppLockService.LocalBinder localBinder = (AppLockService.LocalBinder) binder;
                mAppLockService = localBinder.getInstance();
                mServiceState = LockService.ServiceState.BOUND;
                // The null check covers a connection that arrives before initializeControls has
                // built the adapter.
                if (drawerAdapter != null)
                    drawerAdapter.setState(mServiceState, mAppLockService);
            } catch (Exception ex) {
                Log.e(TAG, "mconnection failed" + ex.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the state flag is reset here; the adapter keeps the old service reference it
            // was given.
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    };
    /**
     * Filled in refreshAds with the upper-cased MD5 of the device's ANDROID_ID.
     */
    String deviceId;
    /**
     * countRating shows the rating dialog when the stored open counter equals this value, then
     * starts counting again from zero.
     */
    int MAX_OPEN_COUNT = 30;

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Everything below is inside the try, so a failure here is only logged and leaves the
            // receiver unregistered and the controls uninitialized.
            setContentView(R.layout.activity_main);

            // The receiver listens for the service's started and stopped broadcasts for the whole
            // life of the activity and is unregistered in onDestroy.
            mReceiver = new ServiceStateReceiver();
            mFilter = new IntentFilter();
            mFilter.addCategory("category_state_events");
            mFilter.addAction("broadcast_service_started");
            mFilter.addAction("broadcast_service_stopped");
            registerReceiver(mReceiver, mFilter);
            initializeControls();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: " + e.getMessage());
        }
    }

    /**
     * Order matters here: prefUtils is needed by the email and registration checks, addItems and
     * inAppBilling must exist before DrawerAdapter is built, and mAdView must be found before
     * refreshAds uses it.
     */
    private void initializeControls() {
        prefUtils = new PrefUtils(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        txtEmail = (TextView) findViewById(R.id.txtEmail);

        // Flag 0 leaves out BIND_AUTO_CREATE, so binding does not create the service; mConnection
        // is only called once AppLockService is started some other way.
        if (mServiceState == LockService.ServiceState.NOT_BOUND) {
            Intent i = new Intent(this, AppLockService.class);
            mServiceState = LockService.ServiceState.BINDING;
            bindService(i, mConnection, 0);
        }

        // The drawer header shows the stored security email only when one exists; otherwise the
        // layout's own text stays.
        if (prefUtils.getString(R.string.pref_key_security_email) != null) {
            txtEmail.setText(prefUtils.getString(R.string.pref_key_security_email));
        }
        mDrawerList = (RecyclerView) findViewById(R.id.left_drawer);
        mDrawerList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(layoutManager);

        mToolbar = (Toolbar) findViewById(R.id.custom_toolbar);
        setSupportActionBar(mToolbar);

        // Links the drawer to the toolbar's home button; syncState below sets the toggle icon to
        // the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        addItems();
        // Passing this as the ADRefresh callback lets the billing helper call refreshAds when the
        // purchase state changes.
        inAppBilling = new InAppBilling(this, getResources().getString(R.string.base64_key), this);
        drawerAdapter = new DrawerAdapter(mNavItems, this, mAppLockService, mServiceState, inAppBilling);
        mDrawerList.setAdapter(drawerAdapter);

        getSupportActionBar().setTitle("");
        mAdView = (NativeExpressAdView) findViewById(R.id.adView);
        refreshAds();
        mDrawerToggle.syncState();

        // The email is sent again when the device was never registered or the stored device id
        // differs from the current ANDROID_ID, and only while a network is available; when not
        // registered, the device-id comparison is skipped by short-circuit.
        if ((!prefUtils.getBoolean(R.string.pref_is_registered, false) || !prefUtils.getString(R.string.pref_device_id).equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))) && Utility.isNetworkAvailable(this)) {

            SaveEmailAddress saveEmailAddress = new SaveEmailAddress(this, prefUtils
                    .getString(R.string.pref_key_security_email));
            saveEmailAddress.execute();
        }
    }


    /**
     * Tiles are bound here, after onCreate has set the layout, and the FAQ dialog appears on each
     * creation until the user picks its "do not show" button.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        appsLayout = (RelativeLayout) findViewById(R.id.appsLayout);
        photoLayout = (RelativeLayout) findViewById(R.id.photoLayout);
        breakInAlertLayout = (RelativeLayout) findViewById(R.id.breakInAlertLayout);
        themesLayout = (RelativeLayout) findViewById(R.id.themesLayout);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        settingsLayout = (RelativeLayout) findViewById(R.id.settingsLayout);
        scanLayout = (RelativeLayout) findViewById(R.id.scanLayout);
        backupLayout = (RelativeLayout) findViewById(R.id.backupLayout);

        appsLayout.setOnClickListener(this);
        photoLayout.setOnClickListener(this);
        breakInAlertLayout.setOnClickListener(this);
        themesLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        backupLayout.setOnClickListener(this);

        mContext = this;
        if (!prefUtils.getBoolean(R.string.info_pref, false)) {
            showInfoDialog();
        }
    }

    /**
     * Below Lollipop it returns true; above API 23 it asks Settings.canDrawOverlays; on Lollipop
     * through API 23 itself, or when that method is missing, it falls back to the AppOpsManager
     * check by reflection.
     */
    public static boolean canDrawOverlayViews(Context con) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    return Settings.canDrawOverlays(con);
                } else return canDrawOverlaysUsingReflection(con);
            } catch (NoSuchMethodError e) {
                return canDrawOverlaysUsingReflection(con);
            }
        }
    }

    /**
     * Calls the hidden AppOpsManager.checkOp through reflection for this app's package and uid;
     * outside an IPC call Binder.getCallingUid returns this process's own uid.
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {


        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});

            // Only MODE_ALLOWED counts as granted; any other mode, and any reflection or cast
            // failure caught below, gives false.
            return mode == AppOpsManager.MODE_ALLOWED;

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Shows the overlay prompt when drawing over other apps is not allowed, or every time when
     * isShowPopup is true, which getUsagePermission uses after its own overlay hint fails to
     * appear.
     */
    public void checkDrawOverlayPermission(final Context context, boolean isShowPopup) {

        // check if we already have permission to draw over other apps
        if (!canDrawOverlayViews(context) || isShowPopup) {
            new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.app_permission_overlay_alert)
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                                // Opens the system overlay-permission page for this package;
                                // onActivityResult then restarts the service if the permission is
                                // now granted.
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(i, REQUEST_CODE);
                            } catch (ActivityNotFoundException e) {
                                try {
                                    // Fallback when no overlay-permission screen exists: this
                                    // app's details page, and if that also fails, the general
                                    // settings screen with request code 0, which onActivityResult
                                    // ignores.
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intent, REQUEST_CODE);
                                } catch (Exception ex) {
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                }
                            }
                        }
                    }).setCancelable(false).show();

        }
    }

    /**
     * Runs before onResume, so whatever is decided here about finishing or staying takes effect
     * before the onResume checks run again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Also fires after the usage-access screen returns, because both screens share
        // REQUEST_CODE.
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canDrawOverlayViews(getApplicationContext())) {
                AppLockService.restart(MainActivity.this);
            }
        }
        // For RESULT_OK, data is read without a null check, so the password screen is expected to
        // always return an intent.
        if (requestCode == REQUEST_CODE_PASS && resultCode == RESULT_OK) {
            boolean isReset = data.getBooleanExtra("IS_RESET", false);
            // A reset request sends the user to ForgotPasswordActivity in reset mode and closes
            // this screen.
            if (isReset) {
                Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("ACTION", ForgotPasswordActivity.ACTION_RESET_PASSWORD);
                startActivity(intent);
                finish();
            } else {
                boolean isPasswordMatched = data.getBooleanExtra(FirstActivity.PASSWORD_MATCH, false);
                // A failed password check clears IsOpenFirstTime and finishes, so the next launch
                // asks for the password again; a match does nothing here and onResume then shows
                // the dashboard.
                if (!isPasswordMatched) {
                    Utility.IsOpenFirstTime = false;
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on each resume so values written by other screens since the last visit are
        // read fresh.
        prefUtils = new PrefUtils(this);
        boolean isEmpty = prefUtils.isCurrentPasswordEmpty();

        // Ends the ad feature 30 minutes after pref_installed_time: installed at 10:00 and resumed
        // at 10:31 gives a diff of 1,860,000 ms, above 1,800,000, so the flag is cleared; a stored
        // time of 0 clears it at once.
        if ((prefUtils.getBoolean(R.string.pref_is_ad_feature_apply, false))) {
            long enabletime = prefUtils.getLong(R.string.pref_installed_time, 0);
            if (enabletime > 0) {
                long diff = System.currentTimeMillis() - enabletime;
                if (diff > THIRTY_MIN) {
                    prefUtils.put(R.string.pref_is_ad_feature_apply, false).apply();
                }
                Log.i(TAG, "onResume: " + diff + "--" + prefUtils.getBoolean(R.string.pref_is_ad_feature_apply, false));
            } else {
                prefUtils.put(R.string.pref_is_ad_feature_apply, false).apply();
            }

        } else {
            // When the ad feature is off, the purchase state is checked through InAppBilling only
            // once, guarded by pref_is_inappcheck.
            if (!prefUtils.getBoolean(R.string.pref_is_inappcheck, false)) {
                InAppBilling inAppBilling = new InAppBilling(this, getString(R.string.base64_key), this);
                inAppBilling.premium(false);
                prefUtils.put(R.string.pref_is_inappcheck, true).apply();
            }
        }

        // Setup chain: the first missing step wins and this screen finishes; the order is app
        // password, current password, security email, security answer, then the default-apps
        // choice.
        if (TextUtils.isEmpty(prefUtils.getString(R.string.pref_applock_password))) {
            Intent intent = new Intent(MainActivity.this, FirstActivity.class);
            intent.putExtra("ACTION", Utility.ACTION_CREATE);
            startActivity(intent);
            finish();
        } else if (isEmpty) {
            Intent intent = new Intent(MainActivity.this, LockActivity.class);
            intent.putExtra("ACTION", Utility.ACTION_CREATE);
            startActivity(intent);
            finish();

        } else if (TextUtils.isEmpty(prefUtils.getString(R.string.pref_key_security_email))) {
            Intent intent = new Intent(MainActivity.this, LockActivity.class);
            intent.putExtra("ACTION", "ACTION_SET_EMAIL");
            startActivity(intent);
            finish();
        } else if (TextUtils.isEmpty(prefUtils.getString(R.string.pref_security_answer))) {
            Intent intent = new Intent(MainActivity.this, SecurityQuestionActivity.class);
            startActivity(intent);
            finish();
        } else if (!prefUtils.getBoolean(R.string.pref_default_apps, false)) {

            Intent intent = new Intent(MainActivity.this, DefaultLockActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Setup is complete from here on.
            if (getIntent().getExtras() != null) {
                Log.i(TAG, "onResume: PROFILE_ID" + getIntent().getExtras().getInt("PROFILE_ID", 0));
            }
            // IsOpenFirstTime true means the password was just checked or the user is returning
            // from one of this app's own screens, so the dashboard is shown and the flag is
            // cleared; false means a fresh visit, so the password screen is started.
            if (Utility.IsOpenFirstTime) {
                if (getIntent() != null) {
                    // A notification or shortcut can ask for the lock service to be stopped; the
                    // running flag is saved as false so onCreateOptionsMenu will not start it
                    // again on its own.
                    if (getIntent().getBooleanExtra(AppLockService.STOP_SERVICE, false)) {
                        AppLockService.stop(this);
                        prefUtils.put(R.string.pref_is_service_running, false).apply();
                    }
                    if (getIntent().getExtras() != null) {
                        Log.i(TAG, "onResume: PROFILE_ID" + getIntent().getExtras().getInt("PROFILE_ID", 0));
                        // getInt without a default returns 0 when the key is missing, so only a
                        // positive PROFILE_ID switches profiles.
                        int profileId = getIntent().getExtras().getInt("PROFILE_ID");

                        if (profileId > 0) {

                            try {
                                // The first update has no where clause, so every profile is
                                // deactivated before the chosen one is marked active; this leaves
                                // exactly one active profile when the id exists.
                                getHelper().getUserProfilesDao().updateBuilder().updateColumnValue("isActivated", false).update();
                                UpdateBuilder<UserProfile, Integer> updateBuilder = getHelper().getUserProfilesDao().updateBuilder();
                                updateBuilder.where().eq("profile_id", profileId);
                                updateBuilder.updateColumnValue("isActivated", true);
                                updateBuilder.update();
                            } catch (SQLException e) {
                                e.printStackTrace();

                            }

                            try {
                                // Switching profile: unlock every app, then lock each package
                                // listed for the profile, restart the service and close;
                                // unlockAllApps works on the databaseHelper field, which getHelper
                                // has already filled by this point.
                                List<UserProfileApps> userProfileApps = getHelper().getUserProfileAppsDao().queryBuilder().where().eq("userProfile_id", profileId).query();
                                Log.i(TAG, "onClick: get updated userProfileApps->" + userProfileApps.toString());
                                unlockAllApps();
                                for (UserProfileApps userProfileApp : userProfileApps) {
                                    Log.i(TAG, "onResume: Change locks");
                                    UpdateBuilder<AppInfo, Integer> updateBuilder = getHelper().getAppInfoDao().updateBuilder();
                                    updateBuilder.where().eq("package_name", userProfileApp.getPackageName());
                                    updateBuilder.updateColumnValue("islocked", true);
                                    updateBuilder.update();
                                }

                                startService(new Intent(getApplicationContext(), AppLockService.class));
                                finish();

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

                // First-visit work runs in this order: usage-access prompt, runtime permission
                // request, rating counter, then the locked-app count.
                if (!checkUsageStatsPermission(this)) {
                    getUsagePermission();
                }
                requestMissingPermissions(this);
                try {
                    countRating();

                    appInfoDao = getHelper().getAppInfoDao();

                    QueryBuilder<AppInfo, Integer> qb = appInfoDao.queryBuilder();
                    // setCountOf(true) makes the prepared query a COUNT, so countOf returns the
                    // number of rows with islocked true and no rows are loaded.
                    qb.setCountOf(true);
                    Where<AppInfo, Integer> where = qb.where();
                    qb.setWhere(where.eq("islocked", true));

                    Long count = appInfoDao.countOf(qb.prepare());

                    // With no app locked, a daily reminder notification is scheduled.
                    if (count == 0) {
                        scheduleNotification(getNotification());
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Cleared so that leaving by the home button finishes this screen and the next
                // visit asks for the password again.
                Utility.IsOpenFirstTime = false;
            } else {

                // Before the password check, ask for overlay drawing if it is missing; the dialog
                // shows on top of this screen while StartActivity starts.
                if (!canDrawOverlayViews(this)) {

                    checkDrawOverlayPermission(this, false);
                }
                // StartActivity gets the stored password to compare against; its result comes back
                // under REQUEST_CODE_PASS.
                Intent i = new Intent(this, StartActivity.class);
                i.putExtra("PASSWORD", prefUtils.getString(R.string.pref_applock_password));
                i.putExtra("FIRST_VERIFY", false);

                startActivityForResult(i, REQUEST_CODE_PASS);

                // Set before the result returns, so the onResume after the check takes the
                // dashboard branch instead of starting another check.
                Utility.IsOpenFirstTime = true;
            }
            // Reached only when setup is complete, for both the check and the dashboard branch.
            refreshAds();
        }
    }


    @Override
    public void onClick(View view) {
        // Marks the next onResume as a return from this app's own screen, so no password check is
        // started, and keeps onUserLeaveHint from finishing the activity.
        Utility.IsOpenFirstTime = true;
        switch (view.getId()) {
            case R.id.appsLayout: {
                Intent intent = new Intent(MainActivity.this, AppListActivity.class);
                // FLAG_ACTIVITY_NO_USER_ACTION stops onUserLeaveHint from being called on this
                // activity when the new screen opens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            break;
            case R.id.photoLayout: {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Photos and videos share GalleryActivity; this extra picks the media type, false
                // for photos and true for videos.
                intent.putExtra("isMediaTypeVideo", false);
                startActivity(intent);
            }
            break;

            case R.id.breakInAlertLayout: {
                Intent intent = new Intent(MainActivity.this, BreakInAlertActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            break;
            case R.id.themesLayout: {
                Intent intent = new Intent(MainActivity.this, ChooseThemeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            break;
            case R.id.videoLayout: {
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("isMediaTypeVideo", true);
                startActivity(intent);
            }
            break;
            case R.id.settingsLayout: {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            break;
            case R.id.backupLayout: {
                Intent intent = new Intent(MainActivity.this, CloudBackupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            break;
            case R.id.scanLayout: {
                // The face-down settings are passed to the scanner activity under plain string
                // keys, since that activity is in another package and reads them from the intent.
                final String PREF_IS_FACE_DOWN_ENABLE = "pref_is_face_down_enable";
                final String PREF_FACE_DOWN_TYPE = "pref_face_down_type";
                final String PREF_FACE_DOWN_STRING = "pref_face_down_string";
                Intent intent = new Intent(this, com.lantanix.antivirus.MainActivity.class);
                intent.putExtra(PREF_IS_FACE_DOWN_ENABLE, prefUtils.getBoolean(R.string.pref_is_face_down_enable, false));
                intent.putExtra(PREF_FACE_DOWN_TYPE, prefUtils.getInteger(R.string.pref_face_down_type, -1));
                intent.putExtra(PREF_FACE_DOWN_STRING, prefUtils.getString(R.string.pref_face_down_string));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * Schedules a repeating daily broadcast to AlarmReceiver at 15:00, carrying the notification
     * and id 1; resuming at 09:00 fires today at 15:00, resuming at 16:20 fires tomorrow at 15:00.
     */
    private void scheduleNotification(Notification notification) {
        Intent notificationIntent = new Intent(this, AlarmReceiver.class);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, notification);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 15);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // 15:00 already past today: the first reminder is tomorrow's.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Tapping the notification opens MainActivity on top of its declared parent stack, so Back
     * from there follows the manifest's parent chain.
     */
    private Notification getNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("No app is locked.Do you want to lock app?");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Opens the ORMLite helper lazily on first use; onDestroy releases it and sets the field back
     * to null.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {

            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Leaving by the home or recent-apps button finishes this screen unless a password check or
     * internal screen is in progress, an ad is open, or a dialog was flagged; IsOpenAd is then
     * cleared so it covers only one leave.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!Utility.IsOpenFirstTime && !Utility.IsOpenAd && !isOpenDialog) {
            finish();
        }
        Utility.IsOpenAd = false;
    }

    @Override
    protected void onPause() {
        // Finishing when the screen is off means the next visit starts fresh and asks for the
        // password again.
        if (!Utility.isScreenOn(this))
            finish();
        super.onPause();
    }

    /**
     * Back closes an open drawer first; otherwise a loaded interstitial is shown, whose onAdClosed
     * listener then finishes the activity, and with no ad ready the activity finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

            mInterstitialAd.show();
        } else {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {

        // Cleared so that a new instance of this screen always starts with a password check.
        Utility.IsOpenFirstTime = false;

        BackupIntentService.startActionBackup(this);
        try {
            // Wrapped because unregistering throws when onCreate failed before registerReceiver
            // ran.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (inAppBilling != null) {
            inAppBilling.destroy();
        }
        // Unbinds only after bindService was called, which is what any state other than NOT_BOUND
        // means here.
        if (mServiceState != LockService.ServiceState.NOT_BOUND) {
            unbindService(mConnection);
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
        super.onDestroy();
        // The helper is released after super.onDestroy, and only when getHelper opened one.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

    }

    /**
     * Six drawer entries; their order here is the order DrawerAdapter receives them in.
     */
    private void addItems() {
        mNavItems.add(new NavDrawerItem(getString(R.string.remove_ads), R.mipmap.ic_remove_ads));
        mNavItems.add(new NavDrawerItem(getString(R.string.rate), R.mipmap.ic_rate));
        mNavItems.add(new NavDrawerItem(getString(R.string.share), R.mipmap.ic_share));
        mNavItems.add(new NavDrawerItem(getString(R.string.title_more_apps), R.mipmap.ic_more_app));
        mNavItems.add(new NavDrawerItem(getString(R.string.contact_us), R.mipmap.ic_contact_us));
        mNavItems.add(new NavDrawerItem(getString(R.string.version_info), R.mipmap.ic_version_info));

    }

    public void setOpenDialog() {
        isOpenDialog = true;
    }

    /**
     * Called from initializeControls, from onResume and by InAppBilling through ADRefresh; when
     * isAppPurchased reports true, the banner is hidden and no interstitial is loaded.
     */
    @Override
    public void refreshAds() {

        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Recomputed on each call from ANDROID_ID.
        deviceId = Utility.md5(android_id).toUpperCase();

        if (isAppPurchased()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
            loadInterstitial();
        }
    }

    /**
     * Prompts for usage access on Lollipop and later when checkUsageStatsPermission finds none;
     * CANCEL sits on the positive button and PERMIT on the negative one.
     */
    public void getUsagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!checkUsageStatsPermission(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher)
                        .setMessage(R.string.app_permission_usage_alert)
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("PERMIT", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Opens the usage-access settings list, then lays a hint view
                                    // over it for 4000 ms with a system overlay window before
                                    // removing it.
                                    Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    startActivityForResult(i, REQUEST_CODE);

                                    try {
                                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        @SuppressLint("InflateParams") View oView = inflater.inflate(R.layout.app_usage_permission, null);

                                        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                PixelFormat.TRANSLUCENT);

                                        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                        wm.addView(oView, mParams);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                wm.removeView(oView);
                                            }
                                        }, 4000);
                                    } catch (Exception ex) {
                                        // When the hint cannot be added, usually because overlay
                                        // drawing is not allowed, the overlay prompt is forced
                                        // open with isShowPopup true.
                                        checkDrawOverlayPermission(getApplicationContext(), true);
                                        Log.e(TAG, "--getUsagePermission" + ex.getMessage());

                                    }


                                    dialog.dismiss();
                                } catch (ActivityNotFoundException e) {
                                    // Without a usage-access screen, the general settings screen
                                    // opens instead with the same 4-second hint.
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE);

                                    try {
                                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        @SuppressLint("InflateParams") View oView = inflater.inflate(R.layout.app_usage_permission, null);

                                        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                                PixelFormat.TRANSLUCENT);

                                        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                        wm.addView(oView, mParams);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                wm.removeView(oView);
                                            }
                                        }, 4000);
                                    } catch (Exception ex) {
                                        checkDrawOverlayPermission(getApplicationContext(), true);
                                        Log.e(TAG, "--getUsagePermission" + ex.getMessage());

                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "startActivity exception ACTION_USAGE_ACCESS_SETTINGS" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }).setCancelable(false);

                builder.show();
            }

        }
    }

    /**
     * Treats the permission as granted when a daily usage query from time 0 to now returns any
     * entry; an empty list is taken as no access, and below Lollipop it is always granted.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean checkUsageStatsPermission(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            if (!stats.isEmpty()) {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On API 23 and up, collects each of the five permissions not yet granted and asks for them in
     * one request with code 1; below API 23 the list stays empty and nothing is requested.
     */
    public void requestMissingPermissions(Context context) {
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission
                .GET_ACCOUNTS, Manifest.permission.RECEIVE_BOOT_COMPLETED};
        List<String> REMAIN_PERMISSIONS = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && PERMISSIONS != null) {
            for (String permission : PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    REMAIN_PERMISSIONS.add(permission);
                }
            }
        }

        // The result is not read back: onRequestPermissionsResult only calls super.
        if (REMAIN_PERMISSIONS.size() > 0) {
            String[] remainArray = new String[REMAIN_PERMISSIONS.size()];
            remainArray = REMAIN_PERMISSIONS.toArray(remainArray);
            ActivityCompat.requestPermissions(this, remainArray, PERMISSION_ALL);
        }
    }


    /**
     * Keeps the menu for ServiceStateReceiver and sets the lock icon from
     * AppLockService.isRunning; if the service is stopped but the saved flag says it should run,
     * it is started without asking, otherwise the user is asked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lock_main, menu);
        this.menu = menu;
        if (this != null) {
            try {
                if (AppLockService.isRunning) {
                    menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_white));
                } else {
                    menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_open_white));
                    if (prefUtils.getBoolean(R.string.pref_is_service_running, false)) {
                        startService(new Intent(getApplicationContext(), AppLockService.class));
                    } else {
                        new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher)
                                .setMessage("Applock Calculator is not running. Would you like to start it?")
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saving the flag first lets later menu builds restart the
                                        // service on their own if it stops.
                                        prefUtils.put(R.string.pref_is_service_running, true).apply();
                                        startService(new Intent(getApplicationContext(), AppLockService.class));
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posted so it runs after the menu has been laid out, when findViewById can find the
        // action_lock view to use as the showcase target.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.action_lock);
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(MainActivity.this, "sequence_01");

                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(500); // half second between each showcase view
                sequence.setConfig(config);
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(MainActivity.this).setTarget(view).
                        setContentText("It shows you whether Applock is running or not. Or you can also start or stop Applock by tapping this.").setDismissOnTouch(true)
                        .setMaskColour(getResources().getColor(R.color.color_light_black))
                        .build());
                try {
                    // The second showcase target is taken by toolbar child index; if that fails,
                    // the step is skipped and the first step still starts.
                    view = mToolbar.getChildAt(1);
                    sequence.addSequenceItem(new MaterialShowcaseView.Builder(MainActivity.this).setTarget(view).
                            setContentText("You can explore other options from side panel.").setDismissOnTouch(true)
                            .setMaskColour(getResources().getColor(R.color.color_light_black))
                            .build());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                sequence.start();
            }
        });
        return true;
    }

    /**
     * Tapping the lock icon either asks before stopping a running service or starts a stopped one,
     * saving the matching running flag each time; the icon itself changes when the service's
     * broadcast reaches ServiceStateReceiver.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_lock:
                if (AppLockService.isRunning) {
                    new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher)
                            .setMessage("Do you really want to stop applock service?")
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling the stop keeps the saved flag at true, so the
                                    // service counts as one that should keep running.
                                    prefUtils.put(R.string.pref_is_service_running, true).apply();
                                    dialog.dismiss();

                                }
                            })
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    prefUtils.put(R.string.pref_is_service_running, false).apply();
                                    AppLockService.stop(MainActivity.this);

                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();

                } else {
                    prefUtils.put(R.string.pref_is_service_running, true).apply();
                    startService(new Intent(getApplicationContext(), AppLockService.class));
                }
                break;
            case R.id.action_info:
                showInfoDialog();
                break;
        }


        // Returns true for every item, including ones not handled above.
        return true;
    }

    /**
     * "Do not show" saves info_pref, which onPostCreate checks before showing this dialog again;
     * OK only closes it.
     */
    public void showInfoDialog() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.faq)
                    .setMessage(R.string.info_main_description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.do_not_show, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            prefUtils.put(R.string.info_pref, true).apply();
                            dialogInterface.dismiss();
                        }
                    });
            alertDialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears islocked for every app row, one update per package name; any exception is printed and
     * stops the loop, leaving the later rows unchanged.
     */
    private void unlockAllApps() {
        try {
            // Uses the field directly, not getHelper(), so the helper must already be open when
            // this runs.
            Dao<AppInfo, Integer> appInfoDao = databaseHelper.getAppInfoDao();
            List<AppInfo> mInitialItems = appInfoDao.queryForAll();
            for (AppInfo appInfo : mInitialItems) {
                UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                updateBuilder.where().eq("package_name", appInfo.getPackageName());
                updateBuilder.updateColumnValue("islocked", false);
                updateBuilder.update();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store app's page for this package; without a market handler it opens the store's
     * web page instead.
     */
    private void openMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play" +
                    ".google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Starts from 1 when nothing is stored and shows the dialog when the stored value is 30: the
     * counter reads 1, 2 … 30 over the first 30 first visits, shows the dialog on the thirtieth,
     * stores 0 and then takes 31 visits to reach 30 again.
     */
    private void countRating() {
        int count = prefUtils.getInteger(R.string.pref_counter_app, 1);
        if (count == MAX_OPEN_COUNT) {
            View view = LayoutInflater.from(this).inflate(R.layout.rating_stars, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setTitle(R.string.rating_app);
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            float old_rating = ratingBar.getRating();


            // Animates the stars from their current rating up to 5 over 2000 ms as a visual hint.
            ObjectAnimator animation = ObjectAnimator.ofFloat(ratingBar, "rating", old_rating, 5);
            animation.setDuration(2000);
            animation.start();
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openMarket();
                }
            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            alertDialogBuilder.show();

        }

        if (count >= MAX_OPEN_COUNT) {
            count = 0;
        } else {
            count++;
        }
        prefUtils.put(R.string.pref_counter_app, count).apply();

    }

    /**
     * Builds a new interstitial for the exit ad when no purchase is saved; onBackPressed shows it
     * once loaded and onAdClosed finishes the activity.
     */
    private void loadInterstitial() {
        try {
            PrefUtils p = new PrefUtils(this);
            if (!p.getBoolean(R.string.pref_is_purchased, false)) {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_on_exit));
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.i(TAG, "onAdLoaded: ");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.i(TAG, "onAdFailedToLoad: " + errorCode);

                        // Each failed load retries at once while a connection is reported, with no
                        // count or delay limit here.
                        if (Utility.isInternetConnected(MainActivity.this) != 0) {
                            loadInterstitial();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                mInterstitialAd.loadAd(adRequest);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadInterstitial: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Updates the lock icon from service broadcasts: the started action shows the locked icon and
     * any other action the open one; broadcasts that arrive before the menu exists are ignored.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (menu != null) {
                if (intent.getAction().equals("broadcast_service_started")) {
                    menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_white));

                } else {
                    menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_open_white));
                }
            }
        }

    }
}
