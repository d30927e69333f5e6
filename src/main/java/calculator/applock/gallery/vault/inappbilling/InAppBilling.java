/*
 * Checks, through the IabHelper billing library, whether the single pro item is owned, and stores
 * the answer in the shared preference flag pref_is_purchased. premium() creates a fresh helper and
 * starts setup. A failed setup stores false; a successful one queries the inventory
 * asynchronously. The inventory listener stores true and calls refreshAds when the item is found;
 * otherwise it stores false and, if premium was given true, launches the purchase flow, whose
 * listener stores true on a successful purchase of the same SKU. destroy() disposes the helper
 * that premium() created.
 */
package calculator.applock.gallery.vault.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import calculator.applock.gallery.vault.R;
import calculator.applock.gallery.vault.utils.PrefUtils;

import com.android.iab.v3.IabHelper;
import com.android.iab.v3.IabResult;
import com.android.iab.v3.Inventory;
import com.android.iab.v3.Purchase;

public class InAppBilling extends IabHelper {

    Context context;
    String base64PublicKey;
    ADRefresh adRefresh;
    /**
     * Product id looked up in the inventory and used both to start and to confirm a purchase.
     */
    static final String ITEM_SKU = "calculator.applock.pro";
    /**
     * Created in premium() and cleared by destroy(), so consumeItem() and both listeners need
     * premium() to have run first.
     */
    IabHelper mHelper;
    PrefUtils prefs;
    String TAG = getClass().getSimpleName();
    /**
     * Decides whether a missing purchase opens the purchase flow or only stores false.
     */
    boolean isLaunchPurchase;

    public InAppBilling(Context context, String base64PublicKey,
                        ADRefresh mainActivity) {

        super(context, base64PublicKey);
        this.context = context;
        this.base64PublicKey = base64PublicKey;
        adRefresh = mainActivity;
    }

    public void premium(boolean isLaunchPurchase) {
        // prefs is created here, and every listener writes through it, so premium() must run
        // before any of them fires.
        prefs = new PrefUtils(context);
        this.isLaunchPurchase = isLaunchPurchase;
        mHelper = new IabHelper(context, base64PublicKey);
        mHelper.startSetup(new OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    prefs.put(R.string.pref_is_purchased, false).apply();
                } else {
                    try {
                        // Setup succeeded, so check what the user already owns; any error from
                        // starting the query is only logged.
                        consumeItem();
                    } catch (Exception e) {
                        Log.e("InAppBilling", e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Only starts an asynchronous inventory query; the answer arrives in
     * mReceivedInventoryListener.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * A failed result leaves the stored flag as it was; only a purchase of ITEM_SKU sets it to
     * true and refreshes ads.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                return;
            }
            if (purchase.getSku().equals(ITEM_SKU)) {
                prefs.put(R.string.pref_is_purchased, true).apply();
                adRefresh.refreshAds();
            }
        }
    };

    // Marks the app as purchased when the SKU is owned, otherwise optionally starts the purchase flow.
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            if (result.isFailure()) {
                try {
                    prefs.put(R.string.pref_is_purchased, false).apply();

                    if (isLaunchPurchase) {
                        // The context is cast to Activity, so launching a purchase needs an
                        // InAppBilling built with an Activity; 10001 is the request code handed to
                        // the flow.
                        mHelper.launchPurchaseFlow((Activity) context, ITEM_SKU, 10001,
                                mPurchaseFinishedListener, "");
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "onQueryInventoryFinished: " + e.getMessage());
                }
            }

            // This check is separate from the failure branch above, so a non-null inventory is
            // still examined after a failed result.
            if (inv != null) {
                Purchase iap = inv.getPurchase(ITEM_SKU);

                // A non-null purchase record means the pro item is owned.
                if (iap != null) {
                    prefs.put(R.string.pref_is_purchased, true).apply();
                    adRefresh.refreshAds();
                } else {
                    try {
                        prefs.put(R.string.pref_is_purchased, false).apply();
                        if (isLaunchPurchase) {
                            mHelper.launchPurchaseFlow((Activity) context, ITEM_SKU, 10001,
                                    mPurchaseFinishedListener, "");
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "onQueryInventoryFinished: " + e.getMessage());
                    }

                }
            }
        }
    };

    public void destroy() {
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }
}
