package com.zalrevio.kalendarium.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.zalrevio.kalendarium.R

object BatteryOptimizationUtil {
    /**
     * Null when the app already ignores battery optimization. Otherwise a dialog whose positive
     * button asks the system to exempt the app; the negative button cancels it, like back.
     */
    fun getBatteryOptimizationDialog(context: Context): AlertDialog? {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            return null
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(R.string.battery_optimization_message)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.settings) { _, _ ->
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                )
            }
            .create()
    }
}
