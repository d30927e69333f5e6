package calculator.applock.gallery.vault.locks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.AppListAdapter;
import calculator.applock.gallery.vault.adapter.OnEventListener;
import calculator.applock.gallery.vault.adapter.ProfileAdapter;
import calculator.applock.gallery.vault.adapter.TimeLockAdapter;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.data.TimeLock;
import calculator.applock.gallery.vault.data.UserProfile;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// The Apps tile: three pages (apps to lock with search, profiles, time locks) switched by buttons.
public class AppListActivity extends BaseActivity implements OnEventListener, SearchView.OnQueryTextListener, View.OnClickListener {
    static final int PAGE_APPS = 0;
    static final int PAGE_PROFILES = 1;
    static final int PAGE_TIME_LOCK = 2;
    static final int REQUEST_CODE_ADD_PROFILE = 1301;

    RecyclerView appListRecyclerView, profileRecyclerView, timeLockRecyclerView;
    ProgressBar progressBar;
    Button btnTabApps, btnTabProfiles, btnTabTimeLock, btnAdd;
    AppListAdapter appListAdapter;
    ProfileAdapter profileAdapter;
    TimeLockAdapter timeLockAdapter;
    List<TimeLock> timeLocks;
    int page = PAGE_APPS;
    boolean isLoading;
    private DatabaseHelper databaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        appListRecyclerView = (RecyclerView) findViewById(R.id.app_list_recycler_view);
        profileRecyclerView = (RecyclerView) findViewById(R.id.profile_recycler_view);
        timeLockRecyclerView = (RecyclerView) findViewById(R.id.time_lock_recycler_view);
        btnTabApps = (Button) findViewById(R.id.btn_tab_apps);
        btnTabProfiles = (Button) findViewById(R.id.btn_tab_profiles);
        btnTabTimeLock = (Button) findViewById(R.id.btn_tab_time_lock);
        btnAdd = (Button) findViewById(R.id.btn_add);

        appListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        profileRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        timeLockRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        profileAdapter = new ProfileAdapter(this, loadProfiles(), getHelper());
        profileRecyclerView.setAdapter(profileAdapter);
        timeLocks = loadTimeLocks();
        timeLockAdapter = new TimeLockAdapter(this, timeLocks, getHelper());
        timeLockRecyclerView.setAdapter(timeLockAdapter);
        // Loading starts in the constructor and reports through startLoading / onLoadComplete.
        appListAdapter = new AppListAdapter(this, this, getHelper());
        appListRecyclerView.setAdapter(appListAdapter);

        btnTabApps.setOnClickListener(this);
        btnTabProfiles.setOnClickListener(this);
        btnTabTimeLock.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        showPage(PAGE_APPS);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tab_apps:
                // Profiles and time locks change the lock flags, so the apps are read again.
                appListAdapter = new AppListAdapter(this, this, getHelper());
                appListRecyclerView.setAdapter(appListAdapter);
                showPage(PAGE_APPS);
                break;
            case R.id.btn_tab_profiles:
                showPage(PAGE_PROFILES);
                break;
            case R.id.btn_tab_time_lock:
                showPage(PAGE_TIME_LOCK);
                break;
            case R.id.btn_add:
                if (page == PAGE_PROFILES) {
                    Intent intent = new Intent(this, AddNewProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivityForResult(intent, REQUEST_CODE_ADD_PROFILE);
                } else {
                    addTimeLock();
                }
                break;
        }
    }

    private void showPage(int page) {
        this.page = page;
        btnTabApps.setEnabled(page != PAGE_APPS);
        btnTabProfiles.setEnabled(page != PAGE_PROFILES);
        btnTabTimeLock.setEnabled(page != PAGE_TIME_LOCK);
        progressBar.setVisibility(page == PAGE_APPS && isLoading ? View.VISIBLE : View.GONE);
        appListRecyclerView.setVisibility(page == PAGE_APPS && !isLoading ? View.VISIBLE : View.GONE);
        profileRecyclerView.setVisibility(page == PAGE_PROFILES ? View.VISIBLE : View.GONE);
        timeLockRecyclerView.setVisibility(page == PAGE_TIME_LOCK ? View.VISIBLE : View.GONE);
        btnAdd.setVisibility(page == PAGE_APPS ? View.GONE : View.VISIBLE);
        btnAdd.setText(page == PAGE_PROFILES ? R.string.apps_add_profile : R.string.apps_add_time_lock);
    }

    // A new time lock: now, no days, off, on the first saved profile; its row edits these.
    private void addTimeLock() {
        try {
            UserProfile userProfile = getHelper().getUserProfilesDao().queryBuilder().queryForFirst();
            Calendar now = Calendar.getInstance();
            TimeLock timeLock = new TimeLock("" + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE), "",
                    userProfile.getProfileName(), userProfile, false);
            getHelper().getTimeLockDao().create(timeLock);
            timeLocks.add(timeLock);
            timeLockAdapter.notifyDataSetChanged();
            timeLockRecyclerView.scrollToPosition(timeLocks.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<UserProfile> loadProfiles() {
        try {
            return getHelper().getUserProfilesDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private List<TimeLock> loadTimeLocks() {
        try {
            return getHelper().getTimeLockDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddNewProfileActivity answers ADD_PROFILE (new) or UPDATE_PROFILE (edit).
        if (resultCode == RESULT_OK && data != null
                && (data.getBooleanExtra(Utility.ADD_PROFILE, false) || data.getBooleanExtra(Utility.UPDATE_PROFILE, false))) {
            profileAdapter.setData(loadProfiles());
            // Time-lock rows show their profile's name, which an edit may have changed.
            timeLocks = loadTimeLocks();
            timeLockAdapter.setData(timeLocks);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        appListAdapter.filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        appListAdapter.filter(newText);
        if (newText.length() > 0 && page != PAGE_APPS) {
            showPage(PAGE_APPS);
        }
        return true;
    }

    @Override
    public void startLoading() {
        isLoading = true;
        showPage(page);
    }

    @Override
    public void onLoadComplete() {
        isLoading = false;
        showPage(page);
    }

    @Override
    public void onDirtyStateChanged(boolean dirty) {
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
