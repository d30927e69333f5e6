/*
 * Lets the user configure a face-down action. A switch stores whether the feature is on, and a row
 * opens a single-choice dialog of action types. The type is saved as pref_face_down_type: 0 at
 * once, 1 after an app is picked and 2 after a valid URL is entered. For types 1 and 2 the chosen
 * package name or URL goes into the shared pref_face_down_string. The whole task closes when the
 * user leaves or when the screen goes off during pause.
 */
package calculator.applock.gallery.vault.locks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.ArrayAdapterWithIcon;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import java.util.List;

public class FaceDownActivity extends BaseActivity {

    LinearLayout faceDownAction;
    SwitchCompat faceDownLock;
    PrefUtils prefs;
    /**
     * Reloaded from the string array resource on each showDialog call.
     */
    String[] items;
    /**
     * Index of the checked choice. It is seeded from the stored type each time the dialog opens
     * and updated on each tap.
     */
    int selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_down);
        prefs = new PrefUtils(this);
        faceDownAction = (LinearLayout) findViewById(R.id.faceDownAction);
        faceDownLock = findViewById(R.id.faceDownLock);
        faceDownAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        // Shows the stored flag, defaulting to off when it was never set.
        faceDownLock.setChecked(prefs.getBoolean(R.string.pref_is_face_down_enable, false));
        faceDownLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out changes not made by the user's press, such as the
                // setChecked call above, so only real toggles are saved.
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_is_face_down_enable, isChecked).commit();
                }
            }
        });
    }


    private void showDialog() {
        items = getResources().getStringArray(R.array.facedown_action);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Facedown Action");
        alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // selected starts at the stored type when the dialog opens, so pressing ok without
                // tapping keeps the choice shown checked.
                switch (selected) {
                    // Only type 0 is saved here. Types 1 and 2 are saved by the follow-up dialog,
                    // so backing out of it keeps the previous type.
                    case 0:
                        prefs.put(R.string.pref_face_down_type, 0).commit();
                        break;
                    case 1:
                        showAppDialog();
                        break;
                    case 2:
                        showDialogEdit();
                        break;
                }
            }
        });


        // Cancel saves nothing; any tapped but unconfirmed choice is dropped.
        alertDialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Logs with a default of -1, so an unset type shows up as -1 in the log, while the dialog
        // itself falls back to 0.
        Log.i("TAG", "showDialog: " + prefs.getInteger(R.string.pref_face_down_type, -1));
        selected = prefs.getInteger(R.string.pref_face_down_type, 0);
        alertDialog.setSingleChoiceItems(items, prefs.getInteger(R.string.pref_face_down_type, 0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = which;
            }
        });

        alertDialog.show();
    }

    private void showAppDialog() {
        // Lists every installed package. The final list is captured, so the clicked row index maps
        // straight back to its PackageInfo.
        final List<PackageInfo> apps = getPackageManager().getInstalledPackages(0);
        final ListAdapter adapter = new ArrayAdapterWithIcon(this, apps);

        new AlertDialog.Builder(this)

                .setTitle("Select App")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        if (item >= 0) {
                            // A tap on any row saves type 1 and that row's package name, then the
                            // dialog closes.
                            prefs.put(R.string.pref_face_down_type, 1).commit();
                            prefs.put(R.string.pref_face_down_string, apps.get(item).packageName).apply();
                        }
                    }
                }).show();
    }

    private void showDialogEdit() {
        final EditText urlEditText = new EditText(this);
        // The stored string is shared between types, so after an app was picked this field starts
        // with that package name rather than a URL.
        urlEditText.setText(prefs.getString(R.string.pref_face_down_string) != null ? prefs.getString(R.string.pref_face_down_string) : "");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter Website URL")
                .setMessage("Enter your URL here")
                .setView(urlEditText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        // The positive button exists only after show. Replacing its listener keeps the dialog open
        // when input is rejected; for example, an empty field only shows the toast.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(urlEditText.getText()) && Patterns.WEB_URL.matcher(urlEditText.getText()).matches()) {
                    // Type 2 and the URL are committed together only when the text is non-empty
                    // and matches Patterns.WEB_URL.
                    prefs.put(R.string.pref_face_down_type, 2).commit();
                    prefs.put(R.string.pref_face_down_string, urlEditText.getText().toString()).commit();
                    dialog.dismiss();
                } else {
                    Toast.makeText(FaceDownActivity.this, "Enter Valid URL", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so leaving the app does not return to this screen.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // When pause comes from the screen turning off, the task is closed as well, so the screen
        // is not shown again on wake.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
