/*
 * Prepares app-wide state once when the process starts, before any screen runs. onCreate seeds the
 * stored theme choice and theme list from the JSON that Utility.getJsonRawFile returns, asks
 * Utility for two hidden folders, and then makes sure the three ORMLite tables exist. When no
 * profile named "Unlock All" is found, addProfile inserts that profile and a "Guest" profile, and
 * links Guest to whichever packages from a fixed list are installed. Every database step goes
 * through getHelper, which opens the helper on first use and keeps it.
 */
package calculator.applock.gallery.vault;

import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.TimeLock;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.data.UserProfileApps;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockApplication extends MultiDexApplication {
    /**
     * Set from the helper in onCreate; the two DAO fields below are only filled by addProfile.
     */
    ConnectionSource connectionSource;
    Dao<UserProfileApps, Integer> userProfileAppsDao;
    Dao<UserProfile, Integer> userProfileDao;

    private DatabaseHelper databaseHelper = null;

    @Override
    public void onCreate() {
        super.onCreate();


        PrefUtils prefUtils = new PrefUtils(LockApplication.this);
        Gson gson = new Gson();
        // Runs only when no theme has been chosen yet: the first theme in the bundled JSON is
        // marked selected and stored as JSON. The bundled list must hold at least one theme, since
        // get(0) sits outside any try and an empty list would throw out of onCreate.
        if(TextUtils.isEmpty(prefUtils.getString(R.string.pref_theme))){
            String json = Utility.getJsonRawFile(this);

            ArrayList<Theme> themes = gson.fromJson(json, new TypeToken<ArrayList<Theme>>() {}.getType());
            Theme selTheme = themes.get(0);
            selTheme.setSelected(true);
            prefUtils.put(R.string.pref_theme, new Gson().toJson(selTheme));
            prefUtils.apply();


        }

        // An empty stored list is seeded from the bundled file. A stored list whose first entry
        // reports isLocal() false is replaced with the bundled list, and only that first entry is
        // checked.
        if(TextUtils.isEmpty(prefUtils.getString(R.string.pref_themes))){
            String json = Utility.getJsonRawFile(this);
            ArrayList<Theme> themes = gson.fromJson(json, new TypeToken<ArrayList<Theme>>() {}.getType());
            prefUtils.put(R.string.pref_themes, gson.toJson(themes));
            prefUtils.apply();
        }else{
            ArrayList<Theme> themes = new Gson().fromJson(prefUtils.getString(R.string.pref_themes), new TypeToken<ArrayList<Theme>>(){}.getType());
            if(!themes.get(0).isLocal()){
                String json = Utility.getJsonRawFile(this);
                themes = gson.fromJson(json, new TypeToken<ArrayList<Theme>>() {}.getType());
                prefUtils.put(R.string.pref_themes, gson.toJson(themes));
                prefUtils.apply();
            }
        }

        Utility.createAppDir("/.appLockAndroidCalc/.images");

        Utility.createAppDir("/.appLockAndroidCalc/.breakIn");

        Log.v("TAG", "release");
        try {
            // A table failure is only logged; the profile query below still runs, and if it
            // throws, the outer catch logs that too.
            try {
                Log.i("TAG", "doInBackground: ");
                connectionSource = getHelper().getConnectionSource();
                TableUtils.createTableIfNotExists(connectionSource, UserProfile.class);
                TableUtils.createTableIfNotExists(connectionSource, UserProfileApps.class);
                TableUtils.createTableIfNotExists(connectionSource, TimeLock.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }


            QueryBuilder<UserProfile, Integer> queryBuilder = getHelper().getUserProfilesDao().queryBuilder();
            // Seeding runs only while no profile with this name exists, so it happens once unless
            // that row is removed.
            queryBuilder.where().eq("profileName", "Unlock All");
            ArrayList<UserProfile> userProfiles = (ArrayList<UserProfile>) queryBuilder.query();
            Log.i("ApplicationInfo-->", "onCreate: userProfiles-->" + userProfiles);
            if (userProfiles == null || userProfiles.size() == 0) {
                Log.i("TAG", "onCreate: ");
                addProfile();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    private void addProfile()
    {


        try {

            Log.i("TAG", "loadProfilesIntoList: ");
            userProfileDao = getHelper().getUserProfilesDao();
            userProfileAppsDao = getHelper().getUserProfileAppsDao();
            // Both profiles are written before any app links; only Guest receives links, and
            // "Unlock All" is created with none.
            UserProfile nullProfile = new UserProfile("Unlock All",false);
            userProfileDao.create(nullProfile);
            UserProfile userProfile = new UserProfile("Guest", false);
            userProfileDao.create(userProfile);
            // Each of these fifteen package names is checked with isAppInstalledOrNot, and only
            // installed ones get a UserProfileApps row pointing at Guest.
            List<String> listOfMostImportantPacks = Arrays.asList(new String[]{"com.android.vending", "com.android.ic_setting",
                    "com.android.settings", "com.facebook.orca", "com.facebook.katana", "com.facebook.android",
                    "com.google.android.gm", "com.whatsapp", "com.google.android.youtube", "com.instagram.android",
                    "com.snapchat.android", "com.facebook.lite", "com.google.android.apps.plus", "com.android.chrome",
                    "com.twitter.android"});
            for (String n : listOfMostImportantPacks) {
                if (isAppInstalledOrNot(n))
                {
                    UserProfileApps userProfileApps = new UserProfileApps();
                    userProfileApps.userProfile = userProfile;
                    userProfileApps.setPackageName(n);
                    userProfileAppsDao.create(userProfileApps);
                }
            }
        }

        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed; that case
     * logs the stack trace and returns false.
     */
    private boolean isAppInstalledOrNot(String packageName) {
        PackageManager pm = getApplicationContext().getPackageManager();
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
     * Creates the helper on first use and reuses it, so onCreate and addProfile share one
     * instance.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
