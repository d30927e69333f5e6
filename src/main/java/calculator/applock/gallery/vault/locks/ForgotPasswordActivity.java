/*
 * Shows the stored security question and compares the typed answer with the stored answer,
 * ignoring case. On a match it opens FirstActivity with ACTION_RESET_PASSWORD and closes itself,
 * and FirstActivity then routes the user to LockActivity in update mode. Leaving with Home, or a
 * pause with the screen off, closes the whole task.
 */
package calculator.applock.gallery.vault.locks;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

public class ForgotPasswordActivity extends BaseActivity {

    Button resetBtn;
    EditText edit_question_answer;
    TextView text_question;
    PrefUtils prefUtils;

    /**
     * FirstActivity checks for this value to choose LockActivity with
     * Utility.ACTION_UPDATE_PASSWORD after saving.
     */
    public static final String ACTION_RESET_PASSWORD = "action_reset_password";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        resetBtn = (Button) findViewById(R.id.resetBtn);
        text_question = (TextView) findViewById(R.id.text_question);
        edit_question_answer = (EditText) findViewById(R.id.edit_question_answer);

        prefUtils = new PrefUtils(this);
        // If no question is stored, the label keeps whatever text the layout gives it.
        if (prefUtils.getString(R.string.pref_security_question) != null) {
            text_question.setText(prefUtils.getString(R.string.pref_security_question));
        }

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming applies only to this emptiness check; the comparison below uses the raw
                // text, so "Blue " does not match "blue".
                if (edit_question_answer.getText().toString().trim().length() > 0) {
                    if (edit_question_answer.getText().toString().equalsIgnoreCase(prefUtils.getString(R.string.pref_security_answer))) {
                        Intent intent = new Intent(ForgotPasswordActivity.this, FirstActivity.class);
                        // Stops the switch to FirstActivity from firing onUserLeaveHint, which
                        // would otherwise call finishAffinity and close the new screen too.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("ACTION", ACTION_RESET_PASSWORD);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ForgotPasswordActivity.this, "Answer does not match", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    edit_question_answer.setError("Please enter valid answer");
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
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }


    @Override
    public void onBackPressed(){
        finish();
        super.onBackPressed();
    }

}
