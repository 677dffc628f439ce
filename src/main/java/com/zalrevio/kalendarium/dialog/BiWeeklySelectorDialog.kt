/*
 * Lets the user pick two weekdays from a Monday-to-Sunday list and reports the choice. getInstance
 * writes the preset pair and the callback straight into fields, and onCreateView builds the
 * adapter, applies the preset and wires the buttons. OK passes the adapter's pair, which may be
 * null, to the listener and then dismisses; Cancel only dismisses.
 */
package com.zalrevio.kalendarium.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.adapter.BiWeeklyAdapter
import org.threeten.bp.DayOfWeek

class BiWeeklySelectorDialog : BaseDialogFragment() {

    /**
     * Preset pair, set only by getInstance; because BaseDialogFragment retains the instance, it
     * and listener outlive configuration changes without going through arguments.
     */
    private var mBiWeeklyDayPair: Pair<DayOfWeek, DayOfWeek>? = null

    private var listener: OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bi_weekly_dialog, container, false)
        val recyclerAdapter = BiWeeklyAdapter(getWeekList())
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = recyclerAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context,
                LinearLayoutManager.VERTICAL, false)

        val btnOk = view.findViewById<AppCompatButton>(R.id.btnOK)
        val btnCancel = view.findViewById<AppCompatButton>(R.id.btnCancel)

        btnOk?.setOnClickListener {
            // The adapter gives null unless exactly two days are checked.
            listener?.onSelect(recyclerAdapter.getPairDays())
            dialog?.dismiss()
        }

        btnCancel?.setOnClickListener {
            dialog?.dismiss()
        }

        // With no preset pair, updateItems is not called and the adapter keeps its initial state.
        mBiWeeklyDayPair?.let { pair ->
            recyclerAdapter.updateItems(pair)
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Transparent window background, so only the inflated layout is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
        return view
    }

    /**
     * Fixed Monday-first order; the adapter shows its rows in this order.
     */
    private fun getWeekList(): List<DayOfWeek> {
        return mutableListOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY,
                DayOfWeek.SUNDAY)
    }

    companion object {
        fun getInstance(
            biWeeklyDayPair: Pair<DayOfWeek, DayOfWeek>?,
            listener: OnClickListener
        ): BiWeeklySelectorDialog {
            return BiWeeklySelectorDialog().apply {
                this.mBiWeeklyDayPair = biWeeklyDayPair
                this.listener = listener
            }
        }
    }

    /**
     * onSelect receives exactly what the adapter's getPairDays returned when OK was pressed.
     */
    interface OnClickListener {
        fun onSelect(dayPair: Pair<DayOfWeek, DayOfWeek>?)
    }
}
