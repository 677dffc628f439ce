package com.zalrevio.kalendarium.util

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Slide to dismiss: a track with a thumb dragged by touch. Releasing the thumb with its end past
 * 90% of the track fires onSwipeRight; otherwise the thumb goes back to the start.
 */
class SwipeButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface SwipeListener {
        fun onSwipeRight()
    }

    private var listener: SwipeListener? = null
    private val thumb = View(context)
    private var dragOffset = 0f

    init {
        setBackgroundColor(Color.LTGRAY)
        thumb.setBackgroundColor(Color.DKGRAY)
        val size = (56 * resources.displayMetrics.density).toInt()
        addView(thumb, LayoutParams(size, size))
    }

    fun setSwipeListener(listener: SwipeListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A drag starts only on the thumb.
                if (event.x < thumb.translationX || event.x > thumb.translationX + thumb.width) {
                    return false
                }
                dragOffset = event.x - thumb.translationX
            }
            MotionEvent.ACTION_MOVE ->
                thumb.translationX = (event.x - dragOffset).coerceIn(0f, (width - thumb.width).toFloat())
            MotionEvent.ACTION_UP -> {
                if (thumb.translationX + thumb.width >= width * 0.9f) {
                    listener?.onSwipeRight()
                } else {
                    thumb.translationX = 0f
                }
            }
            MotionEvent.ACTION_CANCEL -> thumb.translationX = 0f
        }
        return true
    }
}
