/*
 * Shows a list of calendar events in a RecyclerView, drawing each row's text, colours and buttons
 * from the flags on its EventEntity. The list is replaced wholesale by setEvents or resetEvents,
 * or shrunk one item at a time by removeEvent. Title typefaces are built on the first
 * onCreateViewHolder and then read by every bind. Edit and delete taps go back to the listener
 * with the entity and the holder's position at the time of the tap.
 */
package com.zalrevio.kalendarium.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.FormatUtils

import org.threeten.bp.format.DateTimeFormatter

/**
 * The listener may be null, and then edit and delete taps do nothing.
 */
class EventsAdapter(private var mListener: OnEventClickListener?) : RecyclerView.Adapter<EventsAdapter.EventsViewHolder>() {
    /**
     * setEvents stores the caller's list reference rather than a copy, so removeEvent also removes
     * the item from that caller-owned list.
     */
    private var mEvents: ArrayList<EventEntity> = ArrayList()
    /**
     * Both typefaces stay null until the first onCreateViewHolder, and bind checks for that before
     * applying them.
     */
    private var mDefaultTypeface: Typeface? = null
    private var mBoldTypeface: Typeface? = null
    private val dtfTime = DateTimeFormatter.ofPattern("hh:mm a")

    /**
     * Any index outside the list gives null instead of throwing: with three events, positions -1
     * and 3 both return null.
     */
    fun getEvent(position: Int): EventEntity? {
        return if (position in 0 until mEvents.size) {
            mEvents[position]
        } else null

    }

    /**
     * The whole list changes at once, so every visible row is rebound.
     */
    fun setEvents(events: ArrayList<EventEntity>) {
        mEvents = events
        notifyDataSetChanged()
    }

    fun resetEvents() {
        mEvents = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Expects the event to be in the list; indexOf finds the first element equal to it, and
     * notifyItemRemoved shifts only the rows after that index.
     */
    fun removeEvent(event: EventEntity) {
        if (mEvents != null) {
            val position = mEvents.indexOf(event)
            mEvents.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): EventsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Each typeface is created only while it is null, so a font preference changed later does
        // not reach this adapter instance.
        if (mDefaultTypeface == null)
            mDefaultTypeface = Typeface.create(CustomizationHelper.getFontPref(parent.context), Typeface.NORMAL)
        if (mBoldTypeface == null)
            mBoldTypeface = Typeface.create(CustomizationHelper.getFontPref(parent.context), Typeface.BOLD)
        return EventsViewHolder(inflater.inflate(R.layout.event_item, parent, false))
    }

    override fun getItemCount(): Int {
        return mEvents.size
    }

    override fun onBindViewHolder(holder: EventsViewHolder, position: Int) {
        // Reads the holder's current adapter position, not the position argument.
        val event = mEvents[holder.adapterPosition]
        holder.bind(event)
    }

    /**
     * Each view is looked up once per holder, and the ?. calls skip any view the inflated layout
     * lacks.
     */
    inner class EventsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val eventTitle: TextView? = itemView.findViewById(R.id.eventTitle)
        private val eventDateTime: TextView? = itemView.findViewById(R.id.eventDateTime)
        private val eventTime: TextView? = itemView.findViewById(R.id.time_view)
        private val alarmTypeView: TextView? = itemView.findViewById(R.id.alarm_type_view)
        private val eventTypeView: ImageView? = itemView.findViewById(R.id.event_type_view)
        private val ivAlarm: ImageView? = itemView.findViewById(R.id.ivAlarm)
        private val btnEdit: AppCompatImageButton? = itemView.findViewById(R.id.btnEdit)
        private val btnDelete: AppCompatImageButton? = itemView.findViewById(R.id.btnDelete)
        private val alarmViewContent: LinearLayout? = itemView.findViewById(R.id.alarm_view_content)
        private val divider: View? = itemView.findViewById(R.id.divider)
        /**
         * Every branch sets visibility and colour both ways, because holders are recycled and
         * would otherwise keep the state from an earlier event.
         */
        fun bind(event: EventEntity) {
            eventTitle?.text = event.title
            if (event.isUserEvent) {
                // The alarm icon, alarm row and divider appear only for user events that have an
                // alarm set.
                if (event.isAlarmSet) {
                    ivAlarm?.visibility = View.VISIBLE
                    alarmViewContent?.visibility = View.VISIBLE
                    divider?.visibility = View.VISIBLE

                } else {
                    ivAlarm?.visibility = View.GONE
                    alarmViewContent?.visibility = View.GONE
                    divider?.visibility = View.GONE
                }
            } else {
                ivAlarm?.visibility = View.GONE
                alarmViewContent?.visibility = View.GONE
                divider?.visibility = View.GONE

            }
            val timeString: String?
            // Prefer the alarm time, fall back to the event time
            val time = event.alarm_time ?: event.event_time
            timeString = FormatUtils.getFormattedTime(time, itemView.context)
            eventTime?.text = timeString
            // User events without an alarm get the time added after the date, for example "5 Mar"
            // becomes "5 Mar " followed by the formatted time.
            var dateString = FormatUtils.getDateTextFor(event, "d MMM")
            if (event.isUserEvent && !event.isAlarmSet) {
                dateString += String.format(" %s", timeString)
            }
            eventDateTime?.text = dateString
            // alarm_repeat_position is used directly as an index into the repeat label array, so
            // it must fall within that array.
            val alarmRepeats = itemView.context.resources.getStringArray(R.array.alarm_repeat_arrays)[event.alarm_repeat_position]
            alarmTypeView?.text = alarmRepeats
            // User events can be edited and deleted, synced Google and birthday events can only be
            // deleted, and all other events show neither button.
            if (event.isUserEvent) {
                btnEdit?.visibility = View.VISIBLE
                btnDelete?.visibility = View.VISIBLE
            } else if (event.isGoogleEvent || event.isBirthdayEvent) {
                btnEdit?.visibility = View.GONE
                btnDelete?.visibility = View.VISIBLE
            } else {
                btnEdit?.visibility = View.GONE
                btnDelete?.visibility = View.GONE
            }
            if (event.isAlarmSet) {
                alarmTypeView?.visibility = View.VISIBLE
            } else {
                alarmTypeView?.visibility = View.GONE
            }
            // Holiday events get fixed colours and a bold title. The typeface is set only after
            // onCreateViewHolder has created the typefaces.
            if (event.isHolidayEvent) {
                val textColor = itemView.context.resources.getColor(R.color.adminEventTextColor)
                val typeColor = itemView.context.resources.getColor(R.color.adminEventColor)
                eventTitle?.setTextColor(textColor)
                eventDateTime?.setTextColor(textColor)
                if (mDefaultTypeface != null) {
                    eventTitle?.typeface = mBoldTypeface
                }
                eventTypeView?.setColorFilter(typeColor)
            } else {
                if (mDefaultTypeface != null) {
                    eventTitle?.typeface = mDefaultTypeface
                }
                val textColor: Int
                // Text colour follows a fixed order: alarmed user events, then plain user events,
                // both from the user's customisation, then synced events, then black for
                // everything else.
                if (event.isUserEvent) {
                    if (event.isAlarmSet) {
                        textColor = CustomizationHelper.getAlarmedEventColor(itemView.context)
                    } else {
                        textColor = CustomizationHelper.getEventColor(itemView.context)
                    }
                } else {
                    if (event.isGoogleEvent || event.isBirthdayEvent) {
                        textColor = itemView.context.resources.getColor(R.color.sync_event_color)
                    } else {
                        textColor = itemView.context.resources.getColor(R.color.black)
                    }
                }
                eventTitle?.setTextColor(textColor)
                eventDateTime?.setTextColor(textColor)
                alarmTypeView?.setTextColor(textColor)
                eventTime?.setTextColor(textColor)
                eventTypeView?.setColorFilter(textColor)
            }
        }

        /**
         * Listeners are set once per holder and read adapterPosition at click time, so they follow
         * the holder after moves and removals. A holder whose position is unknown (being removed)
         * ignores the click.
         */
        init {
            btnEdit?.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) mListener?.onEditEvent(mEvents[adapterPosition], adapterPosition) }
            btnDelete?.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) mListener?.onDeleteEvent(mEvents[adapterPosition], adapterPosition) }
        }
    }

    /**
     * Both callbacks accept a nullable event, but the click handlers in this adapter always pass
     * an element taken from the list.
     */
    interface OnEventClickListener {
        fun onEditEvent(event: EventEntity?, position: Int)

        fun onDeleteEvent(event: EventEntity?, position: Int)
    }

}
