/*
 * Builds the settings screen of the app lock: it binds each switch to a boolean preference and
 * opens other screens or external apps from the text rows. initializeControls wires the views,
 * refreshes ads (which also creates the PrefUtils instance the later preference reads depend on),
 * seeds the switches from preferences, attaches listeners and then starts binding to
 * AppLockService. mServiceState tracks that binding, and the bound service lets the "remove ads"
 * row unlock the Play Store package before the billing flow starts. isOpenDialog and screen state
 * decide when leaving or pausing the screen closes the whole task.
 */
package calculator.applock.gallery.vault.locks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.inappbilling.ADRefresh;
import calculator.applock.gallery.vault.inappbilling.InAppBilling;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Implements ADRefresh so that refreshAds can be called to show or hide the banner ad depending on
 * purchase state.
 */
public class SettingsActivity extends BaseActivity implements ADRefresh {
    static String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Binding state of AppLockService: NOT_BOUND at start, BINDING once bindService is called,
     * BOUND after onServiceConnected, and back to NOT_BOUND on disconnect or in onDestroy.
     */
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;
    TextView changePwd, updateSecurityEmail, advanceProtection, faceDownLock;
    TextView shareWithFriendsText, feedbackText, removeAds, customCallText, versionInfoText, changeApplockPassword, changeSecurityQuestion, fake_cover;
    SwitchCompat recycleBin;
    SwitchCompat isFingerprintEnable;
    SwitchCompat vibrationSwitch, notificationSwitch, customCallSwitch, breakinalertSwitch, notifyNewInstallSwitch;
    NativeExpressAdView mAdView;
    PrefUtils prefs;
    String versionName;
    /**
     * Values read once from preferences in initializeControls to set the switches' starting
     * states; the listeners write to preferences directly and do not update these fields.
     */
    private Boolean vibration, showNotification, customCall, hideIcon, isNotifyNewInstall;
    InAppBilling inAppBilling;
    /**
     * True while the in-app billing flow started from "remove ads" may take the user away from
     * this screen; onUserLeaveHint then keeps the task alive instead of calling finishAffinity.
     */
    public boolean isOpenDialog = false;
    /**
     * Set only in onServiceConnected; it stays null if the bind fails or the binder cast throws.
     */
    private AppLockService mAppLockService;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.setting_background)));
        initializeControls();
    }

    /**
     * Order matters here: refreshAds must run before the prefs.getBoolean calls, because it is
     * where prefs is created.
     */
    private void initializeControls() {
        changePwd = (TextView) findViewById(R.id.changePwd);
        updateSecurityEmail = (TextView) findViewById(R.id.updateSecurityEmail);
        vibrationSwitch = (SwitchCompat) findViewById(R.id.vibrationSwitch);
        notificationSwitch = (SwitchCompat) findViewById(R.id.notificationSwitch);
        customCallSwitch = (SwitchCompat) findViewById(R.id.customCallSwitch);
        customCallText = (TextView) findViewById(R.id.customCallText);
        isFingerprintEnable = (SwitchCompat) findViewById(R.id.isFingerprintEnable);
        breakinalertSwitch = (SwitchCompat) findViewById(R.id.breakinalertSwitch);
        notifyNewInstallSwitch = (SwitchCompat) findViewById(R.id.notifyNewInstallSwitch);

        feedbackText = (TextView) findViewById(R.id.feedbackText);
        removeAds = (TextView) findViewById(R.id.removeAds);
        shareWithFriendsText = (TextView) findViewById(R.id.shareWithFriendsText);
        versionInfoText = (TextView) findViewById(R.id.versionInfoText);
        mAdView = (NativeExpressAdView) findViewById(R.id.adView);
        changeApplockPassword = (TextView) findViewById(R.id.changeApplockPassword);
        changeSecurityQuestion = (TextView) findViewById(R.id.changeSecurityQuestion);
        faceDownLock = (TextView) findViewById(R.id.faceDownLock);
        recycleBin = findViewById(R.id.recycleBin);
        advanceProtection = (TextView) findViewById(R.id.advanceProtection);
        fake_cover = findViewById(R.id.fake_cover);
        changeApplockPassword.setText(R.string.change_applock_password);
        // Creates prefs and decides whether the ad view is shown, so it comes before any
        // preference read below.
        refreshAds();
        // The fingerprint switch is hidden, but its checked state and listener are still set up
        // further down.
        isFingerprintEnable.setVisibility(View.GONE);
        vibration = prefs.getBoolean(R.string.pref_key_vibrate, false);
        showNotification = prefs.getBoolean(R.string.pref_key_show_notification, false);
        customCall = prefs.getBoolean(R.string.pref_key_dial_launch, false);
        hideIcon = prefs.getBoolean(R.string.pref_key_hide_launcher_icon, false);
        isNotifyNewInstall = prefs.getBoolean(R.string.pref_key_notify_new_install, false);
        isFingerprintEnable.setChecked(prefs.getBoolean(R.string.pref_finger_print, false));
        vibrationSwitch.setChecked(vibration);
        notificationSwitch.setChecked(showNotification);
        breakinalertSwitch.setChecked(prefs.getBoolean(R.string.pref_key_break_in_alert, false));

        // The isPressed check means only a user touch writes the preference, so a change made from
        // code with setChecked does not persist anything.
        breakinalertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_key_break_in_alert, isChecked);
                    prefs.apply();
                }

            }
        });

        customCallSwitch.setChecked(customCall);
        notifyNewInstallSwitch.setChecked(isNotifyNewInstall);
        // If the package lookup fails, versionName stays null and the version text keeps whatever
        // the layout gives it.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionInfoText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LockActivity with "from" set to "changepassword" and ACTION set to the
                // update-password action. FLAG_ACTIVITY_NO_USER_ACTION suppresses onUserLeaveHint
                // here, so the transition does not trigger finishAffinity.
                Intent intent = new Intent(SettingsActivity.this, LockActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("from", "changepassword");
                intent.putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
                startActivity(intent);
            }
        });


        updateSecurityEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, ChangeSecurityEmailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_vibrate, isChecked);
                    prefs.apply();
                }
            }
        });

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_show_notification, isChecked);
                    prefs.apply();
                }
            }
        });

        notifyNewInstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_notify_new_install, isChecked);
                    prefs.apply();
                }
            }
        });


        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Play Store package is unlocked through the bound service only when binding
                // has finished and the instance is set; otherwise the billing flow starts without
                // that step.
                if (mServiceState == LockService.ServiceState.BOUND && mAppLockService != null) {
                    mAppLockService.unlockApp("com.android.vending");
                }
                // Set before starting billing so that leaving for the purchase UI does not close
                // the task in onUserLeaveHint.
                isOpenDialog = true;
                // A new InAppBilling is created on every tap, with a key from resources and this
                // activity as both context and ADRefresh callback; onDestroy only destroys the
                // most recent one.
                inAppBilling = new InAppBilling(SettingsActivity.this, getResources().getString(R.string.base64_key),
                        SettingsActivity.this);
                inAppBilling.premium(true);

            }
        });

        customCallText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOpenDialog = false;
                Intent intent = new Intent(SettingsActivity.this, CustomCallTutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        // Persists the dial-launch preference and then toggles the manifest component
        // MainActivityAlias in the opposite direction: checked disables it, unchecked enables it.
        // DONT_KILL_APP keeps the process running while the component state changes.
        customCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_dial_launch, isChecked);
                    prefs.apply();

                    final PackageManager pm = getPackageManager();
                    if (isChecked) {
                        ComponentName componentName = new ComponentName(SettingsActivity.this, "calculator.applock.gallery.vault.MainActivityAlias");
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        ComponentName componentName = new ComponentName(SettingsActivity.this, "calculator.applock.gallery.vault.MainActivityAlias");
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }

                }

            }
        });

        // This listener has no isPressed guard, so any checked change writes the preference. The
        // earlier setChecked call runs before the listener is attached, so it does not trigger a
        // write.
        isFingerprintEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.put(R.string.pref_finger_print, isChecked);
                prefs.apply();
            }
        });

        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOpenDialog = false;
                // Builds a mailto intent to the address in resources, with the app name as
                // subject. The body starts with blank lines and a separator followed by device
                // model, SDK level, app version and package name.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources()
                        .getString(R.string.gmail_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT,
                        "\n\n\n\n----------------\nMODEL: "
                                + Build.MODEL
                                + "\nSDK: "
                                + Build.VERSION.SDK_INT
                                + "\nVERSION: "
                                + versionName
                                + "\nPKG:" + getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // The intent starts only if some app can handle mailto, so a device with no mail
                // client does nothing instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        shareWithFriendsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOpenDialog = false;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Sends a plain-text share intent with a fixed message and no link, and lets the
                // system pick the target app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey I am using Applock check out this app at:");
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(sendIntent);
            }
        });

        // Opens FirstActivity rather than LockActivity for the update-password action. Like the
        // other rows that reset isOpenDialog, it makes a later onUserLeaveHint close the task.
        changeApplockPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpenDialog = false;
                Intent intent = new Intent(SettingsActivity.this, FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
                startActivity(intent);
            }
        });
        changeSecurityQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOpenDialog = false;
                Intent intent = new Intent(SettingsActivity.this, SecurityQuestionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
                startActivity(intent);

            }
        });

        faceDownLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, FaceDownActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);

            }
        });

        advanceProtection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AdvanceProtectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        fake_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, FakeCoverPagerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        // The switch is seeded before its listener is attached, and the isPressed guard also keeps
        // programmatic changes from being saved.
        recycleBin.setChecked(prefs.getBoolean(R.string.pref_is_recycle_bin_enable,false));
        recycleBin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    // put returns the PrefUtils instance here, so apply can be chained.
                    prefs.put(R.string.pref_is_recycle_bin_enable, isChecked).apply();
                }
            }
        });

        //bind to lock service
        if (mServiceState == LockService.ServiceState.NOT_BOUND) {
            // Binding runs only from NOT_BOUND; the state moves to BINDING before the call so
            // onDestroy knows to unbind even if the connection never completes.
            Intent intent = new Intent(this, AppLockService.class);
            mServiceState = LockService.ServiceState.BINDING;
            // With flags 0, BIND_AUTO_CREATE is not set, so the connection only completes if
            // AppLockService is already running.
            bindService(intent, mConnection, 0);
        }
    }

    //connection to the lock service
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The cast assumes AppLockService returns its LocalBinder. If the cast or getInstance
            // throws, the error is logged and the state stays BINDING.
            try {
                AppLockService.LocalBinder localBinder = (AppLockService.LocalBinder) binder;
                mAppLockService = localBinder.getInstance();

                mServiceState = LockService.ServiceState.BOUND;
            } catch (Exception e) {
                Log.e(TAG, "mconnection failed" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Called when the service process goes away; mAppLockService keeps its last reference,
            // but the BOUND check in the remove-ads handler then skips it.
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    };

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing Home or switching apps closes every activity in this task, except while the
        // billing flow is marked as open.
        if (!isOpenDialog) {
            finishAffinity();
        }
    }

    @Override
    protected void onPause() {

        // If the screen has turned off, the whole task is finished so the settings are not left
        // open behind the lock. This runs before super.onPause.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Billing resources are released first; unbindService then runs for both BINDING and
        // BOUND, since a pending bind also has to be undone.
        super.onDestroy();
        if (inAppBilling != null) {
            inAppBilling.destroy();
        }
        if (mServiceState != LockService.ServiceState.NOT_BOUND) {
            unbindService(mConnection);
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    }

    @Override
    public void refreshAds() {
        // Reads the device's ANDROID_ID and hashes it with Utility.md5; the upper-cased result is
        // not stored.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Utility.md5(android_id).toUpperCase();
        // A fresh PrefUtils is created on every call, including the first one from
        // initializeControls, which the preference reads there depend on.
        prefs = new PrefUtils(this);
        // When isAppPurchased reports a purchase, the ad view is hidden and no request is made.
        // Otherwise it is shown and a new, empty AdRequest is loaded each time this runs.
        if (isAppPurchased()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }
}
