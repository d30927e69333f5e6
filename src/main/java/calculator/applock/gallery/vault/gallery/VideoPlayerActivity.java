package calculator.applock.gallery.vault.gallery;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.data.HideVideo;
import calculator.applock.gallery.vault.locks.BaseActivity;
import calculator.applock.gallery.vault.utils.Utility;

// Plays a hidden video (the HideVideo in extra "uri") from its path inside the vault.
public class VideoPlayerActivity extends BaseActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        HideVideo hideVideo = (HideVideo) getIntent().getSerializableExtra("uri");

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(hideVideo.getNewPathUrl());
        videoView.start();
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
}
