/*
 * Closes the app's task when the device is turned face down, and first opens a chosen app or web
 * address if one is set. onCreate copies three launch extras into static fields, so every activity
 * that extends this one shares the same settings. onResume registers the accelerometer listener
 * only when the feature is enabled, and onPause removes it under the same check, so the listener
 * only runs while an activity is in the foreground.
 */
package net.fendanex.imagepicker.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

public class BaseActivity extends AppCompatActivity {

    public static String TAG = BaseActivity.class.getSimpleName();

    /**
     * Force Stop in Settings of this application will not remember last or active session client
     * This Properties will be set (false,0,""-->Nothing)
     * */
    SensorManager sensorManager;
    /**
     * Static, so an activity started without the extras inherits whatever an earlier intent set.
     */
    static boolean isSensorEnabled = false;
    /**
     * 1 launches the app whose package name is in prefFaceDownString, and 2 opens it as a web
     * address. Any other value only closes the activities.
     */
    static int prefFaceDownType = 0;
    static String prefFaceDownString = "";

    String PREF_IS_FACE_DOWN_ENABLE = "pref_is_face_down_enable";
    String PREF_FACE_DOWN_TYPE = "pref_face_down_type";
    String PREF_FACE_DOWN_STRING = "pref_face_down_string";

    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Acceleration along the screen's z axis in m/s². It is about +9.8 lying screen-up and
            // about -9.8 screen-down, so a reading of exactly -5 does not yet count as face down.
            float z_value = sensorEvent.values[2];
            /**device is face down when z value is below -5 */
            if (!(z_value >= -5 )) {
                Log.d(TAG, "onSensorChanged: Face DOWN");
                // With an empty target nothing is opened, but finishAffinity below still runs.
                if (!TextUtils.isEmpty(prefFaceDownString)) {
                    switch (prefFaceDownType) {
                        case 1:
                            PackageManager pm = getPackageManager();
                            Intent launchIntent = pm.getLaunchIntentForPackage(prefFaceDownString);
                            // Null when the package is not installed or has no launcher entry, and
                            // then nothing is started.
                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            }
                            break;
                        case 2:
                            String url = prefFaceDownString;
                            if (!url.startsWith("https://") && !url.startsWith("http://")){
                                url = "http://" + url;
                            }
                            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                            openUrlIntent.setData(Uri.parse(url));
                            startActivity(openUrlIntent);
                            break;
                    }

                }
                // Runs on every face-down reading whatever the type, after any app or page has
                // been started.
                finishAffinity();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Force Stop in Settings of this application will not remember last active session client
         * */
        if(getIntent()!=null){
            // Each setting is replaced only when its extra is present, so an intent without extras
            // keeps the earlier values.
            isSensorEnabled = getIntent().hasExtra(PREF_IS_FACE_DOWN_ENABLE) ? getIntent().getBooleanExtra(PREF_IS_FACE_DOWN_ENABLE, false)
                    : isSensorEnabled;

            prefFaceDownType = getIntent().hasExtra(PREF_FACE_DOWN_TYPE) ? getIntent().getIntExtra(PREF_FACE_DOWN_TYPE, 0)
                    : prefFaceDownType;

            prefFaceDownString = getIntent().getStringExtra(PREF_FACE_DOWN_STRING) != null ? getIntent().getStringExtra(PREF_FACE_DOWN_STRING)
                    : prefFaceDownString;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: "+isSensorEnabled+"--"+prefFaceDownType+"--"+prefFaceDownString);
        if(isSensorEnabled) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // A missing accelerometer is only logged, and registration is still attempted.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                Log.d(TAG, "TYPE_ACCELEROMETER not available");
            }
            sensorManager.registerListener(accelerometerListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(isSensorEnabled) {
            // Uses the same flag as onResume, so the listener is removed on the path where it was
            // added.
            sensorManager.unregisterListener(accelerometerListener);
        }
    }
}
