/*
 * Runs the setup of a pattern or number lock and then collects a security email. The "ACTION"
 * extra picks the flow. Create and update start a two-step entry: setupFirst takes the first
 * entry, setupSecond stores it, and doConfirm compares a second entry against it. The shared
 * fields options.type, mLeftButtonAction and mRightButtonAction record the lock mode and the
 * current step, and the footer buttons, the input listeners and the back key all branch on them. A
 * confirmed value is written through PrefUtils, and then the activity either exits (update) or
 * moves to the email view (create). Saving the email calls exitCreate, which starts AppLockService
 * and, for a new lock, can open SecurityQuestionActivity.
 */
package calculator.applock.gallery.vault.locks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;
import calculator.applock.gallery.vault.widget.PasswordView;
import calculator.applock.gallery.vault.widget.PatternView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*This is an activity for setting up the pattern or password lock and the security email*/
public class LockActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {
    /**
     * Minimum length for the first entry in setupSecond, applied both to the string
     * getPatternString returns and to the number password. A shorter entry gets a toast and the
     * step does not advance.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;
    private static final long PATTERN_DELAY = 1500;
    private Button mSaveButton;
    RelativeLayout lockContainer;
    private ImageView mViewBackground;
    private Button mLockTypeButton;
    String TAG = getClass().getSimpleName();
    private TextView lockTvTitle;
    private TextView lockTvDesc;
    private LinearLayout mFooterButtons;
    private LinearLayout layoutPasswordNext;
    private Button mLeftButton;
    private Button mRightButton;
    private ViewGroup mLockView;
    private PatternView mLockPatternView;
    private PasswordView mLockPasswordView;
    /**
     * Step state. setupFirst sets CANCEL and CONTINUE; setupSecond sets BACK and CONFIRM. onClick,
     * both input listeners and onBackPressed branch on these values.
     */
    private LockService.LeftButtonAction mLeftButtonAction;
    private LockService.RightButtonAction mRightButtonAction;
    private EditText mSecurityEmailEdit;
    private View mSecurityEmailView;
    private TextView mTextViewPassword;
    /**
     * Supplies the theme, pattern size, vibration and stealth flags. Its type field is overwritten
     * here: 2 when the pattern view is shown and 1 when the number view is shown. setupFirst,
     * setupSecond and doConfirm branch on that value.
     */
    private LockPreferences options;
    boolean isPatternVisible;
    /**
     * First entries kept by setupSecond so the confirm step can compare the second entry against
     * them. setupFirst resets them to null.
     */
    private String mNewPattern;
    private String mNewPassword;
    private PatternView.OnPatternListener mPatternListener;
    private PasswordView.OnNumberListener mPasswordListener;
    private long mTimeFirstFingerDown;
    private long mTimeViewShown;
    /**
     * Read from the "from" and "ACTION" extras. ACTION_CREATE and ACTION_UPDATE_PASSWORD run the
     * two-step lock entry, and "ACTION_SET_EMAIL" opens the email view directly. Most handlers
     * below compare action again before acting.
     */
    String fromActivity,action;
    // Set once the permission request is answered, so the email step shows whatever the answer.
    boolean isPermissionAnswered;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_lock);
       initializeControls();

    }

    /*This method initializes controls*/
    private void initializeControls() {
        // The preferences must exist before setBackground and showPatternView run, because both
        // read options.theme.
        options=new LockPreferences(this);
        setTheme(R.style.LockActivityTheme);
        lockContainer = (RelativeLayout) findViewById(R.id.lock_container);
        mLockView = (ViewGroup) findViewById(R.id.lock_lockview);
        mLockPatternView = (PatternView) findViewById(R.id.patternView);
        mViewBackground = (ImageView) findViewById(R.id.lock_iv_background);
        lockTvTitle = (TextView) findViewById(R.id.lock_tv_title);
        lockTvDesc = (TextView) findViewById(R.id.lock_tv_desc);
        mFooterButtons = (LinearLayout) findViewById(R.id.lock_footer_buttons);
        layoutPasswordNext=(LinearLayout)findViewById(R.id.layout_password_next) ;
        mLeftButton = (Button) findViewById(R.id.lock_footer_b_left);
        mRightButton = (Button) findViewById(R.id.lock_footer_b_right);
        mLockTypeButton = (Button) findViewById(R.id.lock_type_button);
        // An exception while reading extras or building the first view is only printed. The click
        // listeners below are still attached afterwards.
        try {
            if (getIntent() != null) {
                fromActivity = getIntent().getStringExtra("from");
                action = getIntent().getStringExtra("ACTION");

            }
            mPatternListener = new MyOnPatternListener();
            mPasswordListener = new MyOnNumberListener();
            setBackground();
            // The pattern view comes first in these flows, so the number-mode "next" layout is
            // hidden. showPatternView then calls setupFirst itself.
            if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD))
            {
                layoutPasswordNext.setVisibility(View.GONE);
                showPatternView();
            }
            else if(action.equals("ACTION_SET_EMAIL"))
            {

                showSecurityEmailView();
            }

        }catch (Exception e)
        {
           e.printStackTrace();
        }




        mRightButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mLockTypeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The save button is handled here too, but its listener is attached only in
        // showSecurityEmailView.
        switch (v.getId()) {
            case R.id.lock_footer_b_left:
                // In the confirm step the left button returns to the first entry. In any other
                // step it cancels through exitCreate, which still starts the lock service.
                if(mLeftButtonAction == LockService.LeftButtonAction.BACK)
                {
                    setupFirst();
                }else
                    exitCreate();
                break;
            case R.id.lock_footer_b_right:
                // The right button acts only in the create and update flows. CONTINUE stores the
                // first entry and CONFIRM checks the second one.
                if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD)) {
                    if (mRightButtonAction == LockService.RightButtonAction.CONTINUE)
                        setupSecond();
                    else
                        doConfirm();
                }
                break;
            case R.id.lock_type_button:
                // Switching type rebuilds the input view. In create and update flows this calls
                // setupFirst, so a first entry in progress is discarded and the user starts over.
                // The button label names the type it would switch to next.
                if (isPatternVisible) {
                    showPasswordView();
                    layoutPasswordNext.setVisibility(View.VISIBLE);
                    mLockTypeButton.setText(R.string.pattern_lock);
                } else {
                    showPatternView();
                    layoutPasswordNext.setVisibility(View.GONE);
                    mLockTypeButton.setText(R.string.number_lock);
                }
                break;
            case R.id.saveBtn:
                // An empty field or a failed match shows an error and stays on the view.
                // String.matches must match the whole untrimmed text against the platform
                // EMAIL_ADDRESS pattern, so trailing spaces fail here even though the saved value
                // is trimmed.
                if (mSecurityEmailEdit.getText().toString().trim().length() == 0)
                    mSecurityEmailEdit.setError("Enter valid Email");
                else if (!mSecurityEmailEdit.getText().toString().matches(android.util.Patterns.EMAIL_ADDRESS.toString()))
                    mSecurityEmailEdit.setError("Enter valid Email");
               else {
                // With a network, SaveEmailAddress is started and not awaited. Offline,
                // pref_is_registered is set to false and a toast is shown. In both cases the
                // trimmed email is stored locally and exitCreate runs immediately.
                PrefUtils prefUtils = new PrefUtils(this);
                if (Utility.isNetworkAvailable(this)) {
                    SaveEmailAddress saveEmailAddress = new SaveEmailAddress(this, mSecurityEmailEdit.getText().toString());
                    saveEmailAddress.execute();
                } else {
                    prefUtils.put(R.string.pref_is_registered, false);
                    prefUtils.apply();
                    Toast.makeText(this, R.string.internet_connection, Toast.LENGTH_LONG).show();
                }
                prefUtils.put(R.string.pref_key_security_email, mSecurityEmailEdit.getText().toString().trim());
                prefUtils.apply();
                    exitCreate();
            }
                break;
        }
    }


    /*This method show pattern view for the selecting pattern for the application*/

    private final boolean showPatternView() {
        // Clears the container and inflates a new pattern view into it. The field has to be
        // fetched again because inflation creates a new instance.
        mLockView.removeAllViews();
        ((LinearLayout) mLockView).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        LayoutInflater li = LayoutInflater.from(this);
        li.inflate(R.layout.view_lock_pattern, mLockView, true);
        mLockPatternView = (PatternView) mLockView.findViewById(R.id.patternView);
        mLockPatternView.setOnPatternListener(mPatternListener);

        // Set pattern bitmaps - selected, normal and error circles
        if (options.theme.isLocal()) {
            // A local theme loads its circles from this app's mipmaps by theme name plus suffix.
            // For example, a theme named blue looks up blue_circle_selected, blue_circle and
            // blue_circle_error. A missing name gives id 0 from getMipmapResourcesId.
            mLockPatternView.setBitmapResources(
                    getMipmapResourcesId(options.theme.getName() + "_circle_selected"),
                    getMipmapResourcesId(options.theme.getName() + "_circle"),
                    getMipmapResourcesId(options.theme.getName() + "_circle_error"));
        } else {
            // An external theme loads theme_normal, theme_selected and theme_wrong from the
            // theme's own package, passed to setBitmaps as selected, normal, error. If that
            // package cannot be found, setBitmaps is skipped and the view keeps the bitmaps it
            // already had.
            try {
                Resources res = getPackageManager().getResourcesForApplication(options.theme.getPackageName());
                int mDrawableResID = res.getIdentifier("theme_normal", "mipmap", options.theme.getPackageName());
                Bitmap normal = BitmapFactory.decodeResource(res, mDrawableResID);
                res = getPackageManager().getResourcesForApplication(options.theme.getPackageName());
                mDrawableResID = res.getIdentifier("theme_selected", "mipmap", options.theme.getPackageName());
                Bitmap selected = BitmapFactory.decodeResource(res, mDrawableResID);
                res = getPackageManager().getResourcesForApplication(options.theme.getPackageName());
                mDrawableResID = res.getIdentifier("theme_wrong", "mipmap", options.theme.getPackageName());
                Bitmap error = BitmapFactory.decodeResource(res, mDrawableResID);
                mLockPatternView.setBitmaps(selected, normal, error);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Size, haptics and both stealth modes come from the preferences before the view is shown.
        mLockPatternView.setSize(options.patternSize);
        mLockPatternView.setTactileFeedbackEnabled(options.vibration);
        mLockPatternView.setInStealthMode(options.patternStealth);
        mLockPatternView.setInErrorStealthMode(options.patternErrorStealth);
        mLockPatternView.onShow();
        mLockPatternView.setVisibility(View.VISIBLE);
        // Pattern mode must be recorded before setupFirst below, because setupFirst branches on
        // options.type.
        options.type = 2;
        isPatternVisible = true;
        if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD))
            setupFirst();
        return true;
    }

    /*This method show password view for the selecting password for the application*/
    private final boolean showPasswordView() {
        mLockView.removeAllViews();
        ((LinearLayout) mLockView).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The pattern view was removed above, so its reference is dropped. Number mode works only
        // through mLockPasswordView and mTextViewPassword.
        mLockPatternView = null;
        LayoutInflater li = LayoutInflater.from(this);
        // The digits display is added first and the keypad second. addView appends in that order,
        // so the display sits above the keypad.
        mTextViewPassword = (TextView) li.inflate(R.layout.view_lock_number_textview, null);
        mLockView.addView(mTextViewPassword);

        mLockPasswordView = (PasswordView) li.inflate(R.layout.view_lock_number, null);
        mLockView.addView(mLockPasswordView);

        isPatternVisible = false;

        try {
            // A local theme recolors the num_norm GradientDrawable with the theme color string,
            // which Color.parseColor reads, for example "#3F51B5". It then uses num_button as the
            // key background.
            if (options.theme.isLocal()) {
                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.num_norm);
                drawable.setColor(Color.parseColor(options.theme.getThemeColor()));
                drawable.invalidateSelf();
                mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
            } else {
                // An external theme uses its own keypad images if it has a num_button0_down
                // mipmap; otherwise it falls back to the recolored local drawable. getIdentifier
                // returns 0 when the name is absent, which passes the > -1 test, so getDrawable(0)
                // throws and the NotFoundException catch applies the fallback.
                try {
                    Resources res = getPackageManager().getResourcesForApplication(options.theme.getPackageName());
                    int mDrawableResID = res.getIdentifier("num_button0_down", "mipmap", options.theme.getPackageName());
                    try {
                        if (mDrawableResID > -1) {
                            Drawable myDrawable = res.getDrawable(mDrawableResID);
                            if (myDrawable != null) {
                                mLockPasswordView.setButtonBackgrounds(res, options.theme.getPackageName());
                            } else {
                                GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.num_norm);
                                drawable.setColor(Color.parseColor(options.theme.getThemeColor()));
                                drawable.invalidateSelf();
                                mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
                            }
                        } else {
                            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.num_norm);
                            drawable.setColor(Color.parseColor(options.theme.getThemeColor()));
                            drawable.invalidateSelf();
                            mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.num_norm);
                        drawable.setColor(Color.parseColor(options.theme.getThemeColor()));
                        drawable.invalidateSelf();
                        mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the theme package is not installed, the plain num_button background is
                    // used without recoloring.
                    mLockPasswordView.setButtonBackgrounds(R.drawable.num_button);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener and settings are applied after the background branches, so every theme path
        // ends up configured the same way.
        mLockPasswordView.setListener(mPasswordListener);

        // Set other settings
        mLockPasswordView.setTactileFeedbackEnabled(options.vibration);
        mLockPasswordView.setSwitchButtons(options.passwordSwitchButtons);
        mLockPasswordView.setVisibility(View.VISIBLE);
        // Number mode must be recorded before setupFirst below.
        options.type = 1;
        // During create and update the OK key is hidden. Entry advances through the footer button
        // or automatically at 8 digits. Other actions keep the OK key visible.
        if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD)) {
            mLockPasswordView.setOkButtonVisibility(View.INVISIBLE);
            setupFirst();
        }else
        mLockPasswordView.setOkButtonVisibility(View.VISIBLE);
        return true;
    }


    /**
     * Returning false leaves every key event to default handling.
     */
    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    private class MyOnPatternListener implements PatternView.OnPatternListener {

        /**
         * Cancels any pending clear and resets the display to Correct, so a Wrong display left by
         * a failed confirm goes away as soon as a new pattern starts. The description is restored
         * to the text for the current step.
         */
        public void onPatternStart() {
           mTimeFirstFingerDown = System.nanoTime();
            mLockPatternView.cancelClearDelay();
            mLockPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
            if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD))
            {
                if(mRightButtonAction == LockService.RightButtonAction.CONTINUE)
                    lockTvDesc.setText(R.string.pattern_change_head);
                else
                lockTvDesc.setText(R.string.pattern_change_confirm);

            }


        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded(List<PatternView.Cell> pattern) {
        }

        /**
         * A finished pattern advances the same way the right button does: CONTINUE stores it and
         * CONFIRM checks it, so no footer tap is needed.
         */
        public void onPatternDetected(List<PatternView.Cell> pattern) {
            if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD)) {
                if (mRightButtonAction == LockService.RightButtonAction.CONTINUE)
                    setupSecond();
                else
                    doConfirm();
            }
        }
    }

    private class MyOnNumberListener implements PasswordView.OnNumberListener {
        public void onStart() {
            mTimeFirstFingerDown = System.nanoTime();
        }

        /**
         * The display refreshes on every key. At exactly 8 digits entry advances on its own:
         * typing 12345678 in the first step calls setupSecond, and typing it again in the confirm
         * step saves it. Shorter passwords need the right button.
         */
        public void onNumberButton(final String password) {
            updatePasswordTextView(password);
            if(password.length() == 8) {
                mLockPasswordView.setPassword(password.substring(0,8));
                if(action.equals(Utility.ACTION_CREATE)||action.equals(Utility.ACTION_UPDATE_PASSWORD)) {
                    if (mRightButtonAction == LockService.RightButtonAction.CONTINUE)
                        setupSecond();
                    else
                        doConfirm();
                }
            }
        }

        public void onOkButton() {
        }

        public void onOkButtonLong() {
        }

        /**
         * Both back variants resync the digits display with the keypad's current password, trimmed
         * to 8 characters by updatePassword.
         */
        public void onBackButton() {
            updatePassword();
        }

        public void onBackButtonLong() {
            updatePassword();
        }
    }

    /**
     * The form is added only when a permission request has already been answered or all the listed
     * permissions are granted. Otherwise hasPermissions sends a request and the container stays
     * empty until onRequestPermissionsResult calls this method again with isPermissionAnswered
     * set.
     */
    public void showSecurityEmailView() {
        mLockView.removeAllViews();
        String userEmail = "";
        mSecurityEmailView = LayoutInflater.from(this).inflate(R.layout.view_security_email, null);

        if (isPermissionAnswered || hasPermissions(this)) {
            // Email RegEx
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // get user emails
            Account[] accounts = new Account[0];
            // If reading accounts throws SecurityException, the empty array is kept and the field
            // starts blank.
            try {
                AccountManager accountManager = AccountManager.get(this);
                accounts = accountManager.getAccounts();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // Each account whose name matches the email pattern overwrites userEmail, so when
            // there are two such accounts the later one is prefilled.
            for (Account account : accounts) {
                // filtering out emails
                if (emailPattern.matcher(account.name).matches()) {
                    userEmail = account.name;
                }
            }
            mSecurityEmailEdit = (EditText) mSecurityEmailView.findViewById(R.id.securityEmailEdit);
            mSecurityEmailEdit.setText(userEmail);
            mSaveButton = (Button) mSecurityEmailView.findViewById(R.id.saveBtn);
            ((LinearLayout) mLockView).setGravity(Gravity.CENTER);
            mLockView.addView(mSecurityEmailView);
            // Requests the soft keyboard for the field, then hides the footer, title and
            // description so only the email form remains.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSecurityEmailEdit, InputMethodManager.SHOW_IMPLICIT);
            mSaveButton.setOnClickListener(this);
            mFooterButtons.setVisibility(View.GONE);
            lockTvTitle.setVisibility(View.GONE);
            lockTvDesc.setVisibility(View.GONE);

        }
    }


    /**
     * Returns to the first-entry step. In pattern mode stealth is turned off so the drawn path
     * stays visible, overriding the patternStealth value set in showPatternView. In number mode
     * the keypad and display are cleared. The pending first entry is discarded and the buttons
     * become Cancel and Continue.
     */
    private void setupFirst() {
        if(options.type == 2) {
            mLockPatternView.setInStealthMode(false);
            lockTvTitle.setText("Add Pattern");
            lockTvDesc.setText(R.string.pattern_change_head);
            mNewPattern = null;
        } else {
            mLockPasswordView.clearPassword();
            updatePassword();
            lockTvTitle.setText("Add Password");
            lockTvDesc.setText(R.string.password_change_head);
            mNewPassword = null;
        }

        mLeftButton.setText(android.R.string.cancel);
        mRightButton.setText(R.string.button_continue);
        mLeftButtonAction = LockService.LeftButtonAction.CANCEL;
        mRightButtonAction = LockService.RightButtonAction.CONTINUE;
    }

    /**
     * Stores the first entry and moves to confirmation. An entry of length 3 is rejected with a
     * toast and the buttons stay as they are; length 4 or more is accepted. The input is then
     * cleared for the second entry and the buttons become Back and Confirm.
     */
    private void setupSecond() {
        if(options.type == 2) {
            mNewPattern = mLockPatternView.getPatternString();

            if(mNewPattern.length() == 0 || mNewPattern.length() < MIN_PASSWORD_LENGTH) {
                Toast.makeText(this, "Pattern minimum length must be 4 digit.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                lockTvDesc.setText(R.string.pattern_change_confirm);
                mLockPatternView.clearPattern();
            }
        } else {
            mNewPassword = mLockPasswordView.getPassword();
            if(mNewPassword.length() == 0 || mNewPassword.length() < MIN_PASSWORD_LENGTH) {
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
                return;
            } else {
                mLockPasswordView.setPassword("");
                updatePassword();
                lockTvDesc.setText(R.string.password_change_confirm);
            }

        }
        mLeftButton.setText(R.string.button_back);
        mRightButton.setText(R.string.button_confirm);
        mLeftButtonAction = LockService.LeftButtonAction.BACK;
        mRightButtonAction = LockService.RightButtonAction.CONFIRM;
    }

    /**
     * Every exit path starts AppLockService. For ACTION_CREATE, SecurityQuestionActivity opens
     * only when a password is saved and a security email is stored; otherwise the activity just
     * finishes.
     */
    private void exitCreate() {
        startService(new Intent(getApplicationContext(), AppLockService.class));
        if(action.equals(Utility.ACTION_CREATE)) {
            if (!new PrefUtils(this).isCurrentPasswordEmpty()) {
                if (!TextUtils.isEmpty(new PrefUtils(this).getString(R.string.pref_key_security_email))) {
                    Intent intent = new Intent(LockActivity.this, SecurityQuestionActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
        finish();
    }

    /**
     * Routes the confirm step by the mode recorded in options.type.
     */
    private void doConfirm() {
        if (options.type == 2) {
            doConfirmPattern();
        } else {
            doConfirmPassword();
        }
    }

    /**
     * On a mismatch a toast is shown and setupFirst nulls mNewPassword, so both entries are needed
     * again. On a match the password, the lock type and a dial launch number of "#" plus the
     * password are saved; for example, 1234 gives "#1234". Update then exits and create continues
     * to the email view.
     */
    private void doConfirmPassword() {
        String newValue = mLockPasswordView.getPassword();
        if(!newValue.equals(mNewPassword)) {
            Toast.makeText(this, R.string.password_change_not_match, Toast.LENGTH_SHORT).show();
            setupFirst();
        } else {
            PrefUtils prefs = new PrefUtils(this);
            prefs.put(R.string.pref_key_password, newValue);
            prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
            prefs.put(R.string.pref_key_dial_launch_number,"#" +newValue);
            prefs.apply();

            Toast.makeText(this, R.string.password_change_saved, Toast.LENGTH_SHORT).show();
            if (action.equals(Utility.ACTION_UPDATE_PASSWORD))
                exitCreate();
            else
                showSecurityEmailView();

        }
    }

    /**
     * A mismatch sets the Wrong display before returning to the first step, and onPatternStart
     * clears it on the next attempt. A match saves the pattern string, the lock type and the
     * pattern size, the size as a string.
     */
    private void doConfirmPattern() {
        String newValue = mLockPatternView.getPatternString();        // save pattern
        if(!newValue.equals(mNewPattern)) {                            // no match
            Toast.makeText(this, R.string.pattern_change_not_match, Toast.LENGTH_SHORT).show();
            mLockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            setupFirst();
        } else {
            PrefUtils prefs = new PrefUtils(this);
            prefs.put(R.string.pref_key_pattern, newValue);
            prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
            // save pattern size
            prefs.put(R.string.pref_key_pattern_size, String.valueOf(options.patternSize));

            prefs.apply();
            Toast.makeText(this, R.string.pattern_change_saved, Toast.LENGTH_SHORT).show();
            if (action.equals(Utility.ACTION_UPDATE_PASSWORD))
                exitCreate();
            else
                showSecurityEmailView();


        }
    }

 /**
  * Keeps at most 8 characters: "123456789" becomes "12345678". It then shows the keypad's value in
  * the digits display.
  */
 private void updatePassword() {
        String pwd = mLockPasswordView.getPassword();
          /* Passwords are limited to 8 characters */
        if(pwd.length() >= 8) {
            mLockPasswordView.setPassword(pwd.substring(0, 8));
        }

        updatePasswordTextView(mLockPasswordView.getPassword());
    }

    private void updatePasswordTextView(String newText) {
        mTextViewPassword.setText(newText);
    }

    /**
     * In the confirm step, back returns to the first entry instead of leaving the activity.
     */
    public void onBackPressed() {
        if(mLeftButtonAction == LockService.LeftButtonAction.BACK) {
            setupFirst();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A local theme uses its name plus "_bg" from this app's mipmaps. An external theme uses
     * theme_bg from its own package, and falls back to t0_bg if the package or the resource is
     * missing.
     */
    private void setBackground() {
        if (options.theme.isLocal())
            mViewBackground.setImageResource(getMipmapResourcesId(options.theme.getName() + "_bg"));
        else {
            try {
                Resources res = getPackageManager().getResourcesForApplication(options.theme.getPackageName());
                int mDrawableResID = res.getIdentifier("theme_bg", "mipmap", options.theme.getPackageName());
                Drawable myDrawable = res.getDrawable(mDrawableResID);
                if (myDrawable != null) {
                    Utility.setBackgroundDrawable(mViewBackground, myDrawable);
                }
            } catch (PackageManager.NameNotFoundException e) {
                mViewBackground.setImageResource(R.mipmap.t0_bg);
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                mViewBackground.setImageResource(R.mipmap.t0_bg);
                e.printStackTrace();
            }
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and the catch also leaves 0, so callers get 0
     * for anything not found.
     */
    public int getMipmapResourcesId(String name) {
        int identifier = 0;
        try {
            identifier = getResources().getIdentifier(name, "mipmap", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return identifier;
    }


    /**
     * On API 23 and above, this collects which of the five permissions are not yet granted. If any
     * are missing it requests them with code 1 and returns false. Below API 23 nothing is
     * collected and it returns true. The context argument is only null-checked; the checks and the
     * request use this activity.
     */
    public boolean hasPermissions(Context context) {
        final int PERMISSION_ALL = 1;
        final String[] PERMISSIONS = {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.RECEIVE_BOOT_COMPLETED};
        ArrayList<String> REMAIN_PERMISSIONS = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && PERMISSIONS != null) {
            for (String permission : PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    REMAIN_PERMISSIONS.add(permission);
                }
            }
        }
        if (REMAIN_PERMISSIONS.size() > 0) {
            String[] permission = new String[REMAIN_PERMISSIONS.size()];
            permission = REMAIN_PERMISSIONS.toArray(permission);
            ActivityCompat.requestPermissions(this, permission, PERMISSION_ALL);
            return false;
        }
        return true;
    }

    /**
     * Any answer, grant or deny, sets the flag and rebuilds the email view; grantResults are not
     * inspected. A denied account permission is covered by the SecurityException catch in
     * showSecurityEmailView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        isPermissionAnswered = true;
        showSecurityEmailView();
    }

    /**
     * Leaving with the home key finishes this activity and those below it in the task, so setup
     * cannot be resumed partway.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finishAffinity();
    }

    /**
     * If the screen is off when the activity pauses, the task's activities are finished the same
     * way.
     */
    @Override
    protected void onPause() {
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }

}
