/*
 * Callbacks the app list adapter uses to report loading start and completion.
 */
package calculator.applock.gallery.vault.adapter;

public interface OnEventListener {

    void onDirtyStateChanged(boolean dirty);

    void onLoadComplete();

    void startLoading();
}
