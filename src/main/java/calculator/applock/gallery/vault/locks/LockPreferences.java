// The lock screen's settings, read from the preferences.
package calculator.applock.gallery.vault.locks;

import android.content.Context;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.model.Theme;
import calculator.applock.gallery.vault.utils.PrefUtils;

import com.google.gson.Gson;

/**
 * A plain holder filled once in the constructor. LockService builds a new one for each overlay, so
 * changed settings apply to the next lock.
 */
public class LockPreferences {
    public int type;
    public int patternSize;
    public boolean patternStealth, patternErrorStealth, passwordSwitchButtons; // no setting turns these on
    public boolean vibration;
    public Theme theme;

    public LockPreferences(Context context) {
        PrefUtils prefs = new PrefUtils(context);
        // 1 password, 2 pattern
        type = context.getString(R.string.pref_val_lock_type_pattern).equals(prefs.getString(R.string.pref_key_lock_type)) ? 2 : 1;
        String size = prefs.getString(R.string.pref_key_pattern_size);
        // A missing size gives 3. A non-numeric string throws NumberFormatException.
        patternSize = size == null ? 3 : Integer.parseInt(size);
        vibration = prefs.getBoolean(R.string.pref_key_vibrate, false);
        // With no theme stored, Gson returns null for the null JSON and theme stays null.
        theme = new Gson().fromJson(prefs.getString(R.string.pref_theme), Theme.class);
    }
}
