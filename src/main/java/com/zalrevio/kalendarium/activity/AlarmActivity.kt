/*
 * Full-screen alarm shown over the lock screen: it wakes the display, shows the event title from
 * the intent, today's date and time, plays a looping tone and hosts an AdMob banner. Swipe, back
 * and a one-minute timeout all send AudioAlarmEvent.StopAlarm through BroadCastEvent, and the
 * collector started in onCreate receives it, cancels the timeout and calls stopAlarming.
 * stopAlarming releases the player, starts AlarmSchedulerService, sets the App flag, finishes and
 * opens MainActivity. The banner is attached in onStart, and the helper callback stays registered
 * until onStop.
 */
package com.zalrevio.kalendarium.activity

import android.app.KeyguardManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.databinding.ActivityAlarmBinding
import com.zalrevio.kalendarium.sync.AlarmSchedulerService
import com.zalrevio.kalendarium.util.AdmobHelper
import com.zalrevio.kalendarium.util.AudioAlarmEvent
import com.zalrevio.kalendarium.util.BroadCastEvent
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.FormatUtils
import com.zalrevio.kalendarium.util.SwipeButton
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class AlarmActivity : AppCompatActivity(), AdmobHelper.AdmobHelperCallback {

    private var _binding: ActivityAlarmBinding? = null
    /**
     * Throws NullPointerException if read before inflation in onCreate; getBannerWidth and the
     * banner callbacks depend on it.
     */
    private val binding get() = _binding!!
    private var mp: MediaPlayer? = null
    private var mTitle: String? = null
    /**
     * Created during construction on the main thread, so it uses the main Looper and mRunnable
     * runs on the UI thread.
     */
    internal val mHandler = Handler()
    /**
     * Sends the event rather than calling stopAlarming, so the timeout takes the same path as
     * swipe and back.
     */
    internal val mRunnable = Runnable { BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm) }
    private val admobHelper by lazy {
        AdmobHelper.getInstance(this)
    }
    private var audioEventCollectJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27 and up use the activity methods; older levels use the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            keyguardManager?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Cleared again in stopAlarming once the alarm is stopped.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        _binding = ActivityAlarmBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives null, and the TextView then shows nothing.
        mTitle = intent?.getStringExtra("extraEventTitle")
        binding.tvEventName.text = mTitle
        val now = LocalTime.now()
        val mDate = LocalDate.now()
        val formatter = DateTimeFormatter.ofPattern(FormatUtils.getAlarmDateFormatPattern(), Constants.currentCountry())
        binding.tvDate.text = mDate.format(formatter)
        binding.tvTime.text = FormatUtils.getFormattedTime(now, this)

        val dismissButton = findViewById<SwipeButton>(R.id.btnDismissSwipe)
        dismissButton?.setSwipeListener(object : SwipeButton.SwipeListener {
            override fun onSwipeRight() {
                BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
            }
        })

        // Any exception while creating or starting the player is only printed, so the screen stays
        // up without sound and later mp?. calls do nothing.
        try {
            val tones: Uri? = CustomizationHelper.getAlarmSound(this)
            mp = MediaPlayer.create(this, tones)
            mp?.isLooping = true
            mp?.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Stop the alarm automatically after one minute
        mHandler.postDelayed(mRunnable, 60000L)
        observeAudioAlarmEvents()

        // Back stops the alarm and finishes. The androidx dispatcher serves every API level; a
        // callback on the platform back-invoked dispatcher is ignored unless the manifest opts in.
        onBackPressedDispatcher.addCallback(
            owner = this,
            onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
                    finish()
                }
            }
        )
    }

    override fun onStart() {
        super.onStart()
        admobHelper?.addAdmobHelperCallback(this)
        onCreateAdmobInstance()
    }

    override fun onStop() {
        admobHelper?.removeAdmobHelperCallback(this)
        super.onStop()
    }

    /**
     * A View can have only one parent, so the banner is detached from any previous container
     * before addView.
     */
    override fun onCreateAdmobInstance() {
        binding.mBannerContainer.removeAllViews()
        val adSize = getBannerWidth()
        admobHelper?.getBannerView(adSize, this)?.also {
            val parent = it.parent
            if (parent is ViewGroup) parent.removeView(it)
            binding.mBannerContainer.addView(it)
        }
    }

    /**
     * Rebuilds the banner exactly as onCreateAdmobInstance does.
     */
    override fun onDestroyAdmobInstance() {
        binding.mBannerContainer.removeAllViews()
        val adSize = getBannerWidth()
        admobHelper?.getBannerView(adSize, this)?.also {
            val parent = it.parent
            if (parent is ViewGroup) parent.removeView(it)
            binding.mBannerContainer.addView(it)
        }
    }

    /**
     * Returns width in dp, using the container width or the screen width before layout; for
     * example 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    private fun getBannerWidth(): Int {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = binding.mBannerContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        return (adWidthPixels / density).toInt()
    }

    private fun observeAudioAlarmEvents() {
        // Cancels any earlier collector so each StopAlarm is handled only once.
        audioEventCollectJob?.cancel()
        // lifecycleScope cancels collection when the activity is destroyed.
        audioEventCollectJob = lifecycleScope.launch {
            BroadCastEvent.audioAlarmEvents
                .filterIsInstance<AudioAlarmEvent.StopAlarm>()
                .collect {
                    // Drops the pending timeout so it cannot send a second StopAlarm after the
                    // alarm has stopped.
                    mHandler.removeCallbacks(mRunnable)
                    stopAlarming()
                }
        }
    }

    /**
     * Sets the App flag before MainActivity is started so that screen can see it was opened from
     * here.
     */
    fun stopAlarming() {
        try {
            mp?.stop()
            mp?.release()
            // Nulling mp keeps onDestroy from releasing the same player twice.
            mp = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        AlarmSchedulerService.startService(this)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        App.mainActivityLaunchedByAlarmActivity = true
        finish()
        MainActivity.startActivity(this@AlarmActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The collector is already cancelled here, so this screen's own tone is released directly.
        mp?.release()
        mp = null
        // Other collectors of audioAlarmEvents still get this when the screen is destroyed without
        // a swipe or back press.
        BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
    }

    companion object {
        const val TAG = "AlarmActivity"
    }
}
