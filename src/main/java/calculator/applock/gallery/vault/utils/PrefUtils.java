// Default SharedPreferences keyed by string resource ids, with one pending editor.
package calculator.applock.gallery.vault.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import calculator.applock.gallery.vault.R;

/**
 * Reads go straight to SharedPreferences. Writes go to the single editor made in the constructor
 * and reach the store only on apply(). Each instance has its own editor, so puts made on one
 * instance are unseen until it applies them.
 */
public class PrefUtils {

    private Context mContext;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public PrefUtils(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each put returns this same editor, so a caller can chain further puts on it.
        mEditor = mPrefs.edit();
    }

    public String getString(int keyResId) {
        // A missing key gives null, not "". ThemeListFragment passes that result to Gson.
        return mPrefs.getString(mContext.getString(keyResId), null);
    }

    public boolean getBoolean(int keyResId, boolean defValue) {
        return mPrefs.getBoolean(mContext.getString(keyResId), defValue);
    }

    public int getInteger(int keyResId, int defValue) {
        return mPrefs.getInt(mContext.getString(keyResId), defValue);
    }

    public long getLong(int keyResId, long defValue) {
        return mPrefs.getLong(mContext.getString(keyResId), defValue);
    }

    public SharedPreferences.Editor put(int keyResId, String value) {
        return mEditor.putString(mContext.getString(keyResId), value);
    }

    public SharedPreferences.Editor put(int keyResId, boolean value) {
        return mEditor.putBoolean(mContext.getString(keyResId), value);
    }

    public SharedPreferences.Editor put(int keyResId, int value) {
        return mEditor.putInt(mContext.getString(keyResId), value);
    }

    public SharedPreferences.Editor put(int keyResId, long value) {
        return mEditor.putLong(mContext.getString(keyResId), value);
    }

    public SharedPreferences.Editor putString(int keyResId, int valueResId) {
        // Stores the text of the string resource valueResId under the key keyResId.
        return put(keyResId, mContext.getString(valueResId));
    }

    public void apply() {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mEditor.apply();
    }

    /**
     * The lock type decides which key is checked. If it equals the pattern value, pref_key_pattern
     * is checked. Any other type, including an unset one, checks pref_key_password. A missing or
     * empty value counts as empty.
     */
    public boolean isCurrentPasswordEmpty() {
        String lockType = getString(R.string.pref_key_lock_type);
        if (mContext.getString(R.string.pref_val_lock_type_pattern).equals(lockType)) {
            return TextUtils.isEmpty(getString(R.string.pref_key_pattern));
        }
        return TextUtils.isEmpty(getString(R.string.pref_key_password));
    }
}
