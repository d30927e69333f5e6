// The Themes tile: installed themes and server themes on two pages.
package calculator.applock.gallery.vault.locks;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.adapter.ThemePagerAdapter;
import calculator.applock.gallery.vault.utils.Utility;

public class ChooseThemeActivity extends BaseActivity {
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_theme);
        getSupportActionBar().setTitle(R.string.title_themes);
        // The page count passed to the adapter is the number of titles, here 2, and
        // titles[position] labels each page.
        final String[] titles = {getString(R.string.themes_installed), getString(R.string.themes_online)};
        viewPager = (ViewPager) findViewById(R.id.theme_view_pager);
        // The pager strip reads the page titles from the adapter.
        viewPager.setAdapter(new ThemePagerAdapter(getSupportFragmentManager(), titles.length) {
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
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
