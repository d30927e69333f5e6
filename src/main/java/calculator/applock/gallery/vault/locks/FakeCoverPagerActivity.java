// Settings' fake cover screen: one page per cover (dialog, fingerprint, none) with its switch.
package calculator.applock.gallery.vault.locks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.ViewPagerAdapter;
import calculator.applock.gallery.vault.utils.Utility;

public class FakeCoverPagerActivity extends BaseActivity {
    ViewPager viewPager;
    ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_cover_pager);
        getSupportActionBar().setTitle(R.string.title_fake_cover);
        viewPager = (ViewPager) findViewById(R.id.fake_cover_view_pager);
        // Page i takes entry i of the rank array, entry i of the title array and icon i. The icon
        // array holds three entries.
        adapter = new ViewPagerAdapter(this, getResources().getStringArray(R.array.fake_cover_rank),
                getResources().getStringArray(R.array.fake_cover_title),
                new int[]{android.R.drawable.ic_dialog_alert, android.R.drawable.ic_secure, android.R.drawable.ic_menu_close_clear_cancel});
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The demo stores the cover only on its long press: rebuild the pages from the preference.
        if (requestCode == 1200) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with the home key closes this activity and the ones below it in the task.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // A pause while the screen is off also closes the task.
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
