/*
 * Collects a new password twice and checks that the two entries match, then starts StartActivity
 * with FIRST_VERIFY so the user must re-enter it on the calculator screen. The password is saved
 * only when that screen returns RESULT_OK with PASSWORD_MATCH set. The ACTION extra then picks
 * what follows: the create flow also adds a launcher shortcut and opens LockActivity in create
 * mode, the reset flow opens LockActivity in update mode, and any other value shows a toast and
 * closes.
 */
package calculator.applock.gallery.vault.locks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.android.calculator2.StartActivity;

public class FirstActivity extends Activity  {

    Button button_submit;
    EditText edit_password,edit_confirm_password;
    PrefUtils prefUtils;
    String action;
    /**
     * Links the result in onActivityResult to the verification started from the submit button;
     * results with other codes are only passed to super.
     */
    private static int REQUEST_CODE = 100;
    boolean isDisplayedPassword;
    boolean isDisplayedConfirmPassword;
    public static final String PASSWORD_MATCH = "password_match";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // Read once here and compared, ignoring case, against Utility.ACTION_CREATE and
        // ForgotPasswordActivity.ACTION_RESET_PASSWORD, both before verification and after it.
        action = getIntent().getStringExtra("ACTION");
        prefUtils=new PrefUtils(this);
        button_submit = (Button) findViewById(R.id.button_submit);
        edit_password =  (EditText)findViewById(R.id.edit_password);
        edit_confirm_password =  (EditText)findViewById(R.id.edit_confirm_password);

        edit_password.setSelection(0);


        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validate()) {
                    // This runs before verification, so the shortcut and the install-time prefs
                    // are written even if the calculator check later fails or is abandoned.
                    if (action.equalsIgnoreCase(Utility.ACTION_CREATE)) {
                        createAppShortCut();
                    }

                    String spwd = edit_password.getText().toString();
                    // Let the calculator screen verify the new password before it is saved
                    Intent i = new Intent(FirstActivity.this, StartActivity.class);
                    // Without this flag, starting StartActivity would count as the user leaving
                    // and call onUserLeaveHint, whose finishAffinity would close this screen
                    // before its result came back.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    i.putExtra("PASSWORD", spwd);
                    i.putExtra("FIRST_VERIFY", true);
                    startActivityForResult(i, REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Checks run in order, and only the first failing field gets an error: for "1234" and "", only
     * the confirm field shows "Enter confirm password". Text is not trimmed, so "1234" and "1234 "
     * count as a mismatch.
     */
    private boolean validate(){
        boolean isValid=false;
        if(TextUtils.isEmpty(edit_password.getText().toString())){
            edit_password.setError("Enter Password");
        } else if(TextUtils.isEmpty(edit_confirm_password.getText().toString())){
            edit_confirm_password.setError("Enter confirm password");
        } else if(!edit_password.getText().toString().equals(edit_confirm_password.getText().toString())){
            edit_confirm_password.setError("Password does not match");
        } else {
            isValid = true;
        }
        return isValid;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK without the flag, or a cancelled result, leaves the stored password
                // unchanged and keeps this screen open.
                if (data.getBooleanExtra(PASSWORD_MATCH, false)) {
                    // The value comes from the field and not from the returned intent; the field
                    // still holds it because this activity only sat paused behind StartActivity.
                    prefUtils.put(R.string.pref_applock_password, edit_password.getText().toString()).apply();

                    if (action.equalsIgnoreCase(Utility.ACTION_CREATE)) {
                        Intent intent = new Intent(this, LockActivity.class);
                        intent.putExtra("ACTION", Utility.ACTION_CREATE);
                        startActivity(intent);

                        finish();
                    } else if (action.equalsIgnoreCase(ForgotPasswordActivity.ACTION_RESET_PASSWORD)) {

                        Intent intent = new Intent(this, LockActivity.class);
                        intent.putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
                        startActivity(intent);

                        finish();
                    } else {
                        Toast.makeText(this, "Password changed successfully", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createAppShortCut() {

        boolean isAppInstalled = prefUtils.getBoolean(R.string.pref_is_app_installed, false);
        // Install time and the ad flag are rewritten on every create-flow submit, while the
        // shortcut itself is guarded by pref_is_app_installed.
        prefUtils.put(R.string.pref_installed_time, System.currentTimeMillis()).apply();
        prefUtils.put(R.string.pref_is_ad_feature_apply, true).apply();

        // Add a launcher shortcut only once
        if (!isAppInstalled) {

            Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            Intent installShortcutIntent = new Intent();
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
            installShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(installShortcutIntent);
            prefUtils.put(R.string.pref_is_app_installed, true).apply();

        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing Home closes every activity in this task, so coming back never resumes a
        // half-entered password.
        finishAffinity();
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        // An ordinary pause, such as StartActivity opening on top, keeps this activity alive so
        // onActivityResult can still arrive; the task is closed only when the screen is off.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }

}
