/*
 * Shows the alarm screen over the lock screen and hands control back once the user stops the
 * alarm. onCreate first makes the window visible while the device is locked, keeps the screen on,
 * and then shows an AlarmScreenDialog that receives the launching intent's extras as arguments.
 * When the dialog calls onStopAlarming, the activity starts AlarmSchedulerService, lets the screen
 * turn off again, opens MainActivity on versions below Q, and finishes.
 */
package com.zalrevio.kalendarium.activity

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.zalrevio.kalendarium.dialog.AlarmScreenDialog
import com.zalrevio.kalendarium.sync.AlarmSchedulerService

class AlarmDialogActivity : AppCompatActivity() {
    companion object {
        const val TAG = "AlarmDialogActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // On API 27 and above the keyguard is dismissed through KeyguardManager, and the
            // callbacks only log the outcome.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                val mKeyguardManager =
                    getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
                mKeyguardManager?.requestDismissKeyguard(
                    this,
                    object : KeyguardManager.KeyguardDismissCallback() {
                        override fun onDismissCancelled() {
                            Log.d("AlarmActivity", "onDismissCancelled")
                        }

                        override fun onDismissError() {
                            Log.d("AlarmActivity", "onDismissError")
                        }

                        override fun onDismissSucceeded() {
                            Log.d("AlarmActivity", "onDismissSucceeded")
                        }
                    })
            } else {
                // Older versions use window flags instead, to show over the lock screen, dismiss
                // it and wake the display.
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
            // This flag is set on every version and is cleared only in onStopAlarming, so the
            // screen stays on for as long as the alarm is showing.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val intent = intent
            if (intent != null) {
                val alarmDialog =
                    AlarmScreenDialog(object : AlarmScreenDialog.AlarmDialogListener {
                        override fun onStopAlarming() {
                            AlarmSchedulerService.startService(this@AlarmDialogActivity)
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                startActivity(Intent(this@AlarmDialogActivity, MainActivity::class.java))
                            }
                            finish()
                        }
                    })
                // Because the dialog cannot be cancelled, back presses and outside taps cannot
                // close it, and the only way out is onStopAlarming.
                alarmDialog.isCancelable = false
                alarmDialog.arguments = intent.extras
                // A dialog restored after recreation has lost its listener; the new one replaces it.
                (supportFragmentManager.findFragmentByTag(AlarmScreenDialog::class.java.name) as? AlarmScreenDialog)?.dismissNow()
                alarmDialog.show(supportFragmentManager, AlarmScreenDialog::class.java.name)
            }
        } catch (e: Exception) {
            // A failure here is only printed, and the activity stays open with whatever setup had
            // already finished.
            e.printStackTrace()
        }
    }
}
