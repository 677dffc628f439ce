/*
 * Edits an existing calendar event in a dialog: title, start date, optional end date, time, alarm
 * flag, repeat period and the bi-weekly day pair. The edited EventEntity and the update-all flag
 * then go to the caller's OnClickListener. The constructor seeds the working fields startDate,
 * endDate and eventTime from a copy of the event. onCreateView binds the views, and initViews
 * fills them, wires the pickers and restores the state that onSaveInstanceState wrote as ISO
 * strings. When all occurrences of a recurring event are edited, a worker thread loads the series
 * from the database and posts the dates back to the views. On OK, the exact-alarm permission is
 * checked, fieldsValid gates submission, and formEvent writes the working fields back into the
 * event.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.Group
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.FormatUtils
import com.zalrevio.kalendarium.util.canScheduleExactAlarms
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class EditEventDialog : BaseDialogFragment {
    /**
     * Receives the result; updateAll is passed through as given to the constructor, or as read
     * back from saved state after recreation.
     */
    interface OnClickListener {
        fun onSubmit(event: EventEntity, updateAll: Boolean)
    }

    private val listener: OnClickListener
    /**
     * The event being edited; it is rewritten only by formEvent and by the series lookup in
     * update-all mode, so until OK the views and working fields hold the user's choices.
     */
    private var mEvent: EventEntity
    private var mUpdateAll: Boolean
    /**
     * Days chosen for twice-a-week repetition; null until both days are known, either from the
     * stored event or from the selector dialog.
     */
    private var mBiWeeklyDayPair: Pair<DayOfWeek, DayOfWeek>? = null
    constructor(
        event: EventEntity,
        updateAll: Boolean,
        listener: OnClickListener
    ) {
        // Edits are written into the object returned by copy(), not into the argument itself.
        mEvent = event.copy()
        mUpdateAll = updateAll
        this.listener = listener
        // These three working values are read by the pickers, validation and formEvent; their
        // declarations below have no initializer, so they must be assigned here.
        startDate = mEvent.start_date
        endDate = mEvent.end_date

        eventTime = mEvent.event_time
    }

    private var titleDialog: TextView? = null
    /*EditText*/
    private var inputEventName: EditText? = null
    /*Buttons*/
    private var tvStartDate: TextView? = null
    private var tvEndDate: TextView? = null
    private var endDateRow: Group? = null

    private var cbHasEndDate: AppCompatCheckBox? = null

    private var tvTime: TextView? = null
    private var cbSetAlarm: AppCompatCheckBox? = null

    private var btnOK: AppCompatButton? = null
    private var btnCancel: AppCompatButton? = null
    /*Spinners*/
    private var spAlarmPeriods:  AppCompatSpinner? = null
    /*Other*/
    private var startDate: LocalDate?
    private var endDate: LocalDate?
    private var eventTime: LocalTime?


    override fun onSaveInstanceState(outState: Bundle) {
        // Only non-null values are written, so a missing key later means the value from the event
        // is kept; initViews parses them back with the same ISO formatters.
        super.onSaveInstanceState(outState)
        if (startDate != null) outState.putString(
            "startDate",
            startDate!!.format(DateTimeFormatter.ISO_LOCAL_DATE)
        )
        if (endDate != null) outState.putString(
            "endDate",
            endDate!!.format(DateTimeFormatter.ISO_LOCAL_DATE)
        )
        // Saved so update-all mode survives recreation; initViews reads it back before deciding
        // whether to load the series.
        outState.putBoolean("updateAll", mUpdateAll)
        if (eventTime != null) outState.putString(
            "eventTime",
            eventTime!!.format(DateTimeFormatter.ISO_LOCAL_TIME)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The create-event layout is reused here; initViews switches its title to the edit
        // wording.
        val v: View = inflater.inflate(R.layout.dialog_create_event, container, false)
        titleDialog = v.findViewById<TextView>(R.id.titleDialog)

        inputEventName = v.findViewById<EditText>(R.id.etEventName)

        tvStartDate = v.findViewById<TextView>(R.id.tvStartDate)
        tvEndDate = v.findViewById<TextView>(R.id.tvEndDate)
        endDateRow = v.findViewById<Group>(R.id.endDateRow)
        cbHasEndDate = v.findViewById<AppCompatCheckBox>(R.id.cbHasEndDate)

        tvTime = v.findViewById<TextView>(R.id.tvTime)
        cbSetAlarm = v.findViewById<AppCompatCheckBox>(R.id.cbSetAlarm)

        spAlarmPeriods = v.findViewById<AppCompatSpinner>(R.id.spAlarmPeriods)

        btnOK = v.findViewById<AppCompatButton>(R.id.btnOk)
        btnCancel = v.findViewById<AppCompatButton>(R.id.btnCancel)

        // All view fields are looked up before initViews, which reads them; any of them stays null
        // if the layout lacks that id.
        return initViews(v, savedInstanceState)
    }

    private fun initViews(v: View, savedInstanceState: Bundle?): View {
        titleDialog?.setText(R.string.edit_event)
        // Keep touch events in the focused name field, release them on scroll
        inputEventName?.setOnTouchListener(OnTouchListener { v, event ->
            if (inputEventName!!.hasFocus()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        return@OnTouchListener true
                    }
                }
            }
            false
        })
        // Resets the working values from the event each time the view is built; saved-state values
        // further down override them.
        startDate = mEvent.start_date
        endDate = mEvent.end_date
        eventTime = mEvent.event_time

        if (cbHasEndDate != null) {
            // The end-date checkbox starts checked only for a non-repeating event whose start and
            // end fall on different days.
            cbHasEndDate!!.isChecked = startDate != endDate && mEvent.alarm_repeat_position == EventEntity.REPEAT_NONE
        }

        if (inputEventName != null) {
            inputEventName!!.setText(mEvent.title)
        }

        if (tvStartDate != null) {
            tvStartDate!!.text =
                startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        }

        if (tvEndDate != null) {
            tvEndDate!!.text =
                endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        }

        // Repeating events get no end-date row; the spinner listener below toggles it again as the
        // repeat choice changes.
        if (mEvent.alarm_repeat_position != EventEntity.REPEAT_NONE) {
            if (endDateRow != null) {
                endDateRow!!.visibility = View.GONE
            }
        }

        // The pair is taken only when both days are stored; with one missing it stays null, which
        // fieldsValid rejects if twice-a-week is selected.
        if (mEvent.biWeeklyFirstDay != null && mEvent.biWeeklySecondDay != null) {
            mBiWeeklyDayPair = Pair(mEvent.biWeeklyFirstDay!!, mEvent.biWeeklySecondDay!!)

        }
        if (mEvent.isAlarmSet) {
            if (cbSetAlarm != null) {
                cbSetAlarm!!.isChecked = true
            }
        }
        // Show the alarm time when it differs from the event time
        var shownTime = eventTime
        if (eventTime != null && mEvent.alarm_time != null) {
            if (eventTime != mEvent.alarm_time) {
                shownTime = mEvent.alarm_time
            }
        }

        if (tvTime != null) {
            tvTime!!.text = FormatUtils.getFormattedTime(shownTime, activity)
        }

        if (spAlarmPeriods != null) {
            spAlarmPeriods!!.setSelection(mEvent.alarm_repeat_position)
        }

        // Must run before the mUpdateAll check below, so a recreated dialog keeps its update-all
        // mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("updateAll")) {
            mUpdateAll = savedInstanceState.getBoolean("updateAll")
        }
        val viewContext = context
        if (viewContext != null) {
            if (spAlarmPeriods != null) {
                spAlarmPeriods!!.adapter =
                    ArrayAdapter(
                        viewContext,
                        R.layout.spinner_item,
                        R.id.textView,
                        resources.getStringArray(R.array.alarm_repeat_arrays)
                    )
            }
            if (spAlarmPeriods != null) {
                // The selection is applied again once the adapter supplies the items; spinner
                // positions index R.array.alarm_repeat_arrays and are saved as
                // alarm_repeat_position.
                spAlarmPeriods!!.setSelection(mEvent.alarm_repeat_position)
            }
        }

        // In update-all mode the date labels and repeat spinner are disabled while the series is
        // read, and they are re-enabled in the posted block below.
        if (mUpdateAll) {
            val ctx = context
            if (ctx != null) {
                if (tvStartDate != null) {
                    tvStartDate!!.isEnabled = false
                }
                if (tvEndDate != null) {
                    tvEndDate!!.isEnabled = false
                }
                if (spAlarmPeriods != null) {
                    spAlarmPeriods!!.isEnabled = false
                }
                // Database access runs off the main thread; results reach the views only through
                // runOnUiThread below.
                Thread {
                    // Without a repeat id no lookup happens, and the event's own dates go through
                    // the rules below.
                    val eventId: String? = mEvent.repeat_event_id
                    if (eventId != null) {
                        val instance = DBHelper.getInstance(ctx)
                        val eventsByRepeatId =
                            instance?.DB?.eventDAO()?.getAllRecurringEventsBy(eventId)
                        // A null result and an empty list both skip straight to the default
                        // handling below.
                        if (!eventsByRepeatId.isNullOrEmpty()) {
                            // With two or more occurrences the edit spans the series: start is the
                            // first listed occurrence's start and end is the last one's start.
                            if (eventsByRepeatId.size > 1) {
                                val first = eventsByRepeatId.first()
                                val last = eventsByRepeatId.last()
                                val bi = eventsByRepeatId[1]

                                mEvent.start_date = first.start_date
                                mEvent.end_date = last.start_date

                                first.start_date?.until(bi.start_date)?.days
                                first.start_date?.until(bi.start_date)?.months
                                first.start_date?.until(bi.start_date)?.years


                            } else {
                                // A single occurrence supplies its start, end and repeat position
                                // directly.
                                eventsByRepeatId[0].let {
                                    mEvent.start_date = it.start_date
                                    mEvent.end_date = it.end_date
                                    mEvent.alarm_repeat_position = it.alarm_repeat_position
                                }
                            }
                        }
                    }
                    // Dates restored from saved state are the user's picks and are kept.
                    if (savedInstanceState?.containsKey("startDate") != true) startDate = mEvent.start_date
                    // A missing end is treated as a one-day event, with the end equal to the
                    // start.
                    if (mEvent.end_date == null) {
                        mEvent.end_date = mEvent.start_date
                    }
                    // For a repeating event the end collapses to the start. A weekly series listed
                    // from day 1 to day 29 of a month first gets end = day 29 above, then end =
                    // day 1 here, so the dialog shows a single day.
                    if (mEvent.alarm_repeat_position != EventEntity.REPEAT_NONE) {
                        if (mEvent.end_date != null) {
                            if (mEvent.end_date!!.isAfter(mEvent.start_date)) {
                                mEvent.end_date = mEvent.start_date
                            }
                        }
                    }
                    if (savedInstanceState?.containsKey("endDate") != true) endDate = mEvent.end_date
                    // Views may only be touched on the main thread; the posted block redraws the
                    // labels and re-enables the controls disabled above.
                    if (ctx is Activity) {
                        ctx.runOnUiThread(Runnable {
                            if (tvStartDate != null) {
                                tvStartDate!!.text = startDate?.format(
                                    DateTimeFormatter.ofPattern(
                                        "d-MMM-yyy"
                                    )
                                )
                            }
                            if (tvEndDate != null) {
                                tvEndDate!!.text = endDate?.format(
                                    DateTimeFormatter.ofPattern(
                                        "d-MMM-yyy"
                                    )
                                )
                            }

                            // The same rule as the initial checkbox state, now using the loaded
                            // dates.
                            val hasEndDate = startDate != endDate &&
                                    mEvent.alarm_repeat_position == EventEntity.REPEAT_NONE
                            if (cbHasEndDate != null) {
                                cbHasEndDate!!.isChecked = hasEndDate
                            }
                            // Setting isChecked in code does not fire the checkbox's click
                            // listener, so this call brings end-date visibility and the spinner
                            // lock in line with the new state.
                            handleCbHasEndDateState(hasEndDate)

                            if (tvStartDate != null) {
                                tvStartDate!!.isEnabled = true
                            }
                            if (tvEndDate != null) {
                                tvEndDate!!.isEnabled = true
                            }
                            // A span longer than one day forces "no repeat" (position 0) and locks
                            // the spinner. The same rule is applied in the end date picker, in
                            // handleCbHasEndDateState and when restoring saved state.
                            if (endDate != null && endDate!!.isAfter(startDate)) {
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.setSelection(EventEntity.REPEAT_NONE)
                                }
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.setEnabled(false)
                                }
                            } else {
                                // A one-day span restores the event's own repeat position and
                                // unlocks the spinner.
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.setSelection(mEvent.alarm_repeat_position)
                                }
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.isEnabled = true
                                }
                            }
                        })
                    }
                }.start()
            }
        }

        if (tvStartDate != null) {
            tvStartDate!!.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    val ctx: Context = context ?: return
                    // With no start date yet, the picker opens on today.
                    val pickerDate = startDate ?: LocalDate.now()
                    val startDateListener =
                        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                            val date = LocalDate.of(year, month + 1, dayOfMonth)
                            // The end follows the new start when it would fall before it or when
                            // both were the same day. With start = end = 5th, picking the 8th
                            // moves the end to the 8th. With start 5th and end 10th, picking the
                            // 8th keeps the 10th, and picking the 12th moves the end to the 12th.
                            if (endDate != null && endDate?.isBefore(date) == true ||
                                endDate == startDate
                            ) {
                                endDate = date
                                //start date is set for as end date
                                if (tvEndDate != null) {
                                    tvEndDate!!.text = date.format(
                                        DateTimeFormatter.ofPattern(
                                            "d-MMM-yyy"
                                        )
                                    )
                                }
                            }
                            // Assigned only after the end check, which compared against the
                            // previous start.
                            startDate = date
                            if (date != null && tvStartDate != null) {
                                tvStartDate!!.text = date.format(
                                    DateTimeFormatter.ofPattern(
                                        "d-MMM-yyy"
                                    )
                                )
                            }
                            // A span that is now a single day may repeat again.
                            if (endDate?.isAfter(date) != true) spAlarmPeriods?.isEnabled = true
                        }
                    DatePickerDialog(
                        ctx,
                        startDateListener,
                        pickerDate.year,
                        pickerDate.monthValue - 1,
                        pickerDate.dayOfMonth
                    ).show()
                }
            })
        }

        if (tvEndDate != null) {
            tvEndDate!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val ctx: Context = context ?: return
                    // Opens on the current end date, or on today when none is set.
                    val pickerDate = endDate ?: LocalDate.now()
                    val endDateListener =
                        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                            val date = LocalDate.of(year, month + 1, dayOfMonth)
                            endDate = date
                            if (date != null && tvEndDate != null) {
                                tvEndDate!!.text = date.format(
                                    DateTimeFormatter.ofPattern(
                                        "d-MMM-yyy"
                                    )
                                )
                            }
                            // An end after the start applies the multi-day rule; picking the start
                            // day itself unlocks the spinner again.
                            if (endDate!!.isAfter(startDate)) {
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.setSelection(EventEntity.REPEAT_NONE)
                                }
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.isEnabled = false
                                }
                            } else {
                                if (spAlarmPeriods != null) {
                                    spAlarmPeriods!!.isEnabled = true
                                }
                            }
                        }
                    val datePickerDialog = DatePickerDialog(
                        ctx,
                        endDateListener,
                        pickerDate.year,
                        pickerDate.monthValue - 1,
                        pickerDate.dayOfMonth
                    )
                    // minDate takes epoch milliseconds, so start-of-day in the device zone is
                    // turned into seconds and scaled by 1000. Days before the start, or before
                    // today when there is no start, cannot be picked.
                    if (startDate != null) {
                        datePickerDialog.datePicker.minDate =
                            startDate!!.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
                    } else {
                        datePickerDialog.datePicker.minDate = LocalDate.now()
                            .atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
                    }
                    datePickerDialog.show()
                }
            })
        }

        if (cbHasEndDate != null) {
            cbHasEndDate!!.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // Reads the state after the click has toggled it, so handleCbHasEndDateState
                    // gets the new value.
                    val isChecked = cbHasEndDate?.isChecked == true
                    handleCbHasEndDateState(isChecked)
                }
            })
        }

        if (tvTime != null) {
            tvTime!!.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    if (context == null) return
                    // Any time-format setting other than exactly "HH:mm" gives a 12-hour clock.
                    val timeFormat =
                        if (CustomizationHelper.getTimeFormat(activity) == "HH:mm") {
                            TimeFormat.CLOCK_24H
                        } else {
                            TimeFormat.CLOCK_12H
                        }
                    // Starts the picker at the same time the label shows: the alarm time if it
                    // differs and no time was picked yet, else the event time, else now.
                    var time = if (eventTime == null) LocalTime.now() else eventTime
                    if (eventTime == mEvent.event_time && eventTime != null && mEvent.alarm_time != null) {
                        if (eventTime != mEvent.alarm_time) {
                            time = mEvent.alarm_time
                        }
                    }
                    // time cannot be null here, because a null eventTime was replaced by the
                    // current time above.
                    val picker = MaterialTimePicker.Builder()
                        .setTimeFormat(timeFormat)
                        .setHour(time!!.hour)
                        .setMinute(time.minute)
                        .setTitleText("")
                        .setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
                        .build()
                    if (activity != null) {
                        picker.show(
                            requireActivity().supportFragmentManager,
                            "MaterialTimePickerTAG"
                        )
                    }
                    // Confirming replaces eventTime, so the label, formEvent and later openings of
                    // the picker all use the picked time.
                    picker.addOnPositiveButtonClickListener {
                        eventTime = LocalTime.of(picker.hour, picker.minute)
                        if (eventTime != null && tvTime != null) {
                            tvTime!!.text = FormatUtils.getFormattedTime(eventTime, activity)
                        }
                    }

                }
            })
        }

        if (btnOK != null) {
            btnOK!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The permission check runs before validation; while exact alarms are not
                    // allowed, nothing is submitted and the dialog stays open.
                    val ctx = requireContext()
                    if (!canScheduleExactAlarms(ctx)) {
                        val builder = AlertDialog.Builder(requireContext(), 0)
                        builder.setTitle(R.string.app_name)
                            .setMessage(getString(R.string.enable_exact_alarm_permission))
                            .setPositiveButton(
                                R.string.ok
                            ) { dialog, which ->
                                val intent = Intent()
                                // Opens the system screen where the user can allow exact-alarm
                                // scheduling.
                                intent.action =
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                startActivity(intent)
                            }.create().show()
                        return
                    }
                    // fieldsValid shows its own toast on failure, so an invalid form just keeps
                    // the dialog open.
                    if (fieldsValid()) {
                        val event: EventEntity? = formEvent()
                        if (event != null) {
                            if (dialog != null) {
                                dialog!!.dismiss()
                            }
                            // The dialog is dismissed first; then the caller gets the edited event
                            // and whether all occurrences should change.
                            listener.onSubmit(event, mUpdateAll)
                        } else {
                            Toast.makeText(context, "Fill in all values", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
        if (btnCancel != null) {
            btnCancel!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (dialog != null) {
                        dialog!!.dismiss()
                    }
                }
            })
        }
        if (spAlarmPeriods != null) {
            spAlarmPeriods!!.setOnItemSelectedListener(object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // No repeat shows the end-date row, and the end date only if the checkbox is
                    // checked; any repeat hides both, since repeating events carry no end date
                    // here.
                    if (position == EventEntity.REPEAT_NONE) {
                        if (endDateRow != null) {
                            endDateRow!!.visibility = View.VISIBLE
                        }
                        if (cbHasEndDate != null && cbHasEndDate!!.isChecked) {
                            if (tvEndDate != null) {
                                tvEndDate!!.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        if (endDateRow != null) {
                            endDateRow!!.visibility = View.GONE
                        }
                        if (tvEndDate != null) {
                            tvEndDate!!.visibility = View.GONE
                        }
                    }
                    // position 3 is the bi-weekly repetition
                    if (position == EventEntity.REPEAT_TWICE_A_WEEK) {
                        // Opens the day selector each time twice-a-week is chosen; the chosen pair
                        // is stored in mBiWeeklyDayPair.
                        showBiWeeklyDialog()
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                }
            })
        }

        // Sets up the window with no title bar and a transparent background, so only the layout's
        // own drawing shows.
        setStyle(STYLE_NO_TITLE, 0)
        // request a window without the title
        if (dialog != null) {
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        if (dialog != null) {
            val window: Window? = dialog!!.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
            }
        }
        // Restored values override the event's values and, in update-all mode, the series lookup,
        // which skips any key found here.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("startDate")) {
                // Start is restored before end, so the span check below compares against the
                // restored start.
                startDate = LocalDate.parse(
                    savedInstanceState.getString("startDate"),
                    DateTimeFormatter.ISO_LOCAL_DATE
                )

                if (tvStartDate != null) {
                    tvStartDate!!.text = startDate?.format(
                        DateTimeFormatter.ofPattern(
                            "d-MMM-yyy"
                        )
                    )
                }
                if (tvStartDate != null) {
                    tvStartDate!!.isEnabled = true
                }
            }
            if (savedInstanceState.containsKey("endDate")) {
                endDate = LocalDate.parse(
                    savedInstanceState.getString("endDate"),
                    DateTimeFormatter.ISO_LOCAL_DATE
                )

                if (tvEndDate != null) {
                    tvEndDate!!.text = endDate?.format(
                        DateTimeFormatter.ofPattern(
                            "d-MMM-yyy"
                        )
                    )
                }
                if (tvEndDate != null) {
                    tvEndDate!!.isEnabled = true
                }
                // Applies the same multi-day rule as the end date picker.
                if (endDate != null && endDate!!.isAfter(startDate)) {
                    if (spAlarmPeriods != null) {
                        spAlarmPeriods!!.setSelection(EventEntity.REPEAT_NONE)
                    }
                    if (spAlarmPeriods != null) {
                        spAlarmPeriods!!.isEnabled = false
                    }
                } else {
                    if (spAlarmPeriods != null) {
                        spAlarmPeriods!!.isEnabled = true
                    }
                }
            }
            // The label now shows the restored event time, even where a differing alarm time was
            // shown above.
            if (savedInstanceState.containsKey("eventTime")) {
                eventTime = LocalTime.parse(
                    savedInstanceState.getString("eventTime"),
                    DateTimeFormatter.ISO_LOCAL_TIME
                )

                if (tvTime != null) {
                    tvTime!!.text = FormatUtils.getFormattedTime(eventTime, activity)
                }
            }
        }
        // The microphone starts speech input; the result comes back in onActivityResult under
        // request code 1034.
        val microphone = v.findViewById<ImageView>(R.id.micImageView)
        microphone.setVisibility(View.VISIBLE)
        microphone.setOnClickListener { view: View? ->
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // Recognition uses the locale from Constants.currentCountry(), passed as a language
            // tag.
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                Constants.currentCountry().toLanguageTag()
            )
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now!")

            try {
                startActivityForResult(speechRecognizerIntent, 1034)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.device_not_support_stt), Toast.LENGTH_LONG
                ).show()
            }
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // Puts the cursor after the existing title.
        if (inputEventName != null) {
            inputEventName!!.setSelection(inputEventName!!.text.toString().length)
        }
        // An unchecked end date is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (cbHasEndDate != null && cbHasEndDate!!.isChecked) {
            if (tvEndDate != null) {
                tvEndDate!!.visibility = View.VISIBLE
            }
        } else {
            if (tvEndDate != null) {
                tvEndDate!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Applies the end-date checkbox to the views. When checked, it shows the end label, refreshes
     * its text and applies the multi-day rule: an end after the start selects REPEAT_NONE and
     * locks the spinner. When unchecked, it hides the label and unlocks the spinner. endDate keeps
     * its value, but formEvent then saves the start as the end.
     */
    private fun handleCbHasEndDateState(isChecked: Boolean) {
        if (isChecked) {
            if (tvEndDate != null) {
                tvEndDate!!.visibility = View.VISIBLE
            }
            if (tvEndDate != null) {
                tvEndDate!!.text = endDate?.format(
                    DateTimeFormatter.ofPattern(
                        "d-MMM-yyy"
                    )
                )
            }
            if (endDate!= null && endDate!!.isAfter(startDate)) {
                if (spAlarmPeriods != null) {
                    spAlarmPeriods!!.setSelection(EventEntity.REPEAT_NONE)
                }
                if (spAlarmPeriods != null) {
                    spAlarmPeriods!!.setEnabled(false)
                }
            } else {
                if (spAlarmPeriods != null) {
                    spAlarmPeriods!!.setEnabled(true)
                }
            }
        } else {
            if (tvEndDate != null) {
                tvEndDate!!.visibility = View.INVISIBLE
            }
            if (spAlarmPeriods != null) {
                spAlarmPeriods!!.setEnabled(true)
            }
        }
    }

    /**
     * Checks run in this order and stop at the first failure, which shows a toast and returns
     * false. A missing name view counts as valid; only a name that is empty after trimming fails.
     */
    private fun fieldsValid(): Boolean {
        val eventName = inputEventName?.text?.toString()?.trim()

        when {
            eventName != null && eventName.isEmpty() -> {
                Toast.makeText(context, R.string.event_name_empty, Toast.LENGTH_LONG).show()
                return false
            }
            startDate == null -> {
                Toast.makeText(context, "Start date is not set", Toast.LENGTH_LONG).show()
                return false
            }
            cbHasEndDate != null && cbHasEndDate!!.isChecked &&
                    endDate == null -> {
                Toast.makeText(context, "End date is not set", Toast.LENGTH_LONG).show()
                return false
            }
            // With the alarm checked, a missing time reports the alarm message instead of the
            // event-time one.
            cbSetAlarm != null && cbSetAlarm!!.isChecked &&
                    eventTime == null -> {
                Toast.makeText(context, "Alarm time is not set", Toast.LENGTH_LONG)
                    .show()
                return false
            }
            eventTime == null -> {
                Toast.makeText(context, "Event time is not set", Toast.LENGTH_LONG)
                    .show()
                return false
            }
            // Twice-a-week needs both days; a null pair returned by the selector fails here.
            spAlarmPeriods?.selectedItemPosition == EventEntity.REPEAT_TWICE_A_WEEK &&
                    (mBiWeeklyDayPair?.first == null || mBiWeeklyDayPair?.second == null) -> {
                Toast.makeText(context, R.string.biweekly_not_set, Toast.LENGTH_LONG)
                    .show()
                return false
            }
            else -> return true
        }
    }

    /**
     * Writes the working values into mEvent and returns that same object. With start on the 5th,
     * end on the 9th and the checkbox unchecked, end_date becomes the 5th. A checked alarm sets
     * alarm_time to eventTime; otherwise alarm_time is cleared. The repeat position comes from the
     * spinner, or REPEAT_NONE if there is no spinner.
     */
    private fun formEvent(): EventEntity {
        mEvent.title = inputEventName?.text?.toString()?.trim()
        mEvent.start_date = startDate
        if (cbHasEndDate != null && cbHasEndDate!!.isChecked) {
            mEvent.end_date = endDate
        } else {
            mEvent.end_date = startDate
        }
        mEvent.event_time = eventTime
        if (cbSetAlarm != null && cbSetAlarm!!.isChecked) {
            mEvent.alarm_time = eventTime
        } else {
            mEvent.alarm_time = null
        }
        mEvent.alarm_repeat_position = spAlarmPeriods?.selectedItemPosition ?: EventEntity.REPEAT_NONE
        mEvent.biWeeklyFirstDay = mBiWeeklyDayPair?.first
        mEvent.biWeeklySecondDay = mBiWeeklyDayPair?.second
        return mEvent
    }

    /**
     * Opens the bi-weekly selector with the current pair; whatever it returns, including null,
     * replaces mBiWeeklyDayPair.
     */
    private fun showBiWeeklyDialog() {
        val listener: BiWeeklySelectorDialog.OnClickListener = object :
            BiWeeklySelectorDialog.OnClickListener {
            override fun onSelect(dayPair: Pair<DayOfWeek, DayOfWeek>?) {
                mBiWeeklyDayPair = dayPair
            }
        }

        BiWeeklySelectorDialog.getInstance(mBiWeeklyDayPair, listener)
            .show(requireFragmentManager(), BiWeeklySelectorDialog::class.java.name)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result of the speech request is handled; every result is still passed
        // on to super.
        if (requestCode == 1034 && resultCode == RESULT_OK) {
            if (data != null) {
                val result: ArrayList<String>? =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                // The first entry in the list is taken as the recognized text.
                result?.let { setEventTitleOverSpeech(it[0]) }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Appends the speech to the title on a new line: "Dentist" plus "bring card" gives "Dentist",
     * a line break, then "bring card". An empty title becomes just the recognized text.
     */
    private fun setEventTitleOverSpeech(recognizedText: String) {
        val newEventTitle = StringBuilder()
        if (inputEventName?.text?.length ?: 0 > 0) {
            newEventTitle.append(inputEventName?.text ?: "").append("\n")
        }
        newEventTitle.append(recognizedText)
        inputEventName?.setText(newEventTitle.toString())
    }
}
