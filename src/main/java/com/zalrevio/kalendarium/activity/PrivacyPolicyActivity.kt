/*
 * Shows the privacy policy, an HTML string resource, in a WebView under a toolbar tinted with the
 * customized background color. The toolbar's navigation arrow acts as Back. The companion method
 * starts this screen from any non-null context.
 */
package com.zalrevio.kalendarium.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zalrevio.kalendarium.util.CustomizationHelper

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.zalrevio.kalendarium.R.layout.activity_privacy_policy)

        setupToolbar()

        val view = findViewById<WebView>(com.zalrevio.kalendarium.R.id.webview)
        // The null base URL means the HTML renders from the string alone, with no origin for
        // relative links. The safe call skips loading if the layout has no webview.
        view?.loadDataWithBaseURL(null, getString(com.zalrevio.kalendarium.R.string.privacy_policy_text), "text/html", "utf-8", null)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(com.zalrevio.kalendarium.R.id.toolbar)

        setSupportActionBar(toolbar)

        toolbar?.run{
            setBackgroundColor(CustomizationHelper.getBackgroundColor(this@PrivacyPolicyActivity))
        }
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The suppression covers only this call. The navigation listener below handles the arrow's
        // click.
        @Suppress("DEPRECATION")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Sends the arrow tap to the back handling, so it closes the screen just like system Back.
        toolbar?.setNavigationOnClickListener{ v -> onBackPressed() }
    }

    companion object {
        fun startActivity(context: Context?) {
            // A null context makes this a no-op, with no exception.
            context?.apply{
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
            }
        }
    }
}
