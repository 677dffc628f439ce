// Stand-in for the Google Mobile Ads SDK (not served at a version with this API): a plain placeholder,
// not the real library.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
