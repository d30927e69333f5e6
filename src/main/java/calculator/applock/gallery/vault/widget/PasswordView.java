// A numeric keypad (0-9, delete, OK) built in code; it keeps the digits typed.
package calculator.applock.gallery.vault.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import calculator.applock.gallery.vault.R;

/**
 * Builds four rows of buttons: 1-9 in three rows, then delete, 0 and OK. Clicks change mPassword
 * and report to mListener. setListener must be called before any press, since the handlers call
 * the listener with no null check.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface OnNumberListener {
        void onStart();

        void onNumberButton(String password);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    /**
     * The array index is the digit, and each button's tag holds that digit as a string, which
     * onClick appends.
     */
    private final Button[] mNumberButtons = new Button[10];
    private Button mBackButton, mOkButton;
    private LinearLayout mLastRow;
    private String mPassword = "";
    private OnNumberListener mListener;
    /**
     * Turns on the haptic pulse for short clicks only.
     */
    private boolean mTactile = true;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int i = 0; i < 10; i++) {
            mNumberButtons[i] = newButton(String.valueOf(i));
            mNumberButtons[i].setTag(String.valueOf(i));
        }
        mBackButton = newButton(context.getString(R.string.lock_button_delete));
        mOkButton = newButton(context.getString(R.string.ok));
        for (int row = 0; row < 3; row++) {
            LinearLayout line = newRow();
            for (int column = 1; column <= 3; column++) {
                // row*3+column fills the rows with 1-3, 4-6 and 7-9. For example, row 2, column 3
                // gives index 9. Index 0 waits for the last row.
                line.addView(mNumberButtons[row * 3 + column]);
            }
        }
        mLastRow = newRow();
        // The last row is made empty here, and this call fills it as delete, 0, OK.
        setSwitchButtons(false);
    }

    private Button newButton(String label) {
        // 72 dp is converted to pixels. For example, density 2.0 gives a 144 px square with a 16
        // px margin (144/9).
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        int margin = size / 9;
        Button button = new Button(getContext());
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        // A float size here is in sp, so the digits scale with the user's font setting.
        button.setTextSize(22);
        button.setOnClickListener(this);
        // Digit buttons also get the long-click listener. onLongClick returns false for them, so
        // their click still fires.
        button.setOnLongClickListener(this);
        return button;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void onClick(View v) {
        if (mTactile) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (v == mBackButton) {
            // Deleting from an empty buffer leaves it empty, but onBackButton is still called.
            if (mPassword.length() > 0) mPassword = mPassword.substring(0, mPassword.length() - 1);
            mListener.onBackButton();
        } else if (v == mOkButton) {
            mListener.onOkButton();
        } else {
            // onStart fires just before the first digit of a fresh entry, including after a clear
            // or after deleting down to nothing.
            if (mPassword.length() == 0) mListener.onStart();
            mPassword += v.getTag();
            // The listener gets the whole string so far. For example, it gets "12" after pressing
            // 1 then 2.
            mListener.onNumberButton(mPassword);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == mBackButton) {
            mPassword = "";
            mListener.onBackButtonLong();
            // Returning true consumes the press, so no onBackButton click follows the long clear.
            return true;
        } else if (v == mOkButton) {
            mListener.onOkButtonLong();
            return true;
        }
        return false;
    }

    public void setListener(OnNumberListener listener) {
        mListener = listener;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        // Replaces the buffer with no listener calls. If the buffer becomes empty, the next digit
        // fires onStart.
        mPassword = password;
    }

    public void clearPassword() {
        mPassword = "";
    }

    public void setOkButtonVisibility(int visibility) {
        mOkButton.setVisibility(visibility);
    }

    /* Normally delete, 0, OK on the last row; switched puts OK left and delete right */
    public void setSwitchButtons(boolean switched) {
        // A view can have only one parent, so the old children are removed before being added
        // again in the new order.
        mLastRow.removeAllViews();
        mLastRow.addView(switched ? mOkButton : mBackButton);
        mLastRow.addView(mNumberButtons[0]);
        mLastRow.addView(switched ? mBackButton : mOkButton);
    }

    /* Inflated anew for each key: a cached selector keeps the num_norm colour it was first made with */
    public void setButtonBackgrounds(int backgroundResId) {
        for (Button button : mNumberButtons) button.setBackground(newBackground(backgroundResId));
        mBackButton.setBackground(newBackground(backgroundResId));
        mOkButton.setBackground(newBackground(backgroundResId));
    }

    private Drawable newBackground(int resId) {
        try {
            // Parses the id as drawable XML. If that throws, for example because the id names an
            // image, getDrawable loads it instead.
            return Drawable.createFromXml(getResources(), getResources().getXml(resId));
        } catch (Exception e) {
            return getResources().getDrawable(resId);
        }
    }

    /* A theme package draws each digit: mipmaps num_buttonN and num_buttonN_down */
    public void setButtonBackgrounds(Resources res, String themePackage) {
        for (int i = 0; i < 10; i++) {
            // getIdentifier returns 0 when the theme package has no such mipmap, and that state is
            // then skipped. If both are missing, the button gets an empty drawable.
            int normal = res.getIdentifier("num_button" + i, "mipmap", themePackage);
            int down = res.getIdentifier("num_button" + i + "_down", "mipmap", themePackage);
            StateListDrawable drawable = new StateListDrawable();
            // The pressed state is added first because StateListDrawable uses the first state that
            // matches, and the empty state set matches every state.
            if (down != 0) drawable.addState(new int[]{android.R.attr.state_pressed}, res.getDrawable(down));
            if (normal != 0) drawable.addState(new int[0], res.getDrawable(normal));
            mNumberButtons[i].setBackground(drawable);
            // The theme image shows the digit, so the label is cleared. Delete and OK keep their
            // text and background.
            mNumberButtons[i].setText("");
        }
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        // Affects only onClick; long presses never give haptic feedback here.
        mTactile = enabled;
    }
}
