/*
 * Lists the given days as checkable rows and keeps the checked ones in mChecked, a set shared by
 * taps, updateItems and getPairDays. Taps toggle a day but never let more than two be checked.
 * getPairDays reads the pair back in the order of the days list.
 */
package com.zalrevio.kalendarium.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.FormatUtils
import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

/**
 * One checkable row per day. At most two days can be checked; a tap on a third is ignored.
 */
class BiWeeklyAdapter(private val days: List<DayOfWeek>) : RecyclerView.Adapter<BiWeeklyAdapter.ViewHolder>() {

    private val mChecked = mutableSetOf<DayOfWeek>()

    /**
     * The two checked days in list order, or null unless exactly two are checked.
     */
    fun getPairDays(): Pair<DayOfWeek, DayOfWeek>? {
        // Filtering days keeps list order, not tap order. For example, with Monday to Sunday
        // listed and Friday tapped before Tuesday, the pair is (Tuesday, Friday).
        val checked = days.filter { it in mChecked }
        return if (checked.size == 2) Pair(checked[0], checked[1]) else null
    }

    fun updateItems(pair: Pair<DayOfWeek, DayOfWeek>) {
        // If both days of the pair are equal, the set holds one day and getPairDays returns null.
        mChecked.clear()
        mChecked.add(pair.first)
        mChecked.add(pair.second)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
        // The cast holds because the root of that platform layout is a CheckedTextView.
        return ViewHolder(view as CheckedTextView)
    }

    override fun getItemCount(): Int = days.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = days[position]
        holder.text.text = FormatUtils.firstLetterUpperCase(day.getDisplayName(TextStyle.FULL, Constants.currentCountry()))
        holder.text.isChecked = day in mChecked
    }

    inner class ViewHolder(val text: CheckedTextView) : RecyclerView.ViewHolder(text) {
        init {
            text.setOnClickListener {
                val day = days[adapterPosition]
                if (day in mChecked) {
                    mChecked.remove(day)
                } else if (mChecked.size < 2) {
                    mChecked.add(day)
                }
                // The row is redrawn even when a third tap was refused, so it shows unchecked
                // again.
                notifyItemChanged(adapterPosition)
            }
        }
    }
}
