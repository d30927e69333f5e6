package calculator.applock.gallery.vault;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The app as in a new process, for every test (robolectric.properties): ORMLite keeps its helper,
 * and so the last test's database, in a static that a real process would start without.
 */
public class FreshApp extends LockApplication {
    @Override
    public void onCreate() {
        OpenHelperManager.setHelper(null);
        super.onCreate();
    }
}
