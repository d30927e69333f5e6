/*
 * Lets the user choose a security question from a fixed array and type an answer, prefilling both
 * from stored preferences. Submitting with a non-empty answer saves the question text and the
 * answer. With no "ACTION" extra in the launching intent, setup continues to DefaultLockActivity,
 * or to MainActivity once pref_default_apps is set. With that extra present, the screen just
 * closes. Leaving through home, or the screen turning off, closes the task's activities.
 */
package calculator.applock.gallery.vault.locks;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import calculator.applock.gallery.vault.MainActivity;
import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

public class SecurityQuestionActivity extends BaseActivity {
    Spinner spinner_question_list;
    EditText edit_question_answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_question);

        PrefUtils prefUtils = new PrefUtils(SecurityQuestionActivity.this);
        spinner_question_list = findViewById(R.id.spinner_question_list);
        edit_question_answer = findViewById(R.id.edit_question_answer);

        // Maps the stored question text back to a spinner position. For example, text equal to the
        // third array entry gives index 2.
        if (!TextUtils.isEmpty(prefUtils.getString(R.string.pref_security_question))) {
            String question = prefUtils.getString(R.string.pref_security_question);
            String[] strings = getResources().getStringArray(R.array.question_list);

            // Stays -1 when the stored text matches no entry in question_list.
            int index = -1;
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(question)) {
                    index = i;
                    break;
                }
            }
            spinner_question_list.setSelection(index);
        }

        if (!TextUtils.isEmpty(prefUtils.getString(R.string.pref_security_answer))) {
            edit_question_answer.setText(prefUtils.getString(R.string.pref_security_answer));
        }
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty answer does nothing: nothing is saved and no message is shown.
                if (!TextUtils.isEmpty(edit_question_answer.getText().toString())) {
                    // Stores the question as its display text, not its position, which is why the
                    // prefill above compares strings.
                    prefUtils.put(R.string.pref_security_question, spinner_question_list.getSelectedItem().toString()).apply();
                    prefUtils.put(R.string.pref_security_answer, edit_question_answer.getText().toString()).apply();
                    Log.i("TAG", "onClick: " + getIntent().getStringExtra("ACTION"));

                    // With no ACTION extra, the first-time setup flow continues; the default for
                    // pref_default_apps is false, which sends the user to DefaultLockActivity.
                    if (getIntent().getStringExtra("ACTION") == null) {
                        if (!prefUtils.getBoolean(R.string.pref_default_apps, false)) {
                            Intent intent = new Intent(SecurityQuestionActivity.this, DefaultLockActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SecurityQuestionActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        finish();
                    }

                }
            }
        });
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finishAffinity();
    }

    @Override
    protected void onPause() {
        // Only a screen-off pause closes the task; an ordinary pause keeps it.
        if (!Utility.isScreenOn(SecurityQuestionActivity.this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
