/*
 * On each broadcast where the registered flag in preferences is false and a network is available,
 * starts a SaveEmailAddress task with the stored security email; once the flag reads true nothing
 * happens.
 */
package calculator.applock.gallery.vault.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.locks.SaveEmailAddress;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        PrefUtils prefUtils = new PrefUtils(context);
        boolean isRegistered = prefUtils.getBoolean(R.string.pref_is_registered, false);
        if (!isRegistered) {
            if(Utility.isNetworkAvailable(context)) {
                // A new task is started on every qualifying broadcast, so several may run before
                // the flag is set.
                SaveEmailAddress saveEmailAddress = new SaveEmailAddress(context, prefUtils.getString(R.string.pref_key_security_email));
                saveEmailAddress.execute();
            }
        }
    }
}
