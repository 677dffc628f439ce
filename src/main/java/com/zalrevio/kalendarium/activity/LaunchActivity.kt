/*
 * Starts the app by setting up the ad, database and billing singletons, then sends the user
 * onward. Each resume runs showBatteryDialog, which offers the battery-optimisation dialog at most
 * once per instance. Cancelling that dialog runs the same check again. After that, if AdmobHelper
 * reports that an interstitial was requested, the ad is shown, and mIntListener moves on when the
 * ad closes or fails. That listener is registered only between onStart and onStop. Otherwise the
 * user goes straight to showMainScreenIn.
 */
package com.zalrevio.kalendarium.activity

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.util.AdmobHelper
import com.zalrevio.kalendarium.util.BatteryOptimizationUtil
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.PlayBillingClient
import com.google.android.gms.ads.MobileAds

class LaunchActivity : AppCompatActivity() {
    private var adHelper: AdmobHelper? = null
    /**
     * This is set before the dialog is shown, so the cancel callback's second call moves on to the
     * ad or the main screen instead of showing the dialog again.
     */
    private var batteryDialogWasShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onResume() {
        super.onResume()
        showBatteryDialog()
    }

    override fun onStart() {
        super.onStart()
        adHelper?.addInterstitialCallback(mIntListener)
    }

    override fun onStop() {
        adHelper?.removeInterstitialCallback(mIntListener)
        super.onStop()
    }

    private fun showBatteryDialog() {
        // This counts as false when init failed and adHelper stayed null, so showAd is reached
        // only when adHelper exists.
        val wasIntAdRequest = adHelper?.mIntAdWasRequest ?: false

        if(!batteryDialogWasShown){
            val batteryDialog = BatteryOptimizationUtil.getBatteryOptimizationDialog(this)
            if(batteryDialog != null){
                batteryDialogWasShown = true
                batteryDialog.setOnCancelListener { showBatteryDialog() }
                batteryDialog.show()
            } else {
                if(wasIntAdRequest){
                    showAd()
                } else {
                    showMainScreenIn()
                }
            }
        } else{
            if(wasIntAdRequest){
                showAd()
            } else{
                showMainScreenIn()
            }
        }

    }

    private fun showMainScreenIn(){
        // On the first run the user is sent to StartActivity, and on every later run to
        // MainActivity.
        if (CustomizationHelper.isFirstRun(this)) {
            StartActivity.startActivity(this)
        } else {
            MainActivity.startActivity(this)
        }
        // Finishing removes this screen from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }

    private fun init() {
        // Each singleton is set up in its own try block, so a failure in one still lets the others
        // initialise.
        try {
            MobileAds.initialize(this) {
                getString(R.string.admob_app_id)
            }

            adHelper = AdmobHelper.getInstance(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            DBHelper.getInstance(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            PlayBillingClient.getInstance(this.application)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Whether the ad closes or fails to show, the user is sent on, so an ad problem never leaves
     * the app stuck on the launch screen.
     */
    private val mIntListener = object : AdmobHelper.InterstitialCallback {
        override fun onCloseAdCallback() {
            Log.e("SettingsActivity", "Interstitial ad onCloseAdCallback")
            showMainScreenIn()
        }

        override fun onFailedCallback(error: String) {
            Log.e("SettingsActivity", "Interstitial ad error: $error")
            showMainScreenIn()
        }
    }

    private fun showAd() {
        adHelper?.showInterstitialAd(this)
    }

}
