/*
 * Opens MainActivity instead of placing an outgoing call. This happens when the dialled number
 * matches "#" followed by the app-lock password, or the default number from resources, and either
 * dial launch is enabled or Utility.ISFROMAPP is set.
 */
package calculator.applock.gallery.vault.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

public class OutgoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent incomingIntent) {

        PrefUtils prefs = new PrefUtils(context);
        boolean isDialLaunchEnabled = prefs.getBoolean(R.string.pref_key_dial_launch, false);
        String phone = incomingIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // With a stored password of 1234, dialling "#1234" matches.
        String dialLaunchNum = "#" + prefs.getString(R.string.pref_applock_password);
        String defDialLaunchNum = context.getString(R.string.pref_def_dial_launch_number);

        if ((isDialLaunchEnabled || Utility.ISFROMAPP) && (phone.equals(dialLaunchNum) || phone.equals(defDialLaunchNum))) {
            // Null result data stops the call from being placed.
            setResultData(null);
            Intent launch = new Intent(context, MainActivity.class);
            // Needed because the activity is started from a receiver's context rather than from an
            // activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
