/*
 * Builds and shows a list of apps the user can lock, backed by an ORMLite table of AppInfo rows.
 * The constructor starts LoaderClass at once. Its background step restores a backup database once,
 * creates the profile tables and default profiles, and then calls loadAppsIntoList. That method
 * removes uninstalled apps, stores the fixed package lists as locked and records launcher apps as
 * unlocked. Only the entries gathered in mLoadedItems reach mItems, on the main thread in
 * onPostExecute, after which the RecyclerView is refreshed. Ticking or unticking a row writes that
 * package's islocked column straight to the database.
 */
package calculator.applock.gallery.vault.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.TimeLock;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.data.UserProfileApps;
import calculator.applock.gallery.vault.utils.PrefUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultApplistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These package lists are matched exactly against installed package names in
     * addImportantAndSystemApps, and each match becomes a locked row. The list sets the priority:
     * installer and important give important priority, system gives system priority, and normalApp
     * gives normal priority. Installer packages get a fixed string-resource label instead of their
     * own label.
     */
    final List<String> installer = Arrays.asList("com.android.packageinstaller", "com.google.android.packageinstaller");
    final List<String> important = Arrays.asList("com.android.vending", "com.android.ic_setting", "com.android.settings");
    final List<String> system = Arrays.asList("com.android.dialer");
    final List<String> normalApp = Arrays.asList("com.facebook.orca", "com.facebook.katana", "com.facebook.android", "com.google.android.gm", "com.whatsapp", "com.google.android.youtube", "com.instagram.android", "com.snapchat.android", "com.facebook.lite", "com.google.android.apps.plus", "com.android.chrome", "com.twitter.android");
    /**
     * Reassigned and used on the worker thread by loadAppsIntoList and addImportantAndSystemApps
     * to create and delete rows.
     */
    Dao<AppInfo, Integer> appInfoDao;
    Dao<UserProfile, Integer> userProfileDao;
    Dao<UserProfileApps, Integer> userProfileAppsDao;
    ConnectionSource connectionSource;
    private Context mContext;
    private PackageManager packageManager;
    private LayoutInflater mInflater;
    private OnEventListener mListener;
    /**
     * Supplied by the caller; every DAO and the connection source used here come from it.
     */
    private DatabaseHelper databaseHelper = null;
    // The items to display in your RecyclerView
    private ArrayList<AppInfo> mItems = new ArrayList<>();
    // Filled by the loader off the main thread; onPostExecute adds them to mItems.
    private ArrayList<AppInfo> mLoadedItems = new ArrayList<>();
    /**
     * Snapshot of the app table used while loading to decide whether a package needs an insert or
     * an update. Each queryForAll replaces it, and it grows as rows are created.
     */
    private ArrayList<AppInfo> mInitialItems = new ArrayList<>();

    /**
     * Starting the loader here means the adapter must be built on the main thread, as
     * AsyncTask.execute requires, and the listener must be ready, since onPreExecute calls
     * startLoading right away.
     */
    public DefaultApplistAdapter(Context context, OnEventListener listener, DatabaseHelper databaseHelpers) {
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.packageManager = context.getPackageManager();
        mListener = listener;
        this.databaseHelper = databaseHelpers;
        new LoaderClass().execute();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View itemView = mInflater.inflate(R.layout.default_applist_item, parent,
                false);
        // Return a new holder instance
        return new DefaultAppListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Get the data model based on position
        final AppInfo appInfo = mItems.get(position);
        // The cast holds because onCreateViewHolder only creates DefaultAppListViewHolder.
        final DefaultAppListViewHolder appViewHolder = (DefaultAppListViewHolder) holder;
        appViewHolder.lockAppCheckbox.setText(appInfo.getAppName());
        if (mItems.get(position).isLocked) {
            appViewHolder.lockAppCheckbox.setChecked(true);
        } else {
            appViewHolder.lockAppCheckbox.setChecked(false);
        }
        Drawable bg = null;
        ApplicationInfo app = null;
        // The icon is looked up by package name on every bind. If the package is gone,
        // NameNotFoundException is logged, app stays null and the icon view is hidden.
        try {
            app = packageManager.getApplicationInfo(appInfo.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        bg = app != null ? app.loadIcon(packageManager) : null;
        Drawable drawable = app != null ? app.loadIcon(packageManager) : null;
        // The drawable is set as the view's background, not its image source.
        if (drawable == null) {
            appViewHolder.app_icon.setVisibility(View.GONE);
        } else {
            setBackgroundCompat(appViewHolder.app_icon, drawable);
        }

        appViewHolder.lockAppCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Only user taps get past this check. On a recycled holder, the listener from its
                // previous row is still attached when setChecked runs during binding, and without
                // this check it would write that old row's state to the database.
                if (!buttonView.isPressed())
                    return;
                // Both the in-memory item and the database are updated, so the row shows the right
                // state when rebound. The update matches on package_name, so every row with that
                // package changes. A failed update is only logged, and the in-memory flag stays
                // changed.
                if (isChecked) {
                    try {
                        mItems.get(position).isLocked = true;

                        UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                        updateBuilder.where().eq("package_name", mItems.get(position).getPackageName());
                        updateBuilder.updateColumnValue("islocked", true);
                        updateBuilder.update();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    mItems.get(position).isLocked = false;
                    try {
                        UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                        updateBuilder.where().eq("package_name", mItems.get(position).getPackageName());
                        updateBuilder.updateColumnValue("islocked", false);
                        updateBuilder.update();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    @SuppressLint("NewApi")
    private void setBackgroundCompat(View view, Drawable drawable) {
        // Below API 16 only setBackgroundDrawable exists; the NewApi suppression covers the
        // setBackground branch that runs on 16 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            view.setBackgroundDrawable(drawable);
        else
            view.setBackground(drawable);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Load user's app list and locked app list.
     */
    public void loadAppsIntoList() {
        // Runs on the loader's worker thread. Stale rows are deleted and the table is read again
        // before the fixed lists are stored, so the contains checks see only installed apps. Any
        // exception that escapes the inner catches ends the load quietly and keeps whatever was
        // already written.
        try {
            appInfoDao = databaseHelper.getAppInfoDao();

            mInitialItems = (ArrayList<AppInfo>) appInfoDao.queryForAll();

            /*delete uninstalled application from database*/
            for (AppInfo appInfo : mInitialItems) {
                // Example: the table holds A and B, and B has been uninstalled. B's rows are
                // deleted, and the following queryForAll returns only A.
                if (isAppInstalledOrNot(appInfo.getPackageName()) == false) {
                    try {
                        DeleteBuilder<AppInfo, Integer> deleteBuilder = databaseHelper.getAppInfoDao().deleteBuilder();
                        deleteBuilder.where().eq("package_name", appInfo.getPackageName());
                        appInfoDao.delete(deleteBuilder.prepare());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            mInitialItems = (ArrayList<AppInfo>) appInfoDao.queryForAll();

            //Add important and System apps to list
            addImportantAndSystemApps(mInitialItems);

            int versionCode = 0;
            String versionName = null;


            /*Query to find user's launcher application*/
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Returns every activity that answers MAIN with the LAUNCHER category. A package with
            // several launcher activities appears several times and is added only once because of
            // the contains check.
            List<ResolveInfo> ris = packageManager.queryIntentActivities(
                    mainIntent, 0);

            for (ResolveInfo ri : ris) {
                // Skips this app itself. Because contains is used, it also skips any package whose
                // name includes this app's package name as a substring.
                if (ri.activityInfo.packageName.contains(mContext.getPackageName()))
                    continue;
                try {
                    appInfoDao = databaseHelper.getAppInfoDao();
                    try {
                        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(ri.activityInfo.packageName, 0);
                        versionCode = packageInfo.versionCode;
                        versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    AppInfo newAppInfo = new AppInfo(ri.activityInfo.packageName,
                            ri.loadLabel(packageManager).toString(), false,String.valueOf(versionCode), versionName, AppInfo.PRIORITY_NORMAL_APPS);
                    // Only apps not already in the snapshot are inserted as unlocked,
                    // normal-priority rows. Existing rows, including their islocked value, stay as
                    // stored; matching uses AppInfo's equals.
                    if (newAppInfo != null && !mInitialItems.contains(newAppInfo)) {
                        mInitialItems.add(newAppInfo);
                        appInfoDao.create(newAppInfo);
                    }


                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through every installed application and turns each one found in the four fixed lists
     * into a locked AppInfo. A match already in the snapshot has islocked set back to true in the
     * database, so these apps are locked again on every load; a new match is inserted. In both
     * cases the entry is added to mLoadedItems, which is all that reaches the displayed list.
     */
    private void addImportantAndSystemApps(ArrayList<AppInfo> mInitialItems) {
        List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        AppInfo appInfo = null;
        int versionCode = 0;
        String versionName = null;

        for (ApplicationInfo applicationInfo : list) {
            try {
                try {
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(applicationInfo.packageName, 0);
                    versionCode = packageInfo.versionCode;
                    versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (installer.contains(applicationInfo.packageName)) {
                    appInfoDao = databaseHelper.getAppInfoDao();
                    appInfo = new AppInfo(applicationInfo.packageName, mContext.getString(R.string.applist_app_pkginstaller),
                            true,String.valueOf(versionCode),  versionName, AppInfo.PRIORITY_IMPORTANT_APPS);
                }
                if (important.contains(applicationInfo.packageName)) {
                    appInfoDao = databaseHelper.getAppInfoDao();
                    appInfo = new AppInfo(applicationInfo.packageName,
                            applicationInfo.loadLabel(packageManager).toString(), true,String.valueOf(versionCode),  versionName, AppInfo.PRIORITY_IMPORTANT_APPS);
                }

                if (system.contains(applicationInfo.packageName)) {
                    appInfoDao = databaseHelper.getAppInfoDao();
                    appInfo = new AppInfo(applicationInfo.packageName,
                            applicationInfo.loadLabel(packageManager).toString(), true,String.valueOf(versionCode), versionName, AppInfo.PRIORITY_SYSTEM_APPS);
                }

                if (normalApp.contains(applicationInfo.packageName)) {
                    appInfoDao = databaseHelper.getAppInfoDao();
                    appInfo = new AppInfo(applicationInfo.packageName,
                            applicationInfo.loadLabel(packageManager).toString(), true,String.valueOf(versionCode), versionName, AppInfo.PRIORITY_NORMAL_APPS);
                }
                if (appInfo != null) {
                    if (mInitialItems.contains(appInfo)) {
                        UpdateBuilder<AppInfo, Integer> updateBuilder = databaseHelper.getAppInfoDao().updateBuilder();
                        updateBuilder.where().eq("package_name", mInitialItems.get(mInitialItems.indexOf(appInfo)).getPackageName());
                        updateBuilder.updateColumnValue("islocked", true);
                        updateBuilder.update();
                        mLoadedItems.add(appInfo);

                    } else {
                        mInitialItems.add(appInfo);
                        appInfoDao.create(appInfo);
                        mLoadedItems.add(appInfo);
                    }

                    // Reset so that the next package, if it matches no list, does not reuse this
                    // entry.
                    appInfo = null;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    // AsyncTask to load app list from package manager into database
    private class LoaderClass extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread before doInBackground and tells the listener that loading has
         * begun.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListener.startLoading();
        }

        /**
         * Works in three stages, in order: an optional one-time restore of a backup file over the
         * live database, profile table setup, then the app scan. Each of the first two stages
         * catches its own exceptions, so a failure there does not stop the later stages.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                File sd = Environment.getExternalStorageDirectory();

                // The restore is tried only when external storage reports it is writable.
                if (sd.canWrite()) {
                    String currentDBPath = mContext.getDatabasePath("applock.db").getAbsolutePath();
                    String backupDBPath = Environment.getExternalStorageDirectory() + File.separator + "/.appLockAndroidCalc/applockbackup.db";
                    File currentDB = new File(currentDBPath);
                    File backupDB = new File(backupDBPath);
                    PrefUtils prefUtils = new PrefUtils(mContext);

                    // The backup is restored once, on the first load after it is found; later
                    // loads keep the live database and the user's newer lock settings.
                    if (backupDB.exists() && !prefUtils.getBoolean(R.string.pref_is_restored, false)) {
                        // Copies the whole backup file over the live database file. The restored
                        // flag is written only after both channels close, so an exception during
                        // the copy leaves the flag unset and the restore is tried again on the
                        // next load.
                        FileChannel src = new FileInputStream(backupDB).getChannel();
                        FileChannel dst = new FileOutputStream(currentDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        prefUtils.put(R.string.pref_is_restored, true).apply();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* Create the profile tables and add the default profiles
             * if the reserved profile does not exist yet */
            try {
                connectionSource = databaseHelper.getConnectionSource();

                // createTableIfNotExists does nothing for tables that already exist, so these
                // calls can run on every load.
                TableUtils.createTableIfNotExists(connectionSource, UserProfile.class);
                TableUtils.createTableIfNotExists(connectionSource, UserProfileApps.class);
                TableUtils.createTableIfNotExists(connectionSource, TimeLock.class);

                QueryBuilder<UserProfile, Integer> queryBuilder = databaseHelper.getUserProfilesDao().queryBuilder();
                // The presence of the "Unlock All" profile shows that the defaults were created;
                // when it is missing, addProfile creates both default profiles.
                queryBuilder.where().eq("profileName", "Unlock All");
                ArrayList<UserProfile> userProfiles = (ArrayList<UserProfile>) queryBuilder.query();

                if (userProfiles == null || userProfiles.size() == 0) {
                    addProfile();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            loadAppsIntoList();

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if (mListener != null) {
                // Let the listener know that the load has finished.
                mListener.onLoadComplete();
            }
            // Runs on the main thread after the worker has finished filling mLoadedItems. mItems
            // is appended to, not replaced.
            mItems.addAll(mLoadedItems);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true when getPackageInfo finds the package; NameNotFoundException is logged and
     * gives false.
     */
    private boolean isAppInstalledOrNot(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Creates the "Unlock All" and "Guest" profiles, both with Boolean.FALSE, then links each
     * installed package from the local list to Guest. If a create fails after "Unlock All" was
     * stored, the exception is caught, and later loads find that profile and never call this
     * method again.
     */
    private void addProfile() {
        try {
            userProfileDao = databaseHelper.getUserProfilesDao();
            userProfileAppsDao = databaseHelper.getUserProfileAppsDao();

            UserProfile userProfile = new UserProfile("Unlock All", Boolean.FALSE);
            userProfileDao.create(userProfile);

            UserProfile guestProfile = new UserProfile("Guest", Boolean.FALSE);
            userProfileDao.create(guestProfile);

            // This local list hides the important field and adds the normalApp packages to it;
            // packages that are not installed are skipped.
            List<String> important = Arrays.asList("com.android.vending", "com.android.ic_setting", "com.android.settings", "com.facebook.orca", "com.facebook.katana", "com.facebook.android", "com.google.android.gm", "com.whatsapp", "com.google.android.youtube", "com.instagram.android", "com.snapchat.android", "com.facebook.lite", "com.google.android.apps.plus", "com.android.chrome", "com.twitter.android");

            for (String s : important) {

                if (isAppInstalledOrNot(s)) {
                    UserProfileApps guestProfileApp = new UserProfileApps();
                    guestProfileApp.userProfile = guestProfile;
                    guestProfileApp.setPackageName(s);
                    userProfileAppsDao.create(guestProfileApp);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the checkbox that shows the app name and lock state, and the icon view; both are
     * looked up once per inflated row.
     */
    public class DefaultAppListViewHolder extends RecyclerView.ViewHolder {
        CheckBox lockAppCheckbox;
        ImageView app_icon;

        public DefaultAppListViewHolder(View itemView) {
            super(itemView);

            lockAppCheckbox = (CheckBox) itemView
                    .findViewById(R.id.lockAppCheckbox);
            app_icon = (ImageView) itemView
                    .findViewById(R.id.app_icon);
        }
    }
}
