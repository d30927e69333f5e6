/*
 * Tutorial screen for opening the app through the phone dialer. Its switch stores the dial-launch
 * preference and disables or re-enables the component named "MainActivityAlias" to match. The
 * try-it button opens the dialer prefilled with a code and sets a static flag first. The
 * learn-more button opens a web page. Like the other lock screens, it closes the task when the
 * user leaves or the screen turns off.
 */
package calculator.applock.gallery.vault.locks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

public class CustomCallTutorialActivity extends BaseActivity {

    SwitchCompat customCallSwitch;
    Button tryItBtn,learnMoreBtn;
    PrefUtils prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_call_tutorial);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        customCallSwitch = (SwitchCompat) findViewById(R.id.customCallSwitch);
        tryItBtn=(Button)findViewById(R.id.tryItBtn);
        // learnMoreBtn is bound to the view with id tryItBtn1.
        learnMoreBtn=(Button)findViewById(R.id.tryItBtn1);

        prefs = new PrefUtils(this);

        customCallSwitch.setChecked(prefs.getBoolean(R.string.pref_key_dial_launch,false));

        customCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed limits this to real taps, so the setChecked call above does not flip
                // the component.
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_key_dial_launch, isChecked);
                    prefs.apply();
                    PackageManager packageManager = getPackageManager();
                    if (isChecked) {
                        // Switching on disables the alias component, and switching off re-enables
                        // it. DONT_KILL_APP keeps the running process alive while the change
                        // applies.
                        ComponentName componentName = new ComponentName(CustomCallTutorialActivity.this, "calculator.applock.gallery.vault.MainActivityAlias");
                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        ComponentName componentName = new ComponentName(CustomCallTutorialActivity.this, "calculator.applock.gallery.vault.MainActivityAlias");
                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
            }
        });
        tryItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Uri.encode escapes '#' to %23, so it stays part of the number rather than being
                // read as a URI fragment.
                intent.setData(Uri.parse("tel:" + Uri.encode("#4567")));
                // This flag suppresses onUserLeaveHint on this screen when the dialer opens, so
                // finishAffinity there does not close the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Static flag set before the dialer starts.
                Utility.ISFROMAPP=true;
                startActivity(intent);
            }
        });
        learnMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://vaultmaker.example/calculator_applock";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finishAffinity();
    }
    @Override
    protected void onPause() {

        // A pause caused by the screen turning off closes the task.
        if (!Utility.isScreenOn(this)){
            finishAffinity();}
        super.onPause();

    }
}
