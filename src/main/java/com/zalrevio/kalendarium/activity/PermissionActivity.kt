/*
 * Runs the first-run permission screen, where each switch starts its own request flow when turned
 * on: notification permission, drawing over other apps, and consent through ConsentHelper. Turning
 * a switch off starts nothing and revokes nothing. The view binding lives in `_binding` from
 * onCreate until onDestroy, and every handler reads it through `binding`. The finish button opens
 * MainActivity, but only once the consent switch is on whenever the consent group is visible.
 */
package com.zalrevio.kalendarium.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.databinding.ActivityPermissionBinding
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.createPermissionRequirementDialog
import com.calendarca.util.ConsentHelper

class PermissionActivity : AppCompatActivity() {
    /**
     * Created lazily, so no ConsentHelper exists until the consent switch is first turned on.
     */
    val consentHelper: ConsentHelper by lazy { ConsentHelper() }

    /**
     * Passed to `requestInfo`. Its callback writes a debug log and changes no views, so the
     * consent switch keeps the state the user gave it.
     */
    private val consentListener: ConsentHelper.OnConsentGatheringCompleteListener =
        object : ConsentHelper.OnConsentGatheringCompleteListener {
            override fun consentGatheringComplete() {
                Log.d("", "");
            }
        }

    private var _binding: ActivityPermissionBinding? = null
    /**
     * The `!!` throws if this is read before onCreate sets `_binding` or after onDestroy clears
     * it.
     */
    private val binding: ActivityPermissionBinding
        get() = _binding!!

    /**
     * The notification switch shows the grant result (a refusal unchecks it) and is enabled again.
     */
    private val notificationPermissionLauncher =
        this.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            binding.notificationSwitch.isChecked = it
            binding.notificationSwitch.isEnabled = true
        }

    /**
     * Used when the notification settings screen is opened from one of the dialogs. It only
     * re-enables the switch and does not read the permission back, so the switch stays checked
     * whatever the user chose in settings.
     */
    private val notificationSettingsLauncher =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            binding.notificationSwitch.isEnabled = true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = ActivityPermissionBinding.inflate(layoutInflater)
        val view = binding.root

        setContentView(view)

        // The consent group is shown only when `getSubStatus` returns false. For example, true
        // gives `isConsent` false, the group is hidden, and the finish button no longer requires
        // consent.
        checkConsent(binding, !CustomizationHelper.getSubStatus(this))

        bindClickListener(binding)
    }

    private fun checkConsent(binding: ActivityPermissionBinding, isConsent: Boolean) {
        binding.consentGroup.isVisible = isConsent
    }

    private fun bindClickListener(binding: ActivityPermissionBinding) {
        // Only `true` starts a request. When the permission launcher writes `false` after a
        // refusal, this listener fires again but does nothing, so the request does not loop.
        binding.notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showPostNotificationPermission()
        }

        binding.topOverlaySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showOverAllAppsPermission()
        }

        binding.consentSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) showConsentPermission()
        }

        binding.finishButton.setOnClickListener {
            // Visibility is read at click time, so the consent rule follows whatever
            // `checkConsent` set in onCreate.
            if (binding.consentGroup.isVisible && !binding.consentSwitch.isChecked) {
                Toast.makeText(
                    this,
                    getString(R.string.consent_required_error),
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }

            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            finish()

        }
    }

    private fun showPostNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the user is
        // sent to the app's notification settings through a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // The rationale flag is true after an earlier refusal. In that case the app's
            // notification settings open with plain `startActivity`, so neither launcher callback
            // runs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                val intent = Intent()
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                startActivity(intent)
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // The negative button leads to a second, follow-up dialog. The positive button opens
            // notification settings through the launcher, which re-enables the switch on return.
            this@PermissionActivity.createPermissionRequirementDialog(
                R.string.app_name,
                R.string.message_post_notification,
                R.string.don_t_show_again,
                R.string.settings,
                {
                    secondaryPermissionRequirementDialogForPostNotification()
                },
                {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    notificationSettingsLauncher.launch(intent)
                }
            ).show()
        }
    }

    /**
     * Follow-up dialog after the first one is declined. Its negative button closes it with no
     * further action, and its positive button opens the same settings screen as the first dialog.
     */
    private fun secondaryPermissionRequirementDialogForPostNotification() {
        this@PermissionActivity.createPermissionRequirementDialog(
            R.string.app_name,
            R.string.message_on_dismissed_post_notification,
            R.string.don_t_want_post_notification,
            R.string.want_post_notification,
            {
            },
            {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                notificationSettingsLauncher.launch(intent)
            }
        ).show()
    }

    private fun showConsentPermission() {
        // Starts consent gathering for this activity. Completion is reported to `consentListener`.
        consentHelper.requestInfo(this@PermissionActivity, consentListener)
    }


    /**
     * The positive button opens the system overlay-permission screen for this package, using the
     * `package:` URI. It sets the App-level launch flag before starting that screen. The outcome
     * is not read back here, so the switch stays checked.
     */
    private fun showOverAllAppsPermission() {
        this@PermissionActivity.createPermissionRequirementDialog(
            titleResId = R.string.app_name,
            messageResId = R.string.over_other_apps_permission,
            negativeButtonTextId = R.string.don_t_show_again,
            positiveButtonTextId = R.string.settings,
            onNegative = {
                secondaryPermissionRequirementDialogForAlarm()
            },
            onPositive = {
                val intent =
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                App.displayOverAppsPermissionFlowWasLaunched = true

                startActivity(intent)
            },
        ).show()
    }

    /**
     * Follow-up dialog for the overlay flow. Its positive path is the same as in the first dialog:
     * it sets the flag and opens the overlay settings.
     */
    private fun secondaryPermissionRequirementDialogForAlarm() {
        this@PermissionActivity.createPermissionRequirementDialog(
            titleResId = R.string.app_name,
            messageResId = R.string.message_on_dismissed_alarm,
            negativeButtonTextId = R.string.don_t_need_alarm,
            positiveButtonTextId = R.string.need_alarm,
            onNegative = {
            },
            onPositive = {
                val intent =
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                App.displayOverAppsPermissionFlowWasLaunched = true

                startActivity(intent)
            },
        ).show()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the binding so the destroyed view tree is not kept alive. Any later read of
        // `binding` throws.
        _binding = null
    }
}
