/*
 * Supplies two fixed tabs to a view pager: position 0 returns the installed-theme fragment and
 * position 1 the theme list fragment, both created once with the adapter and returned on every
 * call. getCount reports the tabCount given to the constructor, and any position other than 0 or 1
 * yields null.
 */
package calculator.applock.gallery.vault.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import calculator.applock.gallery.vault.locks.InstalledThemeListFragment;
import calculator.applock.gallery.vault.locks.ThemeListFragment;

public class ThemePagerAdapter extends FragmentStatePagerAdapter {
    int tabCount;
    InstalledThemeListFragment installedThemeListFragment = new InstalledThemeListFragment();
    ThemeListFragment themeListFragment = new ThemeListFragment();

    public ThemePagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return installedThemeListFragment;
            case 1:
                return themeListFragment;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
