/*
 * Interstitial ad callback that logs failures under the MainActivity tag and does nothing when an
 * ad closes.
 */
package com.zalrevio.kalendarium.activity

import android.util.Log

import com.zalrevio.kalendarium.util.AdmobHelper

class MainActivityAdmobIntCallback : AdmobHelper.InterstitialCallback {
    override fun onFailedCallback(error: String) {
        Log.e("MainActivity", "Interstitial ad error: $error")
    }

    override fun onCloseAdCallback() {

    }

}
