/*
 * Lists stored break-in alert images, newest first, from the ORMLite database, and offers a switch
 * that stores whether break-in alerts are on. The adapter gets both the list and the DAO, and a
 * swipe helper wraps the adapter so row gestures go through it. hideView switches between the
 * empty message and the list based on the list size. A banner ad loads unless isAppPurchased is
 * true, and a one-time hint points at the switch. Leaving via Home or turning the screen off
 * closes the task, and destruction starts a backup and releases the database helper.
 */
package calculator.applock.gallery.vault.locks;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.BreakInAlertAdapter;
import calculator.applock.gallery.vault.adapter.swipeHelper.SimpleItemTouchHelperCallback;
import calculator.applock.gallery.vault.data.BreakInAlertImage;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.inappbilling.ADRefresh;
import calculator.applock.gallery.vault.receiver.BackupIntentService;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class BreakInAlertActivity extends BaseActivity implements ADRefresh {
    RecyclerView breakInAlertRecyclerView;
    ArrayList<BreakInAlertImage> breakInAlertImages;
    SwitchCompat breakinalertSwitch;
    PrefUtils prefs;
    TextView breakInAlertEmpty;
    /**
     * Acquired lazily by getHelper and released in onDestroy. Null means no helper is held.
     */
    private DatabaseHelper databaseHelper = null;
    AdView adview;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_in_alert);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.breakInAlert_background)));
        prefs = new PrefUtils(this);

        adview = (AdView) findViewById(R.id.adView);
        // The ad view must be looked up before refreshAds, which hides it or loads into it.
        refreshAds();

        breakinalertSwitch = (SwitchCompat) findViewById(R.id.breakinalertSwitch);


        // The stored state is set before the listener is attached, so this call triggers no write.
        breakinalertSwitch.setChecked(prefs.getBoolean(R.string.pref_key_break_in_alert, false));

        presentShowcaseView(1000);
        breakinalertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed limits saving to real taps, so programmatic setChecked calls do not
                // write the preference.
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_key_break_in_alert, isChecked);
                    prefs.apply();
                }
            }
        });
        breakInAlertRecyclerView = (RecyclerView) findViewById(R.id.breakinalert_recycler_view);
        breakInAlertEmpty = (TextView) findViewById(R.id.breakinalert_empty);
        breakInAlertRecyclerView.setHasFixedSize(true);
        breakInAlertRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        try {
            Dao<BreakInAlertImage, Integer> breakInAlertDao = getHelper().getBreakInAlertImageDao();
            // orderBy with false sorts descending, so the latest "time" comes first. If the query
            // throws, the list stays null and none of the list setup below runs.
            breakInAlertImages = (ArrayList<BreakInAlertImage>) breakInAlertDao.queryBuilder().orderBy("time", false).query();
            // Needs breakInAlertImages set first, because hideView reads its size.
            hideView();
            BreakInAlertAdapter breakInAlertAdapter = new BreakInAlertAdapter(this, breakInAlertImages, breakInAlertDao);

            breakInAlertRecyclerView.setAdapter(breakInAlertAdapter);

            // The callback forwards swipe and move gestures on the list to the adapter.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(breakInAlertAdapter);
            ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(breakInAlertRecyclerView);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // A backup is started every time this screen is destroyed, before the database helper is
        // released.
        BackupIntentService.startActionBackup(this);
        if (databaseHelper != null) {
            // OpenHelperManager counts acquisitions. This one release matches the single getHelper
            // acquisition, and nulling the field keeps it from being released twice.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Get a helper for this action.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Fires when the user leaves with Home or a similar action, and closes the whole task
        // rather than just this screen.
        finishAffinity();
    }

    @Override
    protected void onPause() {

        // A pause caused by the screen turning off closes the task.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();

    }

    public void hideView() {
        // An empty list shows the message and removes the list from layout.
        if (breakInAlertImages.size() == 0) {
            breakInAlertEmpty.setVisibility(View.VISIBLE);
            breakInAlertRecyclerView.setVisibility(View.GONE);
        } else {
            breakInAlertEmpty.setVisibility(View.GONE);
            breakInAlertRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshAds() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Utility.md5(android_id).toUpperCase();

        new PrefUtils(this);
        // The purchased path hides the banner without requesting anything. Otherwise the banner is
        // shown only once onAdLoaded reports an ad.
        if (isAppPurchased()) {
            adview.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adview.loadAd(adRequest);
            adview.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adview.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    private void presentShowcaseView(int withDelay) {
        // singleUse records the id "sequence_03" as shown, so the hint appears once, after the
        // given delay in milliseconds (1000 from onCreate).
        new MaterialShowcaseView.Builder(this)
                .setTarget(breakinalertSwitch)
                .setContentText("You can click here to ON break in alert to identify the Unauthorized person.")
                .setDelay(withDelay)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.color_light_black))
                .singleUse("sequence_03") // provide a unique ID used to ensure it is only shown once
                .show();
    }

}
