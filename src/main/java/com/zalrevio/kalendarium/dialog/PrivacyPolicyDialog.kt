/*
 * Shows a titled dialog whose body is a WebView loaded from a string resource holding HTML.
 * getInstance sets the title and text resource ids, onSaveInstanceState writes them to the bundle,
 * and onCreateDialog reads them back before building the AlertDialog. The built dialog is kept in
 * a field so that onStart can find the WebView in it.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.zalrevio.kalendarium.R

/**
 * Instances come from getInstance; one recreated by the framework reads its ids back from the
 * saved state.
 */
class PrivacyPolicyDialog : BaseDialogFragment() {

    private var messageTextView: TextView? = null
    private var dialog: AlertDialog? = null
    private var titleResId: Int? = null
    private var textResId: Int? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null title is written as 0, while a null text id is left out.
        outState.putInt(KEY_TITLE, titleResId ?: 0)
        textResId?.let { outState.putInt(KEY_PRIVACY_POLICY, it) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.let {
            // Bundle.getInt gives 0 for a key that is absent.
            titleResId = it.getInt(KEY_TITLE)
            textResId = it.getInt(KEY_PRIVACY_POLICY)
        }
        context?.let {
            // Built only when a title id is set, by getInstance or from the bundle.
            dialog = titleResId?.let { title ->
                AlertDialog.Builder(it)
                        .setTitle(title)
                        .setView(R.layout.dialog_privace_police)
                        .setNegativeButton(R.string.ok) { _, _ ->

                        }
                        .create()
            }
            return dialog!!
        }
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // The WebView exists only after the dialog shows. Its page is the textResId string, as HTML
        // with no base URL.
        val webView = dialog?.findViewById<WebView>(R.id.webview)
        if(webView != null) {
            webView.loadDataWithBaseURL(null, getString(textResId!!), "text/html", "utf-8", null)
        }
    }

    companion object {
        fun getInstance( titleResId: Int, textResId: Int): PrivacyPolicyDialog {
            val dialog = PrivacyPolicyDialog()
            dialog.titleResId = titleResId
            dialog.textResId = textResId
            return dialog
        }

        private const val KEY_TITLE = "title"
        private const val KEY_PRIVACY_POLICY = "privacyPolicy"
    }
}
