/*
 * Shows a full-screen alarm that plays a looping sound over the lock screen until it is stopped.
 * onCreateDialog builds the window with flags that wake and unlock the display. onCreateView fills
 * in the event title, today's date and the current time, starts the player and schedules a
 * one-minute timeout. The swipe button and the timeout only broadcast StopAlarm; the coroutine
 * from observeAudioAlarmEvents receives it, cancels the pending timeout and calls stopAlarming,
 * which frees the player, dismisses the dialog and tells the listener. The player field is created
 * in onCreateView, and stopAlarming and onDestroyView each release it and set it to null.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.lifecycleScope
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.AudioAlarmEvent
import com.zalrevio.kalendarium.util.BroadCastEvent
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.FormatUtils
import com.zalrevio.kalendarium.util.SwipeButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class AlarmScreenDialog(private val mListener: AlarmDialogListener? = null) : AppCompatDialogFragment() {

    /**
     * Event title read from the fragment arguments under extraEventTitle; when it is missing the
     * title view is left empty.
     */
    private var mTitle: String? = null
    /**
     * Current alarm player; null before onCreateView, after a failed create, or once released.
     */
    private var mp: MediaPlayer? = null
    /**
     * Collector of the alarm event stream, kept so that a later observeAudioAlarmEvents call can
     * cancel it first.
     */
    private var audioEventCollectJob: Job? = null

    private val mHandler = Handler()
    /**
     * Runs 60000 ms after onCreateView and sends StopAlarm through the broadcast instead of
     * stopping directly, so the timeout and the swipe share one stop path.
     */
    private val mRunnable = Runnable {
        BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context
        if (context != null) {
            // Set theme
            val alertDialog = Dialog(context, R.style.MyCustomTheme)
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val wlp = alertDialog.window?.attributes
            wlp?.gravity = Gravity.CENTER
            if (wlp != null) {
                // Masks the flags so only FLAG_DIM_BEHIND can stay set; any other flag already in
                // the attributes is cleared before the lock-screen flags below are added.
                wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND
            }

            // Show over the lock screen and wake the device
            alertDialog.window?.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            alertDialog.window?.attributes = wlp
            alertDialog.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            // Return Dialog
            return alertDialog
        } else {
            // Without a context the superclass's default dialog is used, which has none of the
            // lock-screen flags.
            return super.onCreateDialog(savedInstanceState)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Get layout for alerts
        val v = inflater.inflate(R.layout.activity_alarm, container, false)
        // set data
        mTitle = arguments?.getString("extraEventTitle")

        val tvEventName = v?.findViewById<TextView>(R.id.tvEventName)
        val tvDate = v?.findViewById<TextView>(R.id.tvDate)
        val tvTime = v?.findViewById<TextView>(R.id.tvTime)

        tvEventName?.text = mTitle

        val time = LocalTime.now()
        val date = LocalDate.now()
        val dtf = DateTimeFormatter.ofPattern(FormatUtils.getAlarmDateFormatPattern(), Constants.currentCountry())
        tvDate?.text = date.format(dtf)
        tvTime?.text = FormatUtils.getFormattedTime(time, activity)

        val swipeButton = v?.findViewById<SwipeButton>(R.id.btnDismissSwipe)

        swipeButton?.setSwipeListener(object : SwipeButton.SwipeListener {
            override fun onSwipeRight() {
                BroadCastEvent.sendAudioAlarmEvent(AudioAlarmEvent.StopAlarm)
            }

        })

        // Subscribes before the sound starts, so a StopAlarm from the swipe or the timeout already
        // has a collector.
        observeAudioAlarmEvents()
        // Start Media player
        context?.let {context ->
            try {
                // MediaPlayer.create returns null on failure, which the safe calls below turn into
                // silence; a thrown error is only logged.
                mp = MediaPlayer.create(context, CustomizationHelper.getAlarmSound(context))
                // Looping keeps the sound playing until StopAlarm, the 60000 ms timeout or
                // onDestroyView.
                mp?.isLooping = true
                mp?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Stop the alarm automatically after one minute
        mHandler.postDelayed(mRunnable, 60000)
        return v
    }

    /**
     * A view destroyed before StopAlarm (its screen closed, or recreated on rotation)
     * releases its player, so the sound does not loop on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mp?.release()
        mp = null
    }

    private fun observeAudioAlarmEvents() {
        // Cancelling any earlier job keeps a single collector, so a recreated view does not run
        // stopAlarming twice for one event.
        audioEventCollectJob?.cancel()

        // Uses the fragment's lifecycleScope rather than the view's, so collection ends only when
        // the fragment itself is destroyed.
        audioEventCollectJob = lifecycleScope.launch {
            BroadCastEvent.audioAlarmEvents
                .filterIsInstance<AudioAlarmEvent.StopAlarm>()
                .collect {
                    // Drops the pending timeout so it cannot broadcast a second StopAlarm after
                    // this one.
                    mHandler.removeCallbacks(mRunnable)
                    stopAlarming()
                }
        }
    }

    internal fun stopAlarming() {
        // Stop Media player
        try {
            // Stop, then release, then null, so onDestroyView finds nothing left to release; an
            // exception from stop skips release and leaves mp set.
            mp?.stop()
            mp?.release()
            mp = null
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Clears keep-screen-on so the display can sleep again once the alarm is dismissed.
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Cancel Dialog
        dialog?.dismiss()
        mListener?.onStopAlarming()
    }

    /**
     * Host callback, passed through the constructor and called once at the end of each
     * stopAlarming call.
     */
    interface AlarmDialogListener {
        fun onStopAlarming()
    }
}
