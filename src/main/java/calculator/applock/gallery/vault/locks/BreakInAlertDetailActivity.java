/*
 * Loads every break-in image row, sorted by the time column descending, into a ViewPager and opens
 * at the position passed in the Intent. The database helper is taken lazily and released in
 * onDestroy. Leaving with the home key, or pausing while the screen is off, finishes the whole
 * task.
 */
package calculator.applock.gallery.vault.locks;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.BreakInPagerAdapter;
import calculator.applock.gallery.vault.data.BreakInAlertImage;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.utils.Utility;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

// Pages through the break-in images, newest first as in BreakInAlertActivity, from the one tapped.
public class BreakInAlertDetailActivity extends BaseActivity {
    ViewPager viewPager;
    ArrayList<BreakInAlertImage> breakInAlertImages = new ArrayList<>();
    private DatabaseHelper databaseHelper = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_in_alert_detail);
        viewPager = (ViewPager) findViewById(R.id.break_in_view_pager);
        try {
            // On a query error the list stays empty and the pager shows no pages.
            breakInAlertImages = (ArrayList<BreakInAlertImage>) getHelper().getBreakInAlertImageDao().queryBuilder().orderBy("time", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        viewPager.setAdapter(new BreakInPagerAdapter(this, breakInAlertImages));
        // The position indexes this same ordering. With no extra, the first image opens.
        viewPager.setCurrentItem(getIntent().getIntExtra(Utility.POSITION, 0));
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // finishAffinity closes this activity and the ones below it in the task.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // A pause caused by the screen turning off also closes the task.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
