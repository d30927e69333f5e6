// The calculator the app opens behind: typing the app password and "=" lets the user in.
package com.android.calculator2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.locks.FirstActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * The display text serves both as the expression being typed and as the password candidate checked
 * when = is pressed.
 */
public class StartActivity extends Activity implements View.OnClickListener {
    /**
     * The minus is U+2212, not ASCII '-', so a '-' in a negative result stays part of the number.
     */
    static final String OPERATORS = "+\u2212\u00d7\u00f7";
    static final String ERROR = "Error";
    /**
     * Each of these buttons is sent to onClick, and a button's text is the key it types.
     */
    private static final int[] BUTTONS = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
            R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9, R.id.calc_plus, R.id.calc_minus,
            R.id.calc_times, R.id.calc_divide, R.id.calc_equals, R.id.calc_clear};
    private TextView mDisplay;
    private String mPassword;
    /**
     * True while = has left a result on screen. The next digit then starts a new entry, and a
     * shown result is never compared with the password.
     */
    private boolean mShowingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        // With no PASSWORD extra this is null, and no entry equals it.
        mPassword = getIntent().getStringExtra("PASSWORD");
        final boolean firstVerify = getIntent().getBooleanExtra("FIRST_VERIFY", false);
        mDisplay = (TextView) findViewById(R.id.calc_display);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        // A long press on clear asks to reset the forgotten password (not while setting it up)
        findViewById(R.id.calc_clear).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (firstVerify) return false;
                // The IS_RESET result replaces the default no-match result set at the end of
                // onCreate.
                setResult(RESULT_OK, new Intent().putExtra("IS_RESET", true));
                finish();
                return true;
            }
        });
        // Leaving in any other way than with the password answers "no match"
        setResult(RESULT_OK, new Intent().putExtra(FirstActivity.PASSWORD_MATCH, false));
    }

    @Override
    public void onClick(View v) {
        String entry = mDisplay.getText().toString();
        String key = ((Button) v).getText().toString();
        if (v.getId() == R.id.calc_clear) {
            entry = "";
        } else if (v.getId() == R.id.calc_equals) {
            // Example: with password "1234", typing 1, 2, 3, 4 and = finishes with a match. If
            // "1234" is a result shown by =, pressing = again only recalculates.
            if (!mShowingResult && entry.equals(mPassword)) {
                setResult(RESULT_OK, new Intent().putExtra(FirstActivity.PASSWORD_MATCH, true));
                finish();
                return;
            }
            entry = calculate(entry);
            mShowingResult = true;
            mDisplay.setText(entry);
            return;
        } else if (OPERATORS.contains(key)) {
            if (entry.length() == 0 || entry.equals(ERROR)) return;
            // A trailing operator is replaced, so "12+" then × gives "12×".
            if (OPERATORS.indexOf(entry.charAt(entry.length() - 1)) >= 0) {
                entry = entry.substring(0, entry.length() - 1);
            }
            entry += key;
        } else {
            // A digit after a result starts over, while an operator goes on from it ("5" then +
            // gives "5+").
            entry = (mShowingResult ? "" : entry) + key;
        }
        mShowingResult = false;
        mDisplay.setText(entry);
    }

    /* Works out an entry such as "12+30" or "7÷2" (× and ÷ before + and −); "Error" when it cannot */
    public static String calculate(String expression) {
        if (expression.length() == 0) return "";
        List<Double> numbers = new ArrayList<>();
        List<Character> operators = new ArrayList<>();
        StringBuilder number = new StringBuilder();
        try {
            for (char c : expression.toCharArray()) {
                if (OPERATORS.indexOf(c) >= 0) {
                    numbers.add(Double.parseDouble(number.toString()));
                    operators.add(c);
                    number.setLength(0);
                } else {
                    number.append(c); // a leading '-' (a negative result typed on) belongs to the number
                }
            }
            // A trailing operator has no number after it and is dropped: "12+" gives 12.
            if (number.length() > 0) {
                numbers.add(Double.parseDouble(number.toString()));
            } else {
                operators.remove(operators.size() - 1);
            }
            // term collects a run of × and ÷; each + or − adds the finished term to sum. Example
            // "2+3×4−6÷2": sum 2, term 12, then sum 14, term -6, ÷2 gives -3, result 11.
            double sum = 0;
            double term = numbers.get(0);
            for (int i = 0; i < operators.size(); i++) {
                char op = operators.get(i);
                double next = numbers.get(i + 1);
                if (op == '\u00d7') {
                    term *= next;
                } else if (op == '\u00f7') {
                    if (next == 0) return ERROR;
                    term /= next;
                } else {
                    sum += term;
                    term = op == '+' ? next : -next;
                }
            }
            // Rounding to 12 significant digits turns 0.1+0.2 into "0.3", and stripTrailingZeros
            // turns 6.0 into "6"; 7÷2 gives "3.5".
            return new BigDecimal(sum + term).round(new MathContext(12)).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return ERROR;
        }
    }
}
