/*
 * Registers this device with a remote service by POSTing a JSON object of device details plus an
 * email, then records the registration locally. The constructor captures the device details right
 * away, so the values sent are the same ones saved later. doInBackground sends the request and
 * returns the raw response text, or null on any error. onPostExecute reads the status flag and, on
 * success, stores the details in preferences. When the context is a LockActivity, it then replaces
 * that screen with SecurityQuestionActivity, whatever the status.
 */
package calculator.applock.gallery.vault.locks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SaveEmailAddress extends AsyncTask<String, String, String> {
    /**
     * The context's runtime type decides whether onPostExecute navigates.
     */
    Context context;
    /**
     * Holds the status from the response; false until onPostExecute parses one.
     */
    boolean success;
    String versionSdk;
    String TAG = getClass().getSimpleName();
    String device = null;
    PrefUtils prefUtils;
    String product;
    String brand;
    String email;

    public SaveEmailAddress(Context context, String email) {
        this.context = context;
        this.email = email;
        prefUtils = new PrefUtils(context);
        // Runs on the thread that creates the task, before execute, so the fields are set when
        // doInBackground reads them.
        getDeviceInfo(context);
    }

    public void getDeviceInfo(Context context) {
        versionSdk = String.valueOf(Build.VERSION.SDK_INT);
        device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        product = Build.PRODUCT;
        brand = Build.BRAND;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String content = null;
        try {
            // The endpoint is Utility.URL with "add_device" appended.
            URL url = new URL(Utility.URL + "add_device");
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("device", device);
            postDataParams.put("brand", brand);
            postDataParams.put("product", product);
            postDataParams.put("version_sdk", versionSdk);
            // A failed package lookup throws into the catch below and returns null, so nothing is
            // sent.
            postDataParams.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            postDataParams.put("email", email);
            postDataParams.put("packageName", context.getPackageName());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so non-ASCII characters in
            // the JSON text are not sent as UTF-8.
            outputStream.writeBytes(postDataParams.toString());
            outputStream.flush();
            outputStream.close();
            InputStream inputStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
            content = "";
            String temp;
            // Response lines are joined without separators.
            while ((temp = bReader.readLine()) != null) {
                content = content + temp;
            }
            bReader.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // A null result makes onPostExecute do nothing, so no preferences are written and no
            // navigation happens.
            content = null;
        }
        return content;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (response != null) {
            try {
                Log.i(TAG, "onPostExecute: " + response);
                JSONObject mainJsonObject = new JSONObject(response);
                // getBoolean throws if the status key is missing or not a boolean; the catch then
                // skips both saving and navigation.
                success = mainJsonObject.getBoolean(Utility.STATUS);

                if (success) {
                    // Saves the registration flag first, then the SDK version, ANDROID_ID, product
                    // and brand captured in the constructor.
                    prefUtils.put(R.string.pref_is_registered, true).apply();
                    prefUtils.put(R.string.pref_version, versionSdk);
                    prefUtils.put(R.string.pref_device_id, device);
                    prefUtils.put(R.string.pref_product, product);
                    prefUtils.put(R.string.pref_brand, brand);
                    prefUtils.apply();
                }
                // Runs for a true or a false status alike; only a null response or an exception
                // skips it.
                if (context instanceof LockActivity) {
                    ((LockActivity) context).finish();
                    Intent intent = new Intent(context, SecurityQuestionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
