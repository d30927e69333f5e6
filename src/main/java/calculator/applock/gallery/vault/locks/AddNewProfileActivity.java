/*
 * Screen for creating a named profile of selected apps, or editing an existing one, saved through
 * ORMLite DAOs from a DatabaseHelper obtained on first use. Edit mode is chosen when the intent
 * carries both the profile and its app list; the adapter then starts from that list and the name
 * field is shown. Save sends the adapter's current selection either to updateProfile, which diffs
 * it against the original list, or to a name dialog whose Add button calls addProfileData. Both
 * save paths return RESULT_OK with a flag extra and finish. Search text filters the adapter, and
 * startLoading and onLoadComplete swap the progress bar and the list.
 */
package calculator.applock.gallery.vault.locks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.OnEventListener;
import calculator.applock.gallery.vault.adapter.ProfileAppListAdapter;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.data.UserProfileApps;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class AddNewProfileActivity extends BaseActivity implements OnEventListener, SearchView.OnQueryTextListener {

    private RecyclerView appListRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button btnSave;
    private CheckBox chkSelectAll;
    private EditText updateProfileName;
    private DatabaseHelper databaseHelper;
    Dao<UserProfile, Integer> profileDao;
    Dao<UserProfileApps, Integer> profileAppsDao;
    String TAG = getClass().getSimpleName();
    ProgressBar progressBar;
    ProfileAppListAdapter profileAppListAdapter;
    /**
     * In edit mode this holds the profile's original apps; when adding it stays empty. It is the
     * baseline that updateProfile diffs the new selection against.
     */
    ArrayList<UserProfileApps> userProfileAppsList = new ArrayList<>();
    UserProfile userProfile;
    /**
     * Set once in initializeControls; sends Save to updateProfile instead of the name dialog.
     */
    boolean isEditProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initializeControls();
    }

    private void initializeControls() {

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnSave = (Button) findViewById(R.id.btn_save);
        updateProfileName = (EditText) findViewById(R.id.update_profile_name);
        chkSelectAll = (CheckBox) findViewById(R.id.chk_select_all);
        appListRecyclerView = (RecyclerView) findViewById(R.id.appListRecyclerView);
        appListRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        appListRecyclerView.setLayoutManager(mLayoutManager);

        try {
            // Edit mode when both the profile and its apps were passed in
            if (getIntent().getSerializableExtra(Utility.ACTION_EDIT_PROFILE) != null
                    && getIntent().getSerializableExtra(Utility.ACTION_EDIT_PROFILE_APPS) != null) {
                // Both extras must be present and hold a UserProfile and an ArrayList of
                // UserProfileApps, or the casts here fail into the catch below.
                userProfile = (UserProfile) getIntent().getSerializableExtra(Utility.ACTION_EDIT_PROFILE);
                getSupportActionBar().setTitle(userProfile.getProfileName());
                userProfileAppsList = (ArrayList<UserProfileApps>) getIntent().getSerializableExtra(Utility.ACTION_EDIT_PROFILE_APPS);
                isEditProfile = true;
                profileAppListAdapter = new ProfileAppListAdapter(AddNewProfileActivity.this,
                        AddNewProfileActivity.this, getHelper(), userProfileAppsList);
                appListRecyclerView.setAdapter(profileAppListAdapter);
                updateProfileName.setVisibility(View.VISIBLE);
                updateProfileName.setText(userProfile.getProfileName());

                // The Guest profile keeps its name: the field is shown with that name but cannot
                // be edited.
                if (userProfile.getProfileName().equals("Guest")) {
                    updateProfileName.setEnabled(false);
                }

            } else {
                // Add mode builds the adapter over the empty field list.
                profileAppListAdapter = new ProfileAppListAdapter(AddNewProfileActivity.this,
                        AddNewProfileActivity.this, getHelper(), userProfileAppsList);
                appListRecyclerView.setAdapter(profileAppListAdapter);
                isEditProfile = false;
            }
        } catch (Exception e) {
            // A failure here is only printed; isEditProfile keeps whatever value it had reached,
            // false by default.
            e.printStackTrace();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local list shadows the field, so the field still holds the original apps
                // for the diff in updateProfile.
                ArrayList<UserProfileApps> userProfileAppsList = profileAppListAdapter.getSelectedAppsList();

                try {
                    if (isEditProfile) {
                        updateProfile(userProfile, userProfileAppsList);
                    } else {
                        // An empty selection is refused only when adding; in edit mode it is
                        // allowed and deletes every saved app of the profile.
                        if (userProfileAppsList.size() > 0) {
                            alertDialog(userProfileAppsList);
                        } else {
                            Toast.makeText(AddNewProfileActivity.this, "Please choose one", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The null check covers an adapter that was never built because setup failed.
                if (profileAppListAdapter != null) {
                    if (isChecked) {
                        profileAppListAdapter.checkAll(true);
                    } else {
                        profileAppListAdapter.checkAll(false);
                    }
                }
            }
        });
    }

    /**
     * Applies the edited name and the new selection to an existing profile. Saved apps are
     * reconciled in two passes with List.contains, so they depend on how UserProfileApps defines
     * equality. Originals missing from the selection are deleted, and selected entries already
     * among the originals are dropped so that only new ones are created. Example: originals {A, B}
     * and selection {B, C} delete A and create C.
     */
    private void updateProfile(UserProfile userProfile, ArrayList<UserProfileApps> userProfileAppsList) {

        // As when adding, a profile needs a name.
        if (TextUtils.isEmpty(updateProfileName.getText().toString())) {
            updateProfileName.setError("Enter profile name");
            return;
        }
        try {
            userProfile.profileName = updateProfileName.getText().toString();
            profileDao = getHelper().getUserProfilesDao();
            // The rename is written before the app changes, so a later failure still leaves the
            // profile renamed.
            profileDao.update(userProfile);
            profileAppsDao = getHelper().getUserProfileAppsDao();

            try {
                // Remove apps that were deselected
                ArrayList<UserProfileApps> appToRemove = new ArrayList<>();
                for (UserProfileApps userProfileApps : this.userProfileAppsList) {
                    if (!userProfileAppsList.contains(userProfileApps))
                        appToRemove.add(userProfileApps);
                }
                // A failed delete is caught here so the insert step below still runs.
                profileAppsDao.delete(appToRemove);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Keep only newly selected apps for insertion
            Iterator<UserProfileApps> itr = userProfileAppsList.iterator();
            while (itr.hasNext()) {
                UserProfileApps userProfileApps = itr.next();
                if (this.userProfileAppsList.contains(userProfileApps)) {
                    // Removing through the iterator shrinks the list in place without a
                    // ConcurrentModificationException.
                    itr.remove();
                } else {
                    // Each new entry is linked to this profile before it is created.
                    userProfileApps.setUserProfile(userProfile);
                }
            }

            // Creates all remaining entries in one call; an empty list adds nothing.
            profileAppsDao.create(userProfileAppsList);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // UPDATE_PROFILE tells the caller an existing profile changed; addProfileData sends
            // ADD_PROFILE instead.
            intent.putExtra(Utility.UPDATE_PROFILE, true);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the new profile's name before anything is saved. Add proceeds only with non-empty
     * text; an empty name shows a toast and an error hint and saves nothing.
     */
    private void alertDialog(final ArrayList<UserProfileApps> userProfileAppsList) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AddNewProfileActivity.this);
        final AlertDialog alertDialog = builder.create();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View subView = layoutInflater.inflate(R.layout.add_new_profile_dialog, null);
        final EditText editProfileName = (EditText) subView.findViewById(R.id.edit_profile_name);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (TextUtils.isEmpty(editProfileName.getText().toString())) {
                    Toast.makeText(AddNewProfileActivity.this, "Enter profile name", Toast.LENGTH_SHORT).show();
                    editProfileName.setError("Enter profile name");
                } else {
                    addProfileData(editProfileName.getText().toString(), userProfileAppsList);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                alertDialog.dismiss();
                Toast.makeText(AddNewProfileActivity.this, "Cancel", Toast.LENGTH_LONG).show();
            }
        });
        // The dialog cannot be cancelled with Back, so it closes only through its buttons.
        builder.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        builder.setView(subView);
        builder.show();

    }

    /**
     * Creates the profile first, so it exists before each selected app is linked to it and created
     * one at a time. New profiles start deactivated. On success it returns ADD_PROFILE and
     * finishes; any failure is only printed and the screen stays open.
     */
    private void addProfileData(String profileName, ArrayList<UserProfileApps> userProfileAppsList) {

        try {

            UserProfile userProfile = new UserProfile();
            userProfile.profileName = profileName;
            userProfile.isActivated = false;

            profileDao = getHelper().getUserProfilesDao();
            profileDao.create(userProfile);

            for (int i = 0; i < userProfileAppsList.size(); i++) {
                profileAppsDao = getHelper().getUserProfileAppsDao();
                UserProfileApps userProfileApps = userProfileAppsList.get(i);
                userProfileApps.setUserProfile(userProfile);
                profileAppsDao.create(userProfileApps);
            }

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra(Utility.ADD_PROFILE, true);
            setResult(RESULT_OK, intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtains the ORMLite helper on first use and caches it; onDestroy releases it only if it was
     * obtained.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.profile_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        // Show the tutorial overlay once the menu is laid out
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                ShowcaseConfig config = new ShowcaseConfig();
                // Each showcase item waits 500 milliseconds before it appears.
                config.setDelay(500);

                // The sequence id lets the showcase library show this tutorial only once for that
                // id.
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(AddNewProfileActivity.this, "sequence_03");

                sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                    @Override
                    public void onShow(MaterialShowcaseView itemView, int position) {
                    }
                });

                sequence.setConfig(config);

                View view = findViewById(R.id.action_search);

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(AddNewProfileActivity.this).setTarget(view)
                        .setContentText("Search Apps by tapping this icon.").setDismissOnTouch(true)
                        .setMaskColour(getResources().getColor(R.color.color_light_black)).build());

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(AddNewProfileActivity.this).setTarget(chkSelectAll)
                        .setContentText("You can select all apps by checking this").setMaskColour(getResources().getColor(R.color.color_light_black))
                        .setDismissOnTouch(true).build());

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(AddNewProfileActivity.this).setTarget(btnSave).setContentText("Save your profile here.")
                        .setDismissOnTouch(true).setMaskColour(getResources().getColor(R.color.color_light_black)).withRectangleShape().build());
                // Items play in the order they were added: search, select all, then save.
                sequence.start();


            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the progress bar and shows the list; startLoading does the opposite.
     */
    public void onLoadComplete() {
        progressBar.setVisibility(View.GONE);
        appListRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDirtyStateChanged(boolean is_dirty) {
    }

    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        appListRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering is left to the adapter, both on submit and on every text change.
        profileAppListAdapter.filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        profileAppListAdapter.filter(newText);
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the user leaves the screen, this activity and those below it with the same affinity
        // are finished.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases only a helper that getHelper obtained, so the acquire and release calls on
        // OpenHelperManager stay paired.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
