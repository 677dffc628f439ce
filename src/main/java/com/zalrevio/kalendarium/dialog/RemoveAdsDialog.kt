/*
 * Offers two ways to remove ads, buying a subscription or watching a rewarded video. Each option
 * has a button that flips a matching checkbox. OK passes both checkbox states to the listener.
 * onStart finds the views in the inflated layout, enables the video option only when AdmobHelper
 * reports a rewarded ad available, and wires the buttons. The listener is held only in a field set
 * by getInstance or setListener.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.appcompat.app.AlertDialog

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.AdmobHelper

class RemoveAdsDialog : BaseDialogFragment() {

    private var btnBuySub : View ?= null
    private var btnWatchVideoAd : View ?= null
    private var cbSubChecked : CheckBox?= null
    private var cbRewardedAdChecked : CheckBox?= null

    private var mListener: OnClickListener? = null

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    interface OnClickListener {
        fun onSubmit(removeAds: Boolean, watchVideoAd: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context?.let {
            val dialog = AlertDialog.Builder(it)
                    .setView(R.layout.dialog_remove_ads)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        mListener?.onSubmit(
                                cbSubChecked?.isChecked ?: false,
                                cbRewardedAdChecked?.isChecked ?: false)
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .create()
            setStyle(STYLE_NO_TITLE, 0)
            return dialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        btnBuySub = dialog?.findViewById(R.id.btnBuySubscription)
        btnWatchVideoAd = dialog?.findViewById(R.id.btnRewardedAd)
        cbSubChecked = dialog?.findViewById(R.id.cbSubscriptionChecked)
        cbRewardedAdChecked = dialog?.findViewById(R.id.cbRewardedAdChecked)
        // False when there is no context or AdmobHelper gives no instance.
        val isRewardedAd = context?.let {
            return@let AdmobHelper.getInstance(it)?.isRewardedAdAvailable(it)
        } ?: false
        // Both the button and its checkbox are disabled, so the video choice cannot be ticked
        // either way.
        btnWatchVideoAd?.isEnabled = isRewardedAd
        cbRewardedAdChecked?.isEnabled = isRewardedAd

        // Tapping the button flips its checkbox, so the whole button acts as the toggle.
        btnBuySub?.setOnClickListener {
            cbSubChecked?.let {
                it.isChecked = !it.isChecked
            }
        }
        btnWatchVideoAd?.setOnClickListener {
            cbRewardedAdChecked?.let {
                it.isChecked = !it.isChecked
            }
        }
    }

    companion object {
        fun getInstance(listener: OnClickListener) : RemoveAdsDialog {
            val dialog = RemoveAdsDialog()
            dialog.mListener = listener
            return dialog
        }
    }
}
