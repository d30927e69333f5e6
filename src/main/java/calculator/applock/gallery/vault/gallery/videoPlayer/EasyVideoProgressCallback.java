package calculator.applock.gallery.vault.gallery.videoPlayer;

/**
 * A convenience interface to use for video progress callbacks.
 */
public interface EasyVideoProgressCallback {

    /**
     * Called when the media's progress changes
     * @param progress   current progress of the media
     * @param duration   playing time
     */
    void onVideoProgressUpdate(int progress, int duration);
}
