/*
 * Runs the first-time setup screen for default app locks. It lists apps through a
 * DefaultApplistAdapter backed by a lazily obtained ORMLite DatabaseHelper. While the list loads,
 * startLoading and onLoadComplete swap the progress bar with the list and button. On create it
 * asks for the draw-over-apps permission. The button finishes setup only once usage access is
 * granted: it writes four preference flags, sets Utility.IsOpenFirstTime, opens MainActivity,
 * restarts AppLockService and closes. Without usage access it sends the user to the settings
 * screen, and onActivityResult repeats the same finish when they come back with access granted.
 */
package calculator.applock.gallery.vault.locks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.DefaultApplistAdapter;
import calculator.applock.gallery.vault.adapter.OnEventListener;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Method;
import java.util.List;

public class DefaultLockActivity extends BaseActivity implements OnEventListener {

    private static final String TAG = DefaultLockActivity.class.getSimpleName();
    /**
     * Request code for the usage-access settings screen, or the general settings screen used as
     * its fallback. onActivityResult matches it to re-check access on return.
     */
    public final static int REQUEST_CODE = 1010;
    /**
     * Request code for the overlay permission screen and the app-details fallback. The last
     * fallback to general settings uses 0 instead, so that return matches neither code.
     */
    public final static int REQUEST_CODE_OVERLAY = 10121;
    RecyclerView defaultApplistRecyclerView;
    Button defaultLockApp;
    PrefUtils prefUtils;
    ProgressBar progressBar;
    /**
     * Set to true when the user chooses PERMIT in the usage-access dialog, just before the
     * settings screen is launched.
     */
    boolean isOpenSetting;
    /**
     * Stays null until getHelper first needs it, and is reset to null in onDestroy after release.
     * This way release happens at most once for each acquisition.
     */
    private DatabaseHelper databaseHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_lock);

        prefUtils = new PrefUtils(this);

        progressBar = this.findViewById(R.id.progressBar);
        defaultApplistRecyclerView = (RecyclerView) this.findViewById(R.id.default_app_list_recycler_view);
        defaultLockApp = (Button) this.findViewById(R.id.default_lock_app);


        defaultApplistRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        defaultApplistRecyclerView.setLayoutManager(mLayoutManager);

        // The activity passes itself both as the context and as the OnEventListener it implements,
        // together with the shared helper from getHelper.
        DefaultApplistAdapter defaultAppListAdapter = new DefaultApplistAdapter(this, this, getHelper());
        defaultApplistRecyclerView.setAdapter(defaultAppListAdapter);
        // With isShowPopup false, the overlay dialog appears only if
        // MainActivity.canDrawOverlayViews reports the permission as missing.
        checkDrawOverlayPermission(this, false);

        defaultLockApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are the same finishing steps as in onActivityResult, but here the service
                // is restarted after MainActivity is started rather than before. On devices below
                // Lollipop the check always passes, so setup finishes at once.
                if (checkUsageStatsPermission(DefaultLockActivity.this)) {
                    prefUtils.put(R.string.pref_key_vibrate, true).apply();
                    prefUtils.put(R.string.pref_key_break_in_alert, true).apply();
                    prefUtils.put(R.string.pref_key_notify_new_install, true).apply();
                    prefUtils.put(R.string.pref_default_apps, true).apply();
                    Intent intent = new Intent(DefaultLockActivity.this, MainActivity.class);
                    // The static flag is set before startActivity, so it is already in place when
                    // MainActivity is created.
                    Utility.IsOpenFirstTime = true;
                    startActivity(intent);
                    AppLockService.restart(DefaultLockActivity.this);
                    finish();
                } else {
                    // Without usage access nothing is saved; the user only gets the explaining
                    // dialog.
                    getUsagePermission();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs whenever the user returns from the settings screen. If access is still missing,
        // nothing happens and this screen stays open so the button can be tried again.
        if (requestCode == REQUEST_CODE) {
            if (checkUsageStatsPermission(this)) {
                AppLockService.restart(this);
                PrefUtils prefUtils = new PrefUtils(this);
                prefUtils.put(R.string.pref_key_vibrate, true).apply();
                prefUtils.put(R.string.pref_key_break_in_alert, true).apply();
                prefUtils.put(R.string.pref_key_notify_new_install, true).apply();
                prefUtils.put(R.string.pref_default_apps, true).apply();
                prefUtils.put(R.string.pref_default_apps, true).apply();
                Intent intent = new Intent(DefaultLockActivity.this, MainActivity.class);
                Utility.IsOpenFirstTime = true;
                startActivity(intent);
                finish();
            }
        }
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MainActivity.canDrawOverlayViews(getApplicationContext())) {
                }
            }
        }
    }

    /**
     * Shows the dialog only on Lollipop and later, and only while access is missing. The dialog
     * cannot be cancelled by tapping outside it, so the user must pick one of its two buttons.
     */
    public void getUsagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!checkUsageStatsPermission(DefaultLockActivity.this)) {
                new AlertDialog.Builder(DefaultLockActivity.this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(R.string.app_permission_usage_alert)
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton("PERMIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isOpenSetting = true;
                        try {
                            // The settings screen is started first. The hint window added below
                            // then sits above it, as a TYPE_SYSTEM_OVERLAY that does not take
                            // focus.
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE);
                            try {
                                final View oView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_usage_permission, null);
                                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                                final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                                wm.addView(oView, params);
                                final Handler handler = new Handler();
                                // The hint is removed after 4000 ms. This Handler is bound to the
                                // main thread that runs the click listener.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            // removeView throws IllegalArgumentException when the
                                            // view is no longer attached to the window manager.
                                            // That case is ignored, so the delayed removal cannot
                                            // crash.
                                            wm.removeView(oView);

                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                }, 4000);
                            } catch (Exception ex) {
                                // If the hint window could not be added, the overlay dialog is
                                // forced open with isShowPopup true, even when the permission
                                // check would pass.
                                checkDrawOverlayPermission(DefaultLockActivity.this, true);
                                Log.e(TAG, "--getUsagePermission" + ex.getMessage());
                            }
                            dialog.dismiss();
                        } catch (ActivityNotFoundException e) {
                            // When no activity handles the usage-access action, general settings
                            // open under the same request code. onActivityResult therefore still
                            // re-checks access on return, and the same timed hint is shown.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE);
                            try {
                                final View oView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_usage_permission, null);
                                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                                final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                                wm.addView(oView, params);
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            wm.removeView(oView);
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                }, 4000);
                            } catch (Exception ex) {
                                checkDrawOverlayPermission(DefaultLockActivity.this, true);
                                Log.e(TAG, "--getUsagePermission" + ex.getMessage());
                            }
                        } catch (Exception e) {
                            // Any other failure to launch settings is only logged, and the user
                            // stays on this screen.
                            Log.e(TAG, "startActivity exception ACTION_USAGE_ACCESS_SETTINGS" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }).setCancelable(false).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean checkUsageStatsPermission(Context context) {
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            if (!queryUsageStats.isEmpty()) {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    public void onLoadComplete() {
        // Mirror of startLoading: hides the progress bar and shows the list and the setup button
        // once loading ends.
        progressBar.setVisibility(View.GONE);
        defaultApplistRecyclerView.setVisibility(View.VISIBLE);
        defaultLockApp.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDirtyStateChanged(boolean isDirty) {

    }

    @Override
    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        defaultApplistRecyclerView.setVisibility(View.GONE);
        defaultLockApp.setVisibility(View.GONE);
    }

    /**
     * Obtains the helper from OpenHelperManager on first use, then returns the same instance on
     * later calls.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released only if it was acquired, which keeps each releaseHelper call
        // paired with a getHelper call.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }


    /**
     * Shows the overlay permission dialog when the permission is missing or when isShowPopup
     * forces it. Cancel only dismisses the dialog.
     */
    public void checkDrawOverlayPermission(final Context context, final boolean isShowPopup) {
        /** check if we already  have permission to draw over other apps */
        if (!MainActivity.canDrawOverlayViews(context) || isShowPopup) {
            /** if not construct intent to request permission */
            new AlertDialog.Builder(DefaultLockActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.app_permission_overlay_alert)
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Tries the per-package overlay permission screen first. If no activity
                        // handles it, the app-details screen is tried, and if that launch fails
                        // too, the general settings screen opens.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getApplicationContext().getPackageName()));

                        startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                        dialog.dismiss();

                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, REQUEST_CODE_OVERLAY);

                        } catch (Exception exception) {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
                        }
                    }
                }
            }).setCancelable(false).show();
        }
    }


    @SuppressLint("NewApi")
    public boolean canDrawOverlayViews(Context con) {
        boolean canDrawOverlay = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            try {
                canDrawOverlay = Settings.canDrawOverlays(DefaultLockActivity.this);
            } catch (NoSuchMethodError e) {
                Log.i(TAG, "canDrawOverlayViews: catch " + canDrawOverlaysUsingReflection(DefaultLockActivity.this));
                canDrawOverlay = canDrawOverlaysUsingReflection(DefaultLockActivity.this);
            }
        }
        return canDrawOverlay;
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with a numeric op code, the calling uid and this
     * package name. It returns true only for MODE_ALLOWED, and any exception during lookup or
     * invocation gives false.
     */
    public boolean canDrawOverlaysUsingReflection(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});
            return AppOpsManager.MODE_ALLOWED == mode;

        } catch (Exception e) {

        }

        return false;
    }
}
