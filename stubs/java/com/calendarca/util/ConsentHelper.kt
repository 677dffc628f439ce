// Stand-in for com.calendarca.util.ConsentHelper, the maker's consent helper over Google's
// user-messaging-platform (not served): no consent form exists here, so the step completes at once.
package com.calendarca.util

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentHelper {

    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete()
    }

    fun requestInfo(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.consentGatheringComplete() }
    }
}
