// Stand-in for the Google Mobile Ads SDK (not served at a version with this API): a plain placeholder,
// not the real library.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
