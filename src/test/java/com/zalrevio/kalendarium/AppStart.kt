/*
 * Drives the app from its launcher activity through each screen it starts in turn, up to five, and
 * saves a PNG of each screen under Robolectric. setUp resets the shared singletons, starts the
 * test WorkManager and the local HolidayServer, and sets both API system properties to the
 * server's URL. It does all this before any activity is built. follow builds each activity from
 * the intent the previous one started and releases the holiday sync's constraints. It waits twice,
 * then hands the activity to picture, which draws the window's decor view into a bitmap.
 */
package com.zalrevio.kalendarium

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalrevio.kalendarium.activity.LaunchActivity
import com.zalrevio.kalendarium.util.CustomizationHelper
import holidayserver.HolidayServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (not part of the test run; see README): launches
 * LaunchActivity as a phone's launcher does, follows each screen it opens, and saves a picture of
 * each screen reached under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppStart {
    /**
     * One server per test instance: setUp starts it and tearDown stops it, so each test gets its
     * own base URL.
     */
    private val server = HolidayServer()

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        TestSupport.startTestWorkManager()
        val baseUrl = server.start()
        // Both keys get the same URL, so a request sent to either address reaches the same local
        // server.
        System.setProperty("kalendarium.api.primary", baseUrl)
        System.setProperty("kalendarium.api.secondary", baseUrl)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun firstRun() = follow("first-run")

    @Test
    fun afterOnboarding() {
        // Marks the first run as done before the launch, so this run starts from a different state
        // than firstRun.
        CustomizationHelper.setFirstRun(TestSupport.app, false)
        follow("after-onboarding")
    }

    private fun follow(run: String) {
        var intent: Intent? = Intent(TestSupport.app, LaunchActivity::class.java)
        var step = 1
        // Stops when the last screen started nothing (null intent) or after the fifth screen, so a
        // screen that keeps starting others cannot loop forever.
        while (intent != null && step <= 5) {
            // Needs an explicit component: an intent that only names an action throws here on the
            // !!.
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            TestSupport.settle(1000)
            // Robolectric reports no connected network, so the sync's network constraint is met
            // by hand; the holidays then come from the stand-in server.
            for (work in WorkManager.getInstance(activity).getWorkInfosForUniqueWork("update_holidays_work").get()) {
                // Only work enqueued under that unique name is released; other queued work stays
                // blocked by its constraints.
                WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(work.id)
            }
            TestSupport.settle(1000)
            println("[start] $run: reached ${cls.simpleName}")
            picture(activity, "$run-$step-${cls.simpleName}")
            // Takes the intent this activity started, if any, which becomes the next screen to
            // build.
            intent = shadowOf(activity).nextStartedActivity
            step++
        }
    }

    private fun picture(activity: Activity, name: String) {
        try {
            val view = activity.window.decorView
            // createBitmap rejects a zero width or height, so a view not yet laid out (0 x 0)
            // yields a 1 x 1 picture instead of an exception.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; mkdirs creates target/screens when it
            // is absent.
            val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] picture: ${file.path}")
        } catch (e: Throwable) {
            println("[start] no picture on this machine (${e.javaClass.simpleName}); the screen was reached all the same")
        }
    }
}
