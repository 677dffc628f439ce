/*
 * Checks where LaunchActivity sends the user. Each test starts from reset singletons, sets
 * LaunchActivity up, settles, and reads the next intent it started. The first-run flag decides the
 * target: StartActivity while it is set, MainActivity once it is cleared.
 */
package com.zalrevio.kalendarium

import android.content.Intent
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.activity.MainActivity
import com.zalrevio.kalendarium.activity.StartActivity
import com.zalrevio.kalendarium.util.CustomizationHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = TestSupport.resetSingletons()

    /**
     * Robolectric records started intents but does not launch them. The intent is read only after
     * settling, so a start made during that work is also caught.
     */
    private fun launchAndFollow(): Intent {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        TestSupport.settle()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun firstRunOpensStartScreen() {
        assertEquals(StartActivity::class.java.name, launchAndFollow().component?.className)
    }

    @Test
    fun afterOnboardingOpensMainScreen() {
        // Clearing the first-run flag is the only difference from the test above, so this flag
        // alone decides the target.
        CustomizationHelper.setFirstRun(TestSupport.app, false)
        assertEquals(MainActivity::class.java.name, launchAndFollow().component?.className)
    }
}
