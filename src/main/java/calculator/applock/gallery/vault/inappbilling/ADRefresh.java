/*
 * Callback that billing code uses to tell a screen to refresh its ads.
 */
package calculator.applock.gallery.vault.inappbilling;

public interface ADRefresh {
    void refreshAds();
}
