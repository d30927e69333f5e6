/*
 * Lets the user set a security email address. A tap on save checks the field, checks network
 * access, then runs a background task that posts the stored device details and the email as JSON
 * to the server's "add_device" endpoint. When the reply's status is true, the email the server
 * returns is written into the field and saved. The field prefUtils declared here hides the
 * inherited one; both are built from this activity. Like the other lock screens, it closes the
 * task when the user leaves or the screen turns off.
 */
package calculator.applock.gallery.vault.locks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class ChangeSecurityEmailActivity extends BaseActivity {
    String TAG = getClass().getSimpleName();
    EditText securityEmailEdit;
    Button saveBtn;
    PrefUtils prefUtils;
    /**
     * Set from the reply's status flag in onPostExecute.
     */
    private boolean success;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_security_email);
        securityEmailEdit = (EditText) findViewById(R.id.securityEmailEdit);
        saveBtn = (Button) findViewById(R.id.saveBtn);
        prefUtils = new PrefUtils(this);
        // Prefills the field with the saved email when one exists.
        if (prefUtils.getString(R.string.pref_key_security_email) != null) {
            securityEmailEdit.setText(prefUtils.getString(R.string.pref_key_security_email));
        }


        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (securityEmailEdit.getText().toString().trim().length() == 0) {
                    securityEmailEdit.setError("Enter valid Email");
                } else if (!securityEmailEdit.getText().toString().matches(Patterns.EMAIL_ADDRESS.toString())) {
                    securityEmailEdit.setError("Enter valid Email");
                } else {
                    if (Utility.isNetworkAvailable(ChangeSecurityEmailActivity.this)) {
                        // A fresh task is created for each tap, because an AsyncTask instance runs
                        // only once.
                        new ChangeSecurityEmail().execute();
                    } else {
                        Toast.makeText(ChangeSecurityEmailActivity.this, R.string.internet_connection, Toast.LENGTH_SHORT).show();

                    }
                }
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

        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();

    }

    class ChangeSecurityEmail extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Captured when the task is constructed on the UI thread, so later edits do not change the
         * request.
         */
        String email = securityEmailEdit.getText().toString().trim();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ChangeSecurityEmailActivity.this);
            progressDialog.setMessage("Loading..");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject postDataParams;
            String content = null;
            try {
                URL url = new URL(Utility.URL + "add_device");
                postDataParams = new JSONObject();
                // Device fields come from preferences written elsewhere. With org.json, a null
                // value passed to put leaves that key out.
                postDataParams.put("device", prefUtils.getString(R.string.pref_device_id));
                postDataParams.put("brand", prefUtils.getString(R.string.pref_brand));
                postDataParams.put("product", prefUtils.getString(R.string.pref_product));
                postDataParams.put("version_sdk", prefUtils.getString(R.string.pref_version));
                postDataParams.put("email", email);


                HttpURLConnection conn = (HttpURLConnection)
                        url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                conn.setDoInput(true);

                conn.connect();

                DataOutputStream outputStream;
                outputStream = new DataOutputStream(
                        conn.getOutputStream());

                outputStream.writeBytes(postDataParams.toString());

                // Clean up
                outputStream.flush();
                outputStream.close();


                // Reply lines are joined with no separators. content starts as "", so an empty
                // body returns "" rather than null.
                InputStream inputStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
                String temp;
                content = "";
                while ((temp = bReader.readLine()) != null) {
                    content += temp;
                }
                bReader.close();
                conn.disconnect();
                return content;

            } catch (Exception e) {
                // Any failure (connection, HTTP error stream, or JSON) yields null, which
                // onPostExecute skips.
                e.printStackTrace();
                content = null;
            }

            return content;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // A null response only dismisses the dialog and keeps the screen open so the user can
            // retry.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    success = jsonObject.getBoolean(Utility.STATUS);

                    if (success) {
                        // The server's copy of the email replaces what was typed before it is
                        // saved.
                        JSONObject registerApp = jsonObject.getJSONObject("register_app");
                        String senderEmail = registerApp.getString("email");
                        securityEmailEdit.setText(senderEmail);
                        prefUtils.put(R.string.pref_key_security_email, securityEmailEdit.getText().toString().trim());
                        prefUtils.apply();
                    }

                    // Runs for both true and false status. Only a parse failure, such as a missing
                    // status key or a missing register_app object, keeps the screen open.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
