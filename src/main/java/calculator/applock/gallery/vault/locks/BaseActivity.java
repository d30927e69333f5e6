/*
 * Base screen that can act when the device is turned face down, and tells subclasses whether ads
 * should be hidden. The preference helper is built in onCreate and read by both the lifecycle
 * methods and the sensor listener. While the face-down preference is on, onResume registers the
 * accelerometer listener and onPause unregisters it, so readings arrive only while the screen is
 * in front. A face-down reading launches a stored app or opens a stored web address, depending on
 * a stored type, and then closes every activity in the task.
 */
package calculator.applock.gallery.vault.locks;

import android.content.Context;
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
import android.util.Log;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;

public class BaseActivity extends AppCompatActivity {

    public static String TAG = BaseActivity.class.getSimpleName();

    protected PrefUtils prefUtils;
    SensorManager sensorManager;

    /**
     * The z axis reads about +9.8 when the screen faces up and about -9.8 when it faces down. Only
     * readings below -5 count, so a flat face-down reading of -9.6 passes and a tilted +3.0 does
     * not.
     */
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Read on every event. The default -1 matches no case, so with no stored type the task
            // is only closed.
            int faceDownType = prefUtils.getInteger(R.string.pref_face_down_type, -1);

            float zValue = event.values[2];
            if (!(zValue >= -5)) {
                Log.d(TAG, "onSensorChanged: Face DOWN");
                // Type 1 treats the stored string as a package name and type 2 treats it as a web
                // address. Any other value just closes the task.
                switch (faceDownType) {
                    case 1:
                        // A package that is gone or has no launcher entry starts nothing.
                        PackageManager pm = getPackageManager();
                        Intent launchIntent = pm.getLaunchIntentForPackage(prefUtils.getString(R.string.pref_face_down_string));
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                        break;
                    case 2:
                        String url = prefUtils.getString(R.string.pref_face_down_string);
                        if (!url.startsWith("https://") && !url.startsWith("http://")) {
                            url = "http://" + url;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        break;
                }

                // Runs after any face-down reading, whether or not something was launched.
                finishAffinity();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefUtils = new PrefUtils(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prefUtils.getBoolean(R.string.pref_is_face_down_enable, false)) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // A missing accelerometer is only logged, and registration is still attempted.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                Log.d(TAG, "TYPE_ACCELEROMETER not available");
            }

            sensorManager.registerListener(accelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (prefUtils.getBoolean(R.string.pref_is_face_down_enable, false)) {
            // sensorManager is still null if the preference was off at onResume and turned on
            // before onPause.
            if (sensorManager != null) {
                sensorManager.unregisterListener(accelerometerListener);
            }
        }
    }

    public boolean isAppPurchased() {
        // True when either flag is set. Both default to false, so a fresh install counts as not
        // purchased.
        if (prefUtils.getBoolean(R.string.pref_is_ad_feature_apply, false) || prefUtils.getBoolean(R.string.pref_is_purchased, false)) {
            return true;
        } else {
            return false;
        }
    }
}
