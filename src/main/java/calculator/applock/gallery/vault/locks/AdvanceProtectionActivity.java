/*
 * Screen with one switch that grants or revokes device administrator rights for
 * DeviceAdminSampleReceiver. The switch starts from DevicePolicyManager's actual state. Turning it
 * on opens the system screen that asks for admin rights; turning it off removes them right away.
 * onResume reads the state again, so the switch matches what was chosen on the system screen.
 * Leaving the app, or pausing with the screen off, finishes this activity and those below it with
 * the same affinity.
 */
package calculator.applock.gallery.vault.locks;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.Utility;

public class AdvanceProtectionActivity extends BaseActivity {

    /**
     * Cached admin state; set to false when the switch removes the admin.
     */
    protected boolean mAdminActive;
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdminSample;
    /**
     * Request code for the add-admin screen; its outcome is picked up through onResume.
     */
    private static final int REQUEST_CODE_ENABLE_ADMIN = 1;
    Switch aSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_protection);

        mDPM = (DevicePolicyManager) getSystemService(
                DEVICE_POLICY_SERVICE);
        // This component identifies the app's admin receiver in every DevicePolicyManager call
        // here.
        mDeviceAdminSample = new ComponentName(this, DeviceAdminSampleReceiver.class);

        aSwitch = (Switch) findViewById(R.id.switchonoff);
        mAdminActive = isActiveAdmin();
        aSwitch.setChecked(mAdminActive);

        // Turning on requests device admin rights; turning off removes them
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("TAG", "onCheckedChanged: ischecked: " + isChecked);
                if (isChecked) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                            mDeviceAdminSample);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getString(R.string.info));
                    startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
                } else {
                    // Removal needs no system prompt, unlike adding.
                    mDPM.removeActiveAdmin(mDeviceAdminSample);
                    mAdminActive = false;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TAG", "onCheckedChanged: " + isActiveAdmin());
        // Re-syncs the switch after returning from the system screen; if this changes the value,
        // the change listener above runs as well.
        aSwitch.setChecked(isActiveAdmin());
    }

    private boolean isActiveAdmin() {
        return mDPM.isAdminActive(mDeviceAdminSample);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // Close the app when the screen turns off
        if (!(Utility.isScreenOn(this))) {
            finishAffinity();
        }

        super.onPause();
    }
}
