/*
 * Robolectric tests for StartActivity, a calculator whose = key also checks a password: the static
 * calculate evaluates an expression string, press clicks the matching keys and reads the display,
 * and open launches the activity with PASSWORD "1234" and a FIRST_VERIFY flag. Typing exactly the
 * password and pressing = finishes with RESULT_OK and password_match true; back finishes with no
 * match, and a long press on clear finishes with IS_RESET unless FIRST_VERIFY is set.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Parallel to IDS: the character at index i clicks the button IDS[i], so both must keep the
     * same order; the operators are the Unicode minus, times and division signs.
     */
    private static final String KEYS = "0123456789+\u2212\u00d7\u00f7=C";
    private static final int[] IDS = {R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
            R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9, R.id.calc_plus, R.id.calc_minus,
            R.id.calc_times, R.id.calc_divide, R.id.calc_equals, R.id.calc_clear};

    /* Clicks the calculator keys (- for minus, * for times, / for divide); returns the display */
    public static String press(Activity a, String keys) {
        // Lets tests write ASCII operators; mapping them to the display's signs must happen before
        // the lookup in KEYS.
        keys = keys.replace('-', '\u2212').replace('*', '\u00d7').replace('/', '\u00f7');
        // A character not in KEYS gives index -1 and an ArrayIndexOutOfBoundsException.
        for (char c : keys.toCharArray()) a.findViewById(IDS[KEYS.indexOf(c)]).performClick();
        return ((TextView) a.findViewById(R.id.calc_display)).getText().toString();
    }

    private static Activity open(boolean firstVerify) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("PASSWORD", "1234").putExtra("FIRST_VERIFY", firstVerify);
        // setup() takes the activity through create, start and resume, so its keys can be clicked
        // at once.
        return Robolectric.buildActivity(StartActivity.class, i).setup().get();
    }

    @Test
    public void calculateFollowsPrecedenceAndReportsErrors() {
        // Multiplication binds before addition (2+3×4 is 14), division goes left to right (20÷2÷2
        // is 5), a quotient keeps up to twelve decimals, division by zero gives "Error", a
        // trailing operator is dropped and empty input stays empty.
        assertEquals("42", StartActivity.calculate("12+30"));
        assertEquals("3.5", StartActivity.calculate("7\u00f72"));
        assertEquals("14", StartActivity.calculate("2+3\u00d74"));
        assertEquals("-1", StartActivity.calculate("2\u22123"));
        assertEquals("5", StartActivity.calculate("20\u00f72\u00f72"));
        assertEquals("-6", StartActivity.calculate("-2\u00d73"));
        assertEquals("0.333333333333", StartActivity.calculate("1\u00f73"));
        assertEquals("Error", StartActivity.calculate("1\u00f70"));
        assertEquals("5", StartActivity.calculate("5+"));
        assertEquals("", StartActivity.calculate(""));
    }

    @Test
    public void keysEditTheEntryAndGoOnFromResults() {
        Activity a = open(false);
        // Presses accumulate on one activity, so each line starts from the display the previous
        // one left.
        assertEquals("", press(a, "+"));                  // no operator before a number
        assertEquals("3\u00d7", press(a, "3+*"));          // a second operator replaces the first
        assertEquals("12", press(a, "4="));
        assertEquals("5", press(a, "5"));                  // a digit after a result starts anew
        assertEquals("10", press(a, "*2="));
        assertEquals("5", press(a, "/2="));                // an operator goes on from the result
        // After an error, pressing an operator keeps showing Error.
        assertEquals("Error", press(a, "C1/0="));
        assertEquals("Error", press(a, "+"));
        assertEquals("-1", press(a, "C2-3="));
        // "+1" goes on from the result -1, giving 0.
        assertEquals("0", press(a, "+1="));
        assertFalse(a.isFinishing());
    }

    @Test
    public void equalsOpensOnlyForTheTypedPassword() {
        Activity a = open(false);
        assertEquals("1235", press(a, "1235="));           // a wrong number just calculates
        // 1000+234 shows 1234 only as a result, which does not count as typing the password.
        assertEquals("1234", press(a, "C1000+234="));
        assertEquals("1234", press(a, "="));               // a result equal to the password is no entry
        assertFalse(a.isFinishing());
        press(a, "C1234=");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("password_match", false));

        a = open(false);                                   // leaving answers no match
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("password_match", true));

        a = open(true);                                    // no reset while the password is being set
        // performLongClick returns false: the long press is not handled while the password is
        // being set.
        assertFalse(a.findViewById(R.id.calc_clear).performLongClick());
        assertFalse(a.isFinishing());
        a = open(false);
        a.findViewById(R.id.calc_clear).performLongClick();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IS_RESET", false));
    }
}
