/*
 * Helpers for permission prompts and checks: a dialog builder that hands each button to a caller
 * lambda, plus checks for notifications, overlays and exact alarms.
 */
package com.zalrevio.kalendarium.util

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat

/**
 * A two-button prompt; the caller shows it.
 */
fun Context.createPermissionRequirementDialog(
    titleResId: Int,
    messageResId: Int,
    negativeButtonTextId: Int,
    positiveButtonTextId: Int,
    onNegative: () -> Unit,
    onPositive: () -> Unit
): AlertDialog = AlertDialog.Builder(this)
    .setTitle(titleResId)
    .setMessage(messageResId)
    .setNegativeButton(negativeButtonTextId) { _, _ -> onNegative() }
    .setPositiveButton(positiveButtonTextId) { _, _ -> onPositive() }
    .create()

// On API 33+ this is false until POST_NOTIFICATIONS is granted.
fun canPostNotification(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled()

fun canDrawOverOtherApps(context: Context): Boolean = Settings.canDrawOverlays(context)

/**
 * Below API 31 (S), exact alarms need no grant, so the check short-circuits to true.
 * AlarmManager.canScheduleExactAlarms exists only from that level.
 */
fun canScheduleExactAlarms(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

/**
 * Both top-level functions would compile to canScheduleExactAlarms(Context) in the same JVM class,
 * so the extension needs a distinct JVM name.
 */
@JvmName("contextCanScheduleExactAlarms")
fun Context.canScheduleExactAlarms(): Boolean = canScheduleExactAlarms(this)
