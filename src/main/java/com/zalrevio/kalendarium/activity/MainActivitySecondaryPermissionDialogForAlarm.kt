package com.zalrevio.kalendarium.activity

/**
 * Function object whose invoke does nothing, making the callback a no-op.
 */
object MainActivitySecondaryPermissionDialogForAlarm : () -> Unit {
    override fun invoke() {

    }
}
