/*
 * Opens the app's SQLite database through ORMLite and hands out one data access object per entity
 * type. Table configuration is read from the raw ormlite_config resource passed to the
 * constructor. onCreate runs when the database file is first created and makes tables for all
 * seven entities. Each getter creates its DAO on the first call and returns the cached one
 * afterwards, so callers share one DAO per type for the helper's lifetime.
 */
package calculator.applock.gallery.vault.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import calculator.applock.gallery.vault.R;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * File name of the database; changing it opens a separate, empty database.
     */
    public static final String DATABASE_NAME = "applock.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    // the DAO object we use to access the AppInfo table
    private Dao<AppInfo, Integer> appInfoDao = null;
    /**
     * Each of these fields stays null until its getter first runs; every DAO here is typed with an
     * Integer id.
     */
    private Dao<HideImage, Integer> hideImageDao = null;
    private Dao<HideVideo, Integer> hideVideoDao = null;
    private Dao<BreakInAlertImage, Integer> breakInAlertImageDao = null;
    private Dao<UserProfile, Integer> userProfilesDao = null;
    private Dao<UserProfileApps, Integer> userProfileAppsDao = null;
    private Dao<TimeLock, Integer> timeLockDao = null;

    public DatabaseHelper(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists skips tables that already exist, so running these calls again
            // does not fail on them. A SQLException from any table stops the remaining creations
            // and is logged rather than thrown.
            TableUtils.createTableIfNotExists(connectionSource, AppInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, HideImage.class);
            TableUtils.createTableIfNotExists(connectionSource, HideVideo.class);
            TableUtils.createTableIfNotExists(connectionSource, BreakInAlertImage.class);
            TableUtils.createTableIfNotExists(connectionSource, UserProfile.class);
            TableUtils.createTableIfNotExists(connectionSource, UserProfileApps.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLock.class);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Unable to create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    /**
     * If getDao throws, the field stays null, so the next call tries again.
     */
    public Dao<AppInfo, Integer> getAppInfoDao() throws SQLException {
        if (appInfoDao == null) {
            appInfoDao = getDao(AppInfo.class);
        }
        return appInfoDao;
    }

    public Dao<HideImage, Integer> getHideImageDao() throws SQLException {
        if (hideImageDao == null) {
            hideImageDao = getDao(HideImage.class);
        }
        return hideImageDao;
    }

    public Dao<HideVideo, Integer> getHideVideoDao() throws SQLException {
        if (hideVideoDao == null) {
            hideVideoDao = getDao(HideVideo.class);
        }
        return hideVideoDao;
    }

    public Dao<BreakInAlertImage, Integer> getBreakInAlertImageDao() throws SQLException {
        if (breakInAlertImageDao == null) {
            breakInAlertImageDao = getDao(BreakInAlertImage.class);
        }
        return breakInAlertImageDao;
    }

    public Dao<UserProfile, Integer> getUserProfilesDao() throws SQLException {
        if (userProfilesDao == null) {
            userProfilesDao = getDao(UserProfile.class);
        }
        return userProfilesDao;
    }

    public Dao<UserProfileApps, Integer> getUserProfileAppsDao() throws SQLException {
        if (userProfileAppsDao == null) {
            userProfileAppsDao = getDao(UserProfileApps.class);
        }
        return userProfileAppsDao;
    }

    public Dao<TimeLock, Integer> getTimeLockDao() throws SQLException {
        if (timeLockDao == null) {
            timeLockDao = getDao(TimeLock.class);
        }
        return timeLockDao;
    }

}
