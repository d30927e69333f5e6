// Shows the lock screen over a locked app in an overlay window; the right secret lets the app through.
package calculator.applock.gallery.vault.locks;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.AppInfo;
import calculator.applock.gallery.vault.data.BreakInAlertImage;
import calculator.applock.gallery.vault.data.DatabaseHelper;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;
import calculator.applock.gallery.vault.widget.PasswordView;
import calculator.applock.gallery.vault.widget.PatternView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Shows one overlay at a time for mPackageName. showLock builds it; a correct secret calls unlock,
 * which passes the package to AppLockService and stops this service; onDestroy removes the window.
 * A wrong secret can also store a front-camera photo and a database row.
 */
public class LockService extends Service {
    public enum ServiceState {NOT_BOUND, BINDING, BOUND}

    public enum LeftButtonAction {BACK, CANCEL}

    public enum RightButtonAction {CONTINUE, CONFIRM}

    public static final String EXTRA_PACKAGE_NAME = "package_name";
    /**
     * Resolved through Utility.createAppDir. It holds the break-in JPEGs, each named by its
     * capture time.
     */
    private static final String BREAK_IN_DIR = "/.appLockAndroidCalc/.breakIn";

    private WindowManager mWindowManager;
    /**
     * Overlay root. It is set to null when the window is removed or cannot be added.
     */
    private ViewGroup mRootView;
    /**
     * Holds the lock UI and is hidden while a fake cover sits above it.
     */
    private View mLockContainer;
    private ViewGroup mLockView;
    private TextView mTextDesc;
    private TextView mTextPassword;
    private PatternView mLockPatternView;
    private PasswordView mLockPasswordView;
    private LockPreferences options;
    private PrefUtils prefs;
    private String mPackageName;
    /**
     * Held only during one capture; while it is non-null, a second capture is refused.
     */
    private Camera mCamera;
    private DatabaseHelper databaseHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start carries the package to lock. START_NOT_STICKY means a killed lock is not
        // recreated without that extra.
        showLock(intent.getStringExtra(EXTRA_PACKAGE_NAME));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    private void showLock(String packageName) {
        // A repeat start for the package already shown keeps the overlay and any typed input. A
        // different package replaces it.
        if (mRootView != null && packageName.equals(mPackageName)) return;
        removeOverlay();
        mPackageName = packageName;
        // Settings are read again for each overlay.
        options = new LockPreferences(this);
        prefs = new PrefUtils(this);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A service has no activity theme, so the views are inflated through a wrapper that
        // carries the lock theme.
        LayoutInflater li = LayoutInflater.from(new ContextThemeWrapper(this, R.style.LockActivityTheme));
        mRootView = (ViewGroup) li.inflate(R.layout.lock_overlay, null);
        mLockContainer = mRootView.findViewById(R.id.lock_container);
        mLockView = (ViewGroup) mRootView.findViewById(R.id.lock_lockview);
        mTextDesc = (TextView) mRootView.findViewById(R.id.lock_tv_desc);
        ((TextView) mRootView.findViewById(R.id.lock_tv_title)).setText(getAppName(packageName));
        setAppIcon((ImageView) mRootView.findViewById(R.id.lock_iv_app_icon), packageName);
        setBackground((ImageView) mRootView.findViewById(R.id.lock_iv_background));
        // A type of 2 comes from the pattern setting in LockPreferences.
        if (options.type == 2) showPatternView(li);
        else showPasswordView(li);

        // The default of 3, like any value other than 1 or 2, shows no cover.
        int cover = prefs.getInteger(R.string.pref_is_fake_cover_selected, 3);
        if (cover == 1 || cover == 2) showFakeCover(li, cover);

        // Focus lets the root receive key events such as Back.
        mRootView.setFocusableInTouchMode(true);
        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on both down and up, but only the up sends the user home, so
                // one press acts once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) goHome();
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; older versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            mWindowManager.addView(mRootView, params);
            mRootView.requestFocus();
        } catch (Exception e) {
            // no permission to draw over other apps
            e.printStackTrace();
            // Cleared so that removeOverlay in onDestroy does not try to remove a view that was
            // never added.
            mRootView = null;
            stopSelf();
        }
    }

    private void removeOverlay() {
        if (mRootView != null) {
            mWindowManager.removeView(mRootView);
            mRootView = null;
        }
        // Cleared so that a later showLock for the same package builds a new overlay.
        mPackageName = null;
    }

    /* The look FakeCoverDemoActivity teaches: a long press on OK (1) or on the scanner (2) passes it */
    private void showFakeCover(LayoutInflater li, int cover) {
        // Inflated against mRootView for its layout params, but added only after the lock has been
        // hidden.
        final View coverView = li.inflate(R.layout.stop_fake_cover, mRootView, false);
        coverView.setClickable(true);
        coverView.findViewById(R.id.text_fake_cover_text).setVisibility(View.GONE);
        coverView.findViewById(R.id.layout_dialog).setVisibility(cover == 1 ? View.VISIBLE : View.GONE);
        coverView.findViewById(R.id.layout_finger).setVisibility(cover == 2 ? View.VISIBLE : View.GONE);
        // A long press on either control removes the cover and reveals the lock, which still needs
        // the secret.
        View.OnLongClickListener pass = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mRootView.removeView(coverView);
                mLockContainer.setVisibility(View.VISIBLE);
                return true;
            }
        };
        coverView.findViewById(R.id.btn_force_close).setOnLongClickListener(pass);
        coverView.findViewById(R.id.img_finger).setOnLongClickListener(pass);
        // A plain tap on OK leaves for the home screen, as Back does.
        coverView.findViewById(R.id.btn_force_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        // INVISIBLE keeps the lock laid out, so it reappears unchanged.
        mLockContainer.setVisibility(View.INVISIBLE);
        mRootView.addView(coverView);
    }

    private void showPatternView(LayoutInflater li) {
        li.inflate(R.layout.view_lock_pattern, mLockView, true);
        mLockPatternView = (PatternView) mLockView.findViewById(R.id.patternView);
        // Local bitmaps are looked up by theme name. A theme named t0 would use
        // t0_circle_selected, t0_circle and t0_circle_error, and a missing name gives id 0.
        if (options.theme.isLocal()) {
            mLockPatternView.setBitmapResources(
                    getMipmapResourcesId(options.theme.getName() + "_circle_selected"),
                    getMipmapResourcesId(options.theme.getName() + "_circle"),
                    getMipmapResourcesId(options.theme.getName() + "_circle_error"));
        } else {
            try {
                String themePackage = options.theme.getPackageName();
                // For a theme from another installed package, its three bitmaps are read by name
                // from that package's resources. If the package is gone, the pattern keeps its own
                // bitmaps.
                Resources res = getPackageManager().getResourcesForApplication(themePackage);
                mLockPatternView.setBitmaps(
                        BitmapFactory.decodeResource(res, res.getIdentifier("theme_selected", "mipmap", themePackage)),
                        BitmapFactory.decodeResource(res, res.getIdentifier("theme_normal", "mipmap", themePackage)),
                        BitmapFactory.decodeResource(res, res.getIdentifier("theme_wrong", "mipmap", themePackage)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        mLockPatternView.setSize(options.patternSize);
        mLockPatternView.setTactileFeedbackEnabled(options.vibration);
        mLockPatternView.setInStealthMode(options.patternStealth);
        mLockPatternView.setInErrorStealthMode(options.patternErrorStealth);
        mLockPatternView.setOnPatternListener(new PatternView.OnPatternListener() {
            // A new stroke cancels any pending clear and removes the wrong-pattern colouring.
            public void onPatternStart() {
                mLockPatternView.cancelClearDelay();
                mLockPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
            }

            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<PatternView.Cell> pattern) {
            }

            public void onPatternDetected(List<PatternView.Cell> pattern) {
                // Compares against the stored pattern string. When none is stored, no pattern
                // matches.
                if (mLockPatternView.getPatternString().equals(prefs.getString(R.string.pref_key_pattern))) {
                    unlock();
                } else {
                    mLockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                    wrongSecret();
                }
            }
        });
        mLockPatternView.onShow();
        mTextDesc.setText(R.string.lock_draw_pattern);
    }

    private void showPasswordView(LayoutInflater li) {
        // Both views are inflated without a parent and then added, so the dots text sits before
        // the keypad.
        mTextPassword = (TextView) li.inflate(R.layout.view_lock_number_textview, null);
        mLockView.addView(mTextPassword);
        mLockPasswordView = (PasswordView) li.inflate(R.layout.view_lock_number, null);
        mLockView.addView(mLockPasswordView);
        if (options.theme.isLocal()) {
            setThemeColorButtons();
        } else {
            try {
                String themePackage = options.theme.getPackageName();
                Resources res = getPackageManager().getResourcesForApplication(themePackage);
                // A theme package counts as having keypad images if it has num_button0_down.
                // Otherwise its colour tints the local buttons.
                if (res.getIdentifier("num_button0_down", "mipmap", themePackage) != 0) {
                    mLockPasswordView.setButtonBackgrounds(res, themePackage);
                } else {
                    setThemeColorButtons();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // When the theme package is not installed, plain local buttons are used without a
                // tint.
                mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
                e.printStackTrace();
            }
        }
        mLockPasswordView.setListener(new PasswordView.OnNumberListener() {
            public void onStart() {
            }

            // Unlocks as soon as the typed digits equal the stored password, without OK. Only OK
            // reports a wrong password.
            public void onNumberButton(String password) {
                showTypedPassword();
                if (password.equals(prefs.getString(R.string.pref_key_password))) unlock();
            }

            public void onOkButton() {
                if (mLockPasswordView.getPassword().equals(prefs.getString(R.string.pref_key_password))) {
                    unlock();
                } else {
                    // A wrong entry clears the input, redraws the dots as empty and runs the
                    // wrong-secret steps.
                    mLockPasswordView.clearPassword();
                    showTypedPassword();
                    wrongSecret();
                }
            }

            public void onOkButtonLong() {
            }

            // The delete keys only need the dots redrawn.
            public void onBackButton() {
                showTypedPassword();
            }

            public void onBackButtonLong() {
                showTypedPassword();
            }
        });
        mLockPasswordView.setTactileFeedbackEnabled(options.vibration);
        mLockPasswordView.setSwitchButtons(options.passwordSwitchButtons);
        mLockPasswordView.setOkButtonVisibility(View.VISIBLE);
        mTextDesc.setText(R.string.lock_enter_password);
    }

    private void setThemeColorButtons() {
        // Tints the num_norm drawable from resources, and getThemeColor must be a string that
        // Color.parseColor accepts, such as #FF0000. Without mutate(), other drawables loaded from
        // num_norm in this process share the tint.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.num_norm);
        drawable.setColor(Color.parseColor(options.theme.getThemeColor()));
        drawable.invalidateSelf();
        mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
    }

    /* One dot per digit typed */
    private void showTypedPassword() {
        // Example: a password of 1234 gives four '\0' chars, which become four bullets.
        mTextPassword.setText(new String(new char[mLockPasswordView.getPassword().length()]).replace('\0', '\u2022'));
    }

    private void unlock() {
        // AppLockService.onStartCommand calls unlockApp with this package. stopSelf then leads to
        // onDestroy, which removes the overlay.
        startService(new Intent(this, AppLockService.class).putExtra(AppLockService.EXTRA_UNLOCK, mPackageName));
        stopSelf();
    }

    private void wrongSecret() {
        // The message matches the lock type in use; type 2 is the pattern.
        mTextDesc.setText(options.type == 2 ? R.string.lock_wrong_pattern : R.string.lock_wrong_password);
        // Vibrates for 200 ms only when vibration is enabled.
        if (options.vibration) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
        // Break-in photos are taken only when that preference is on; it defaults to off.
        if (prefs.getBoolean(R.string.pref_key_break_in_alert, false)) {
            takeBreakInPhoto(mPackageName);
        }
    }

    /**
     * Opens the home screen and closes the lock. AppLockService shows the lock again the next time
     * the locked app comes to the front.
     */
    private void goHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        stopSelf();
    }

    /* A front-camera photo of whoever typed the wrong secret */
    private void takeBreakInPhoto(final String packageName) {
        if (mCamera != null) return; // a photo is being taken
        // The loop keeps the last front-facing index. With no front camera, no photo is taken.
        int front = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = i;
        }
        if (front < 0) return;
        try {
            mCamera = Camera.open(front);
            // The preview needs a target before takePicture. A SurfaceTexture that is not drawn
            // anywhere serves as one, so nothing appears on screen.
            mCamera.setPreviewTexture(new SurfaceTexture(0));
            mCamera.startPreview();
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Releasing the camera first frees it and lets a later wrong secret start a
                    // new capture.
                    camera.release();
                    mCamera = null;
                    saveBreakInPhoto(data, packageName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If open or preview fails, for example because the camera is in use, whatever was
            // opened is released and mCamera reset.
            if (mCamera != null) mCamera.release();
            mCamera = null;
        }
    }

    private void saveBreakInPhoto(byte[] jpeg, String packageName) {
        long time = System.currentTimeMillis();
        // The file name and the database row carry the same millisecond time.
        File file = new File(Utility.createAppDir(BREAK_IN_DIR), "breakin_" + time + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(jpeg);
            out.close();
            // The row is written only after the file has been written and closed without an
            // exception.
            getHelper().getBreakInAlertImageDao().create(
                    new BreakInAlertImage(file.getAbsolutePath(), getAppName(packageName), packageName, time));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* The name in the AppInfo table (also for the setting.* rows), else the package name */
    private String getAppName(String packageName) {
        try {
            // SelectArg binds the package name as a query parameter.
            List<AppInfo> rows = getHelper().getAppInfoDao().queryForEq("package_name", new SelectArg(packageName));
            if (!rows.isEmpty() && rows.get(0).getAppName() != null) return rows.get(0).getAppName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Radio keys are not installed packages, so they fall back to bundled icons. Other missing
     * packages keep the layout's icon.
     */
    private void setAppIcon(ImageView icon, String packageName) {
        try {
            icon.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            if (packageName.equals("setting.wifi")) icon.setImageResource(R.drawable.ic_wifi);
            else if (packageName.equals("setting.bluetooth")) icon.setImageResource(R.drawable.ic_bluetooth);
        }
    }

    /**
     * A local theme uses the mipmap named after it with _bg appended. A theme package uses its
     * theme_bg, or the bundled t0_bg if the package or the resource is missing.
     */
    private void setBackground(ImageView background) {
        if (options.theme.isLocal()) {
            background.setImageResource(getMipmapResourcesId(options.theme.getName() + "_bg"));
        } else {
            try {
                Resources res = getPackageManager().getResourcesForApplication(options.theme.getPackageName());
                int id = res.getIdentifier("theme_bg", "mipmap", options.theme.getPackageName());
                Utility.setBackgroundDrawable(background, res.getDrawable(id));
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                background.setImageResource(R.mipmap.t0_bg);
            }
        }
    }

    /**
     * Returns 0 when no mipmap has that name.
     */
    private int getMipmapResourcesId(String name) {
        return getResources().getIdentifier(name, "mipmap", getPackageName());
    }

    /**
     * Lazy, and released in onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}
