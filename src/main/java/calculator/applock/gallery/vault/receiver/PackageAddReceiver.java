/*
 * Reacts to package and system broadcasts. A fresh install, once a lock password exists, records a
 * theme package in the saved theme lists. Any other new package gets an unlocked AppInfo row and,
 * if the notify preference is on, a full-screen overlay asking whether to lock it. A removal
 * deletes that app's row, or drops the theme and falls back to the first remaining theme if it was
 * the current one. Boot, screen-on and "restartService" restart AppLockService when it was marked
 * running. The database helper is taken lazily by getHelper and released at the end of onReceive
 * and after the overlay's Add click.
 */
package calculator.applock.gallery.vault.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.locks.AppLockService;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PackageAddReceiver extends BroadcastReceiver implements View.OnKeyListener {
    public static final String TAG = PackageAddReceiver.class.getName();
    private Button mTextAdd;
    private Button mTextCancel;
    private TextView mTextAppName;
    /**
     * The overlay built by initView; show adds it to the window manager and dismiss removes it.
     */
    private View mDialogView;
    private DatabaseHelper databaseHelper = null;
    Dao<AppInfo, Integer> appInfoDao;
    private WindowManager mWindowManger;
    private WindowManager.LayoutParams mLayoutParams;
    Context context;
    /**
     * Reset from preferences in each package branch before use.
     */
    boolean empty;
    /**
     * Filled from PackageInfo during an install; if the lookup fails, they keep whatever they held
     * before.
     */
    int versionCode = 0;
    String versionName = null;
    /**
     * Package name cut from the data string and matched against installed packages by setViewText,
     * which sets mNewAddAppPackageName for the Add button's update.
     */
    private String mAddedPackageName;
    private String mNewAddAppPackageName;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The action string selects the branch; any other action reaches only the helper release.
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED: {
                // Nothing is recorded or offered until a lock password exists. An update (replacing)
                // keeps the app's row and its lock as they are.
                empty = new PrefUtils(context).isCurrentPasswordEmpty();
                if (!empty && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    String applicationName = null;
                    final PackageManager pm = context.getPackageManager();
                    final String dataString = intent.getDataString();
                    // For data "package:com.example.app" the encoded scheme-specific part is
                    // "com.example.app".
                    String packageName = intent.getData().getEncodedSchemeSpecificPart();
                    if (context != null) {
                        try {
                            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                            // On NameNotFoundException the catch leaves applicationName null, so
                            // the row created below has a null name.
                            applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                            versionCode = packageInfo.versionCode;
                            versionName = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Any package whose name contains this text is handled as a theme, never
                        // as an app row.
                        if (packageName.contains("com.calculator.theme")) {
                            try {
                                Gson gson = new Gson();
                                PrefUtils prefUtils = new PrefUtils(context);
                                Theme installedTheme = new Theme();

                                // The theme name is the last dotted segment:
                                // "com.calculator.theme.ocean" gives "ocean".
                                installedTheme.setName(packageName.substring(packageName.lastIndexOf(".") + 1));
                                String jsonServerThemes = prefUtils.getString(R.string.pref_themes_server);
                                // Both theme lists are stored in preferences as JSON arrays of
                                // Theme, read and written with Gson.
                                ArrayList<Theme> serverThemes = gson.fromJson(jsonServerThemes, new TypeToken<ArrayList<Theme>>() {
                                }.getType());
                                // indexOf matches through Theme.equals against a theme that
                                // carries only a name.
                                if (serverThemes.indexOf(installedTheme) > -1) {
                                    // On a match, the server's entry replaces the bare one and is
                                    // saved, selected, as the current theme before the list below
                                    // is touched.
                                    installedTheme = serverThemes.get(serverThemes.indexOf(installedTheme));
                                    installedTheme.setSelected(true);
                                    prefUtils.put(R.string.pref_theme, gson.toJson(installedTheme));
                                    prefUtils.apply();
                                }

                                String json = prefUtils.getString(R.string.pref_themes);
                                ArrayList<Theme> themes = gson.fromJson(json, new TypeToken<ArrayList<Theme>>() {
                                }.getType());
                                // The theme is appended whether or not the server list knew it; a
                                // matched theme is appended with its server fields.
                                themes.add(installedTheme);
                                prefUtils.put(R.string.pref_themes, gson.toJson(themes));
                                prefUtils.apply();

                            } catch (Exception e) {
                                // Any exception, such as a list that fails to parse or comes back
                                // null, skips the remaining steps; a current theme already saved
                                // above stays.
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                appInfoDao = getHelper().getAppInfoDao();

                                // The new app starts unlocked at normal priority, with its version
                                // code stored as a string.
                                AppInfo appInfo = new AppInfo(packageName, applicationName, false, String.valueOf(versionCode), versionName, AppInfo.PRIORITY_NORMAL_APPS);
                                appInfoDao.create(appInfo);

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            PrefUtils pref = new PrefUtils(context);
                            if (pref.getBoolean(R.string.pref_key_notify_new_install, false)) {
                                // data string has the form "package:<name>"
                                mAddedPackageName = dataString.substring(8, dataString.length()).trim();
                                // Order matters: initView creates the views that setViewText fills
                                // and show attaches.
                                initView();
                                setViewText();
                                show(context);
                            }
                        }
                    }
                }
                break;
            }
            case Intent.ACTION_PACKAGE_REMOVED:
                try {

                    empty = new PrefUtils(context).isCurrentPasswordEmpty();
                    // Removal during an update is skipped, so the app's row and lock survive the
                    // reinstall.
                    if (!empty && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        String packageName = intent.getData().getEncodedSchemeSpecificPart();
                        // A removed theme package (name containing "com.calculator.theme", as on
                        // install) leaves the theme list. Any other package just loses its app row.
                        if (!packageName.contains("com.calculator.theme")) {
                            appInfoDao = getHelper().getAppInfoDao();

                            DeleteBuilder<AppInfo, Integer> deleteBuilder = appInfoDao.deleteBuilder();

                            // Deletes every row with this package name.
                            deleteBuilder.where().eq("package_name", packageName);

                            PreparedDelete<AppInfo> prepare = deleteBuilder.prepare();

                            // The prepared delete runs once; a failure lands in the outer catch.
                            appInfoDao.delete(prepare);

                        } else {
                            try {
                                Gson gson = new Gson();
                                PrefUtils prefUtils = new PrefUtils(context);
                                String jsonThemes = prefUtils.getString(R.string.pref_themes);
                                ArrayList<Theme> themes = gson.fromJson(jsonThemes, new TypeToken<ArrayList<Theme>>() {
                                }.getType());
                                Theme removedTheme = new Theme();
                                removedTheme.setName(packageName.substring(packageName.lastIndexOf(".") + 1));
                                // contains and remove compare through Theme.equals with a theme
                                // holding only the name.
                                if (themes.contains(removedTheme))
                                    themes.remove(removedTheme);

                                prefUtils.put(R.string.pref_themes, gson.toJson(themes));
                                prefUtils.apply();

                                // If the removed theme was the current one, the first remaining
                                // theme becomes current and selected.
                                Theme curTheme = new Gson().fromJson(prefUtils.getString(R.string.pref_theme), Theme.class);
                                if (curTheme.equals(removedTheme)) {
                                    // With no themes left, get(0) throws; the catch prints it and
                                    // the saved current theme keeps pointing at the removed one.
                                    Theme defTheme = themes.get(0);
                                    defTheme.setSelected(true);
                                    prefUtils.put(R.string.pref_theme, gson.toJson(defTheme));
                                    prefUtils.apply();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;

            // All three actions share the restart path.
            case Intent.ACTION_BOOT_COMPLETED:
            case "restartService":
            case Intent.ACTION_SCREEN_ON:
                Log.i(TAG, "onReceive: " + "restartService");
                PrefUtils prefUtils = new PrefUtils(context);
                boolean isRunning = prefUtils.getBoolean(R.string.pref_is_service_running, false);

                // The service is started only if the preference records it as running; otherwise
                // these broadcasts do nothing.
                if (isRunning) {
                    Intent serviceIntent = new Intent(context.getApplicationContext(), AppLockService.class);
                    context.startService(serviceIntent);
                }

                break;

        }
        // The overlay's Add button takes the helper again when pressed.
        releaseHelper();
    }

    /**
     * Builds the overlay: a full-screen, translucent system-alert window centred on screen, which
     * needs the overlay permission that show checks before adding it.
     */
    private void initView() {
        mWindowManger = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_lock, null);
        mTextAdd = (Button) mDialogView.findViewById(R.id.dialog_add_lock_add);
        mTextCancel = (Button) mDialogView.findViewById(R.id.dialog_add_lock_cancel);
        mTextAppName = (TextView) mDialogView.findViewById(R.id.dialog_add_lock_appName);
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.CENTER;
        // The key listener plus focus in touch mode let the Back key reach onKey.
        mDialogView.setOnKeyListener(this);
        mDialogView.setFocusableInTouchMode(true);
        setOnClickListener();
    }

    /**
     * Scans every installed package for an exact name match and writes the question using that
     * app's label.
     */
    private void setViewText() {

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // mAddedPackageName is taken from the data string. If no package matches, the text
            // and mNewAddAppPackageName stay unset.
            if (packageInfo.packageName.equals(mAddedPackageName)) {
                // mNewAddAppPackageName is set only here, so with no match the Add button's update
                // uses a null name.
                String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                mNewAddAppPackageName = packageInfo.applicationInfo.packageName;
                String name;
                // An empty label falls back to a generic name.
                if (appName == null || appName.length() == 0) {
                    name = "Newly installed application";
                } else {
                    name = appName;
                }
                mTextAppName.setTypeface(Typeface.DEFAULT_BOLD);
                mTextAppName.setText("Do you want to lock '" + name + "' app?");

                break;
            }
        }
    }

    /**
     * Add locks the app's row, releases the helper it took, then removes the overlay; Cancel only
     * removes the overlay.
     */
    private void setOnClickListener() {
        mTextAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    UpdateBuilder<AppInfo, Integer> updateBuilder = getHelper().getAppInfoDao().updateBuilder();
                    // Updates the row created in onReceive and creates none.
                    updateBuilder.where().eq("package_name", mNewAddAppPackageName);
                    updateBuilder.updateColumnValue("islocked", true);
                    updateBuilder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                releaseHelper();
                dismiss();
            }
        });
        mTextCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Adds the overlay only when MainActivity.canDrawOverlayViews allows it; otherwise nothing is
     * shown, and addView failures are printed.
     */
    private void show(Context context) {
        try {
            if (MainActivity.canDrawOverlayViews(context))
                mWindowManger.addView(mDialogView, mLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismiss() {
        mWindowManger.removeView(mDialogView);
    }

    /**
     * Back removes the overlay; returning true consumes every key event that reaches the view.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                break;
        }
        return true;
    }

    /**
     * Acquires the helper once per release cycle; releaseHelper nulls the field so the next call
     * acquires it again.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Balances one getHelper acquisition; the null check makes a second call do nothing.
     */
    private void releaseHelper() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
