/*
 * Demonstrates a fake cover screen and records which cover the user applied. The POSITION extra
 * picks the variant: 0 shows the dialog with its force-close button, and any other value shows the
 * fingerprint image. A long press on the button stores 1, or on the image stores 2, in
 * pref_is_fake_cover_selected before closing. Like the other lock screens, it closes its task when
 * the user leaves or the screen turns off.
 */
package calculator.applock.gallery.vault.locks;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;
import calculator.applock.gallery.vault.utils.Utility;

public class FakeCoverDemoActivity extends BaseActivity {
    RelativeLayout layoutFinger, layoutDialog;
    Button btnForceClose;
    TextView text_fake_cover_text;
    ImageView imageFp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_fake_cover);
        layoutFinger = (RelativeLayout) findViewById(R.id.layout_finger);
        layoutDialog = (RelativeLayout) findViewById(R.id.layout_dialog);
        btnForceClose = findViewById(R.id.btn_force_close);
        imageFp = findViewById(R.id.img_finger);
        text_fake_cover_text = findViewById(R.id.text_fake_cover_text);
        // A missing extra defaults to 0, which selects the dialog variant.
        int position = getIntent().getIntExtra("POSITION", 0);
        if (position == 0) {
            text_fake_cover_text.setText("How to use? Long press on \"OK\" will apply cover and will open before lock screen.Let's try and apply this cover.");
            layoutDialog.setVisibility(View.VISIBLE);
            layoutFinger.setVisibility(View.GONE);
        } else {
            text_fake_cover_text.setText("How to use? Long press on scanner will apply cover and will open before lock screen.Let's try and apply this cover.");
            layoutDialog.setVisibility(View.GONE);
            layoutFinger.setVisibility(View.VISIBLE);
        }
        // Only a long press applies the cover; a normal tap does nothing. Both listeners are
        // attached, but only the visible variant can be pressed.
        btnForceClose.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new PrefUtils(FakeCoverDemoActivity.this).put(R.string.pref_is_fake_cover_selected, 1).apply();
                finish();
                return true;
            }
        });
        imageFp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new PrefUtils(FakeCoverDemoActivity.this).put(R.string.pref_is_fake_cover_selected, 2).apply();
                finish();
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app closes this screen and the activities below it that share its affinity,
        // so the demo is not reopened from recents.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        if (!Utility.isScreenOn(this)) {
            finishAffinity();
        }
        super.onPause();
    }
}
