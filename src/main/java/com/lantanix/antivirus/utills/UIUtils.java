// Scanner helpers: extra names, screen state, the theme's primary colours and the status bar colour.
package com.lantanix.antivirus.utills;

import android.app.Activity;
import android.util.TypedValue;
import android.view.WindowManager;

import calculator.applock.gallery.vault.utils.Utility;

import com.lantanix.antivirus.R;

public class UIUtils {
    public static final String APP_SCANNED = "app_scanned";
    public static final String IS_PROTECTED = "is_protected";
    public static final String VIRUS_APP = "virus_app";

    public static boolean isScreenOn(Activity activity) {
        return Utility.isScreenOn(activity);
    }

    public static int getColorPrimary(Activity activity) {
        return getThemeColor(activity, R.attr.colorPrimary);
    }

    public static int getColorPrimaryDark(Activity activity) {
        return getThemeColor(activity, R.attr.colorPrimaryDark);
    }

    // Read from the activity's current theme, so a later setTheme changes the answer.
    private static int getThemeColor(Activity activity, int attr) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public static void changeStatusBarColor(Activity activity, int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }
}
