/*
 * Shows the welcome screen. A privacy link shows the policy in a dialog, and the start button
 * moves on to LocalizationActivity and closes this screen. The companion method gives callers one
 * way to open it.
 */
package com.zalrevio.kalendarium.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.dialog.PrivacyPolicyDialog

class StartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.zalrevio.kalendarium.R.layout.activity_start)

        val button = findViewById<Button>(com.zalrevio.kalendarium.R.id.start_button)
        val privacyPolicyBtn =
            findViewById<TextView>(com.zalrevio.kalendarium.R.id.privacy_policy_btn)

        privacyPolicyBtn.setOnClickListener {
            // The dialog gets its title and body as resource ids. The tag is the class name plus a
            // suffix, which lets the fragment manager identify this dialog.
            PrivacyPolicyDialog.getInstance(
                R.string.privacy_policy_menu,
                R.string.privacy_policy_text
            ).show(supportFragmentManager, PrivacyPolicyDialog::class.java.name + "PrivacyPolicy")
        }
        button.setOnClickListener {
            LocalizationActivity.startActivity(this)
            // Finishing after starting the next screen means Back from LocalizationActivity does
            // not return to this welcome screen.
            finish()
        }
    }

    companion object {
        const val TAG = "StartActivity"
        fun startActivity(context: Context) {
            // Uses the caller's context, so a non-activity context must allow starting activities.
            context.startActivity(Intent(context, StartActivity::class.java))
        }
    }
}
