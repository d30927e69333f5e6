package calculator.applock.gallery.vault.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.HideImage;
import calculator.applock.gallery.vault.locks.BaseActivity;
import calculator.applock.gallery.vault.utils.Utility;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

// Shows a folder's hidden images one after another from POSITION; the result holds the one on screen.
public class ImageSlideShowActivity extends BaseActivity {

    private static final int SLIDE_DELAY = 3000;

    ArrayList<HideImage> hideImages;
    ImageView slideImage;
    int position;
    Handler handler = new Handler();
    Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            showImage((position + 1) % hideImages.size());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slide_show);
        slideImage = (ImageView) findViewById(R.id.slide_image);
        hideImages = (ArrayList<HideImage>) getIntent().getSerializableExtra(Utility.HIDE_IMAGE_ARRAY);
        showImage(getIntent().getIntExtra(Utility.POSITION, 0));
    }

    // The result is set on every slide: the pager reads POSITION however this screen ends.
    private void showImage(int index) {
        position = index;
        Glide.with(this).load(hideImages.get(index).getNewPathUrl()).asBitmap().fitCenter().into(slideImage);
        Intent result = new Intent();
        result.putExtra(Utility.POSITION, position);
        setResult(RESULT_OK, result);
        handler.postDelayed(nextSlide, SLIDE_DELAY);
    }

    @Override
    protected void onUserLeaveHint() {
        finishAffinity();
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        if (!Utility.isScreenOn(this))
            finishAffinity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(nextSlide);
        super.onDestroy();
    }
}
