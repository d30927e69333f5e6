// Stand-in for the in-app billing Purchase (not the real library): an owned SKU.
package com.android.iab.v3;

public class Purchase {
    String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
