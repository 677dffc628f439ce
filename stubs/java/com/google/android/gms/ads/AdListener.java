// Stand-in for the Google Mobile Ads SDK (not served at a version with this API): a plain placeholder,
// not the real library.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
