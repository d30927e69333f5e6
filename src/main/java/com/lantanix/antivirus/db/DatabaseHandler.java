/*
 * Stores scan history in a SQLite database named "scanner" through SQLiteOpenHelper, using one
 * table of per-scan summaries and one table of flagged packages keyed by package name. Every
 * column is TEXT, so counts and the isIgnored and isRemoved flags travel as strings such as "true"
 * and "false". Readers build model objects row by row, and the two list getters clear and refill a
 * list held in a field, so each call returns the same list instance. Most methods open a database
 * connection per call and close it before returning.
 */
package com.lantanix.antivirus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantanix.antivirus.model.LastScanResult;
import com.lantanix.antivirus.model.ScanInfo;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this above the stored version makes onUpgrade drop and recreate the tables, so all
     * stored scans are lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "scanner";
    private static final String TABLE_LAST_SCAN_VIRUS = "lastScan";
    private static final String TABLE_LAST_SCAN_RESULT = "lastScanresult";
    private static final String TABLE_IGNORE = "ignoredResult";
    private static final String KEY_SCAN_PACKAGE_NAME = "package_name";
    private static final String KEY_SCAN_TIME = "scan_time";
    private static final String KEY_VIRUS_FOUND = "virus_found";
    private static final String LAST_SCAN_RESULT_ID = "id";
    private static final String LAST_SCAN_ID = "id";
    private static final String KEY_SCAN__NAME = "name";
    private static final String KEY_SCAN_PATH = "filepath";
    private static final String KEY_SCAN_VIRUS_DESC = "virusdesc";
    private static final String KEY_IS_IGNORED = "isIgnored";
    private static final String KEY_IS_REMOVED = "isRemoved";
    private static final String KEY_NO_FILE_SCANNED = "numberAppScan";
    /**
     * Reused by Get_All_SCAN_RESULT and cleared on each call, so a list returned earlier is
     * emptied and refilled by the next call.
     */
    private ArrayList<LastScanResult> lastScanResults = new ArrayList<>();
    /**
     * Reused by Get_All_LAST_SCAN_THREAT in the same way: an earlier result changes when the
     * method is called again.
     */
    private ArrayList<ScanInfo> lastScanThreats = new ArrayList<>();

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Summary rows get an autoincrement id; the time, threat count and scanned-app count are
        // kept as text.
        String CREATE_LAST_SCAN_RESULT_TABLE = "CREATE TABLE " + TABLE_LAST_SCAN_RESULT + "("
                + LAST_SCAN_RESULT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_SCAN_TIME + " TEXT,"
                + KEY_VIRUS_FOUND + " TEXT,"
                + KEY_NO_FILE_SCANNED + " TEXT" + ")";
        db.execSQL(CREATE_LAST_SCAN_RESULT_TABLE);

        // The package name is the primary key, so the table holds at most one row per package.
        String CREATE_LAST_SCAN_VIRUS_TABLE = "CREATE TABLE " + TABLE_LAST_SCAN_VIRUS + "("
                + KEY_SCAN_PACKAGE_NAME + " TEXT PRIMARY KEY,"
                + KEY_SCAN__NAME + " TEXT,"
                + KEY_SCAN_PATH + " TEXT,"
                + KEY_SCAN_VIRUS_DESC + " TEXT,"
                + KEY_IS_IGNORED + " TEXT,"
                + KEY_IS_REMOVED + " TEXT" + ")";
        db.execSQL(CREATE_LAST_SCAN_VIRUS_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IGNORE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_SCAN_RESULT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_SCAN_VIRUS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Counts only rows whose isIgnored is exactly "true"; rows holding "false" or NULL are not
     * counted. The count comes from the cursor's row count, not from SELECT COUNT.
     */
    public int Get_Total_IGNORE() {
        int counter = 0;
        // Ignored threats are the threat rows whose isIgnored holds "true".
        String countQuery = "SELECT  * FROM " + TABLE_LAST_SCAN_VIRUS + " where " + KEY_IS_IGNORED + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{"true"});
        counter = cursor.getCount();
        cursor.close();
        return counter;
    }

    /**
     * Appends one summary row; nothing is deduplicated, so each call adds a row with a new id.
     */
    public void Add_Last_Scan_Result(LastScanResult lastScanResult) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SCAN_TIME, lastScanResult.getTime());
        values.put(KEY_VIRUS_FOUND, lastScanResult.getVirusFound());
        values.put(KEY_NO_FILE_SCANNED, lastScanResult.getNoFilesScanned());

        // Inserting Row
        db.insert(TABLE_LAST_SCAN_RESULT, null, values);
        db.close(); // Closing database connection

    }

    /**
     * Returns every summary row in whatever order SQLite yields them, as the query has no ORDER
     * BY. If any step throws, the exception is printed and the list holds only the rows read
     * before it.
     */
    public ArrayList<LastScanResult> Get_All_SCAN_RESULT() {

        try {

            lastScanResults.clear();

            String selectQuery = "SELECT  * FROM " + TABLE_LAST_SCAN_RESULT;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list

            if (cursor.moveToFirst()) {
                do {
                    LastScanResult lastScanResult = new LastScanResult();
                    lastScanResult.setTime(cursor.getString(cursor.getColumnIndex(KEY_SCAN_TIME)));
                    lastScanResult.setVirusFound(cursor.getString(cursor.getColumnIndex(KEY_VIRUS_FOUND)));
                    lastScanResult.setNoFilesScanned(cursor.getString(cursor.getColumnIndex(KEY_NO_FILE_SCANNED)));
                    lastScanResults.add(lastScanResult);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return lastScanResults;
    }

    /**
     * Because package_name is the primary key, inserting a package that already has a row fails
     * inside insert, which returns -1 instead of throwing, and the old row stays as it was. Use
     * Update_LAST_SCAN_VIRUS to change an existing row.
     */
    public void Add_Last_Scan_VIRUS(ScanInfo scanInfo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SCAN_PACKAGE_NAME, scanInfo.getPackname());
        values.put(KEY_SCAN__NAME, scanInfo.getName());
        values.put(KEY_SCAN_PATH, scanInfo.getFilePath());
        values.put(KEY_SCAN_VIRUS_DESC, scanInfo.getVirus_desc());
        values.put(KEY_IS_IGNORED, scanInfo.getIsIgnored());
        values.put(KEY_IS_REMOVED, scanInfo.getIsRemoved());

        // Inserting Row
        db.insert(TABLE_LAST_SCAN_VIRUS, null, values);
        db.close(); // Closing database connection

    }

    /**
     * Writes only the two flags, matching on package name, so the name, path and description stay
     * untouched. Returns the number of rows changed: 0 when the package has no row, and at most 1
     * because the package name is the key.
     */
    public int Update_LAST_SCAN_VIRUS(ScanInfo scanInfo) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_IS_IGNORED, scanInfo.getIsIgnored());
        values.put(KEY_IS_REMOVED, scanInfo.getIsRemoved());

        return db.update(TABLE_LAST_SCAN_VIRUS, values, KEY_SCAN_PACKAGE_NAME + " = ?",
                new String[]{String.valueOf(scanInfo.getPackname())});

    }

    /**
     * Filters by exact text match on isIgnored, for example "true" for ignored threats and "false"
     * for active ones. A null argument becomes the string "null" through String.valueOf, and since
     * SQL = never matches NULL, rows with a NULL flag are returned for no argument.
     */
    public ArrayList<ScanInfo> Get_All_LAST_SCAN_THREAT(String isIgnored) {
        try {
            lastScanThreats.clear();

            String selectQuery = "SELECT  * FROM " + TABLE_LAST_SCAN_VIRUS + " where " + KEY_IS_IGNORED + " = ?";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(isIgnored)});

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    ScanInfo scanInfo = new ScanInfo();
                    scanInfo.setPackname(cursor.getString(cursor.getColumnIndex(KEY_SCAN_PACKAGE_NAME)));
                    scanInfo.setName(cursor.getString(cursor.getColumnIndex(KEY_SCAN__NAME)));
                    scanInfo.setVirus_desc(cursor.getString(cursor.getColumnIndex(KEY_SCAN_VIRUS_DESC)));
                    scanInfo.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_SCAN_PATH)));
                    scanInfo.setIsRemoved(cursor.getString(cursor.getColumnIndex(KEY_IS_REMOVED)));
                    scanInfo.setIsIgnored(cursor.getString(cursor.getColumnIndex(KEY_IS_IGNORED)));
                    lastScanThreats.add(scanInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastScanThreats;
    }

    /**
     * Returns the single row for a package, or null when there is none; both branches close the
     * cursor and the database before returning.
     */
    public ScanInfo Get_Last_SCAN_THREAT(String packageName) {
        ScanInfo scanInfo = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_LAST_SCAN_VIRUS + " where " + KEY_SCAN_PACKAGE_NAME + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(packageName)});
        if (cursor.moveToFirst()) {
                scanInfo = new ScanInfo();
                scanInfo.setPackname(cursor.getString(cursor.getColumnIndex(KEY_SCAN_PACKAGE_NAME)));
                scanInfo.setName(cursor.getString(cursor.getColumnIndex(KEY_SCAN__NAME)));
                scanInfo.setVirus_desc(cursor.getString(cursor.getColumnIndex(KEY_SCAN_VIRUS_DESC)));
                scanInfo.setFilePath(cursor.getString(cursor.getColumnIndex(KEY_SCAN_PATH)));
                scanInfo.setIsRemoved(cursor.getString(cursor.getColumnIndex(KEY_IS_REMOVED)));
                scanInfo.setIsIgnored(cursor.getString(cursor.getColumnIndex(KEY_IS_IGNORED)));
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return scanInfo;
    }

    /**
     * Removes the row for one package; a package with no row leaves the table unchanged.
     */
    public void Delete_LAST_SCAN_THREAT(String packagename) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LAST_SCAN_VIRUS, KEY_SCAN_PACKAGE_NAME + " = ?",
                new String[]{String.valueOf(packagename)});
        db.close();
    }

    /**
     * Clears every threat row the user has not ignored; ignored rows and scan summaries are kept.
     */
    public void Delete_ALL_LAST_SCAN_THREAT() {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQL != is not true for NULL, so rows whose isIgnored is NULL survive along with the
        // "true" rows, while a row holding "false" or any other text is deleted.
        db.delete(TABLE_LAST_SCAN_VIRUS, KEY_IS_IGNORED + " != ?", new String[]{"true"});
        db.close();
    }
}
