package com.zalrevio.kalendarium.activity

import android.util.Log

import com.calendarca.util.ConsentHelper

/**
 * Consent completion is only logged, with an empty tag and message.
 */
class MainActivityConsentListener : ConsentHelper.OnConsentGatheringCompleteListener {
    override fun consentGatheringComplete() {
        Log.d("", "")
    }
}
