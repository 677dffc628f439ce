/*
 * Collects a new calendar event from a dialog form and hands the built EventEntity to the
 * OnClickListener supplied through getInstance. onCreateView binds the views, seeds the date and
 * time fields, and wires the pickers, checkboxes and repeat spinner so they keep one another
 * consistent: an end date after the start date forces no-repeat and disables the spinner, and any
 * repeat choice hides the end date row. The OK button checks the exact-alarm permission first,
 * then runs fieldsValid and formEvent in that order before dismissing and notifying the listener.
 * The start date, end date and time survive recreation through the saved instance state, and
 * speech recognition can append text to the event name.
 */
package com.zalrevio.kalendarium.dialog

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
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
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.canScheduleExactAlarms
import com.zalrevio.kalendarium.util.FormatUtils
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class CreateEventDialog : BaseDialogFragment() {

    /**
     * Receives the finished event in onSubmit; it is set only by getInstance, so a dialog created
     * another way never submits.
     */
    private var listener: OnClickListener? = null
    private var titleDialog: TextView? = null

    private var inputEventName: EditText? = null
    /**
     * Holds the date chosen in getInstance or a picker; onCreateView falls back to today when it
     * is still null.
     */
    private var startDate: LocalDate? = null
    /**
     * The end date stays equal to startDate until the user picks another, and formEvent uses it
     * only while cbHasEndDate is checked.
     */
    private var endDate: LocalDate? = null
    private var tvStartDate: TextView? = null
    private var tvEndDate: TextView? = null
    private var endDateRow: Group? = null
    private var cbHasEndDate: AppCompatCheckBox? = null
    private var cbSetAlarm: AppCompatCheckBox? = null
    /**
     * onCreateView resets this to the current time, so a value survives recreation only through
     * the "eventTime" key in the saved state.
     */
    private var eventTime: LocalTime? = null
    private var tvTime: TextView? = null
    private var spAlarmPeriods: AppCompatSpinner? = null
    private var btnOK: AppCompatButton? = null
    private var btnCancel: AppCompatButton? = null
    /**
     * Weekday pair from BiWeeklySelectorDialog; it may stay null, which makes fieldsValid reject a
     * twice-a-week repeat.
     */
    private var mBiWeeklyDayPair: Pair<DayOfWeek, DayOfWeek>? = null

    /**
     * Only non-null values are written, as ISO strings (for example "2024-03-05" and "14:30:00"),
     * under the same keys that onCreateView checks with containsKey when it restores them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        startDate?.apply {
            outState.putString("startDate", this.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }
        endDate?.apply {
            outState.putString("endDate", this.format(DateTimeFormatter.ISO_LOCAL_DATE))
        }
        eventTime?.apply {
            outState.putString("eventTime", this.format(DateTimeFormatter.ISO_LOCAL_TIME))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_create_event, container, false)

        titleDialog = view.findViewById(R.id.titleDialog)
        inputEventName = view.findViewById(R.id.etEventName)
        tvStartDate = view.findViewById(R.id.tvStartDate)
        tvEndDate = view.findViewById(R.id.tvEndDate)
        endDateRow = view.findViewById(R.id.endDateRow)
        cbHasEndDate = view.findViewById(R.id.cbHasEndDate)
        tvTime = view.findViewById(R.id.tvTime)
        cbSetAlarm = view.findViewById(R.id.cbSetAlarm)
        spAlarmPeriods = view.findViewById(R.id.spAlarmPeriods)
        btnOK = view.findViewById(R.id.btnOk)
        btnCancel = view.findViewById(R.id.btnCancel)

        titleDialog?.setText(R.string.create_event)

        // This local is used only for the fallback below; the click handlers declare their own
        // date variables.
        val date = LocalDate.now()
        if (startDate == null) {
            startDate = date
        }
        // The end date always restarts equal to the start, making the event a single day until the
        // user changes it or saved state restores it.
        endDate = startDate

        eventTime = LocalTime.now()

        tvStartDate?.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
        tvTime?.text = FormatUtils.getFormattedTime(eventTime, activity)

        // While the name field has focus, the parent is asked not to intercept touches, so
        // dragging scrolls the field's text instead of the surrounding layout; a scroll action
        // hands control back and is consumed. Returning false otherwise lets the EditText handle
        // the touch as usual.
        inputEventName?.setOnTouchListener { v, event ->
            if (inputEventName!!.hasFocus()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            return@setOnTouchListener false
        }

        tvStartDate?.setOnClickListener {
            context?.let { ctx ->
                val date = if (startDate == null) LocalDate.now() else startDate!!
                val dialog = DatePickerDialog(
                    ctx,
                    { _, year, month, dayOfMonth ->
                        val newDate = LocalDate.of(year, month + 1, dayOfMonth)
                        // The end date follows the new start when it would fall before it or when
                        // the span was a single day. For example, with start and end both on the
                        // 10th, picking the 12th moves both; with the end on the 15th, picking the
                        // 12th leaves the end alone, while picking the 20th moves it to the 20th.
                        if ((endDate != null && endDate!!.isBefore(newDate)) || (endDate == startDate)) {
                            endDate = newDate
                            tvEndDate?.text = newDate.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                        }
                        startDate = newDate
                        tvStartDate?.text = newDate.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                        // A span that is now a single day may repeat again.
                        if (endDate?.isAfter(newDate) != true) spAlarmPeriods?.isEnabled = true
                    },
                    date.year,
                    date.monthValue - 1,
                    date.dayOfMonth
                )
                dialog.show()
            }
        }

        tvEndDate?.setOnClickListener {
            context?.let { ctx ->
                val newDate: LocalDate = if (endDate == null) LocalDate.now() else endDate!!
                val datetimeDialog = DatePickerDialog(
                    ctx,
                    { _, year, month, dayOfMonth ->
                        val localDate = LocalDate.of(year, month + 1, dayOfMonth)
                        endDate = localDate
                        tvEndDate?.text = localDate.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))

                        // A span longer than one day cannot repeat, so the spinner is forced to
                        // no-repeat and locked; a same-day end unlocks it again.
                        if (endDate != null && endDate!!.isAfter(startDate)) {
                            spAlarmPeriods?.setSelection(EventEntity.REPEAT_NONE)
                            spAlarmPeriods?.isEnabled = false
                        } else {
                            spAlarmPeriods?.isEnabled = true
                        }
                    },
                    newDate.year,
                    newDate.monthValue - 1,
                    newDate.dayOfMonth
                )
                // The picker's minimum is local midnight of the start date (or of today), turned
                // from epoch seconds into the milliseconds that DatePicker expects, so the end
                // date cannot be picked before the start.
                startDate?.apply {
                    val milliseconds = this.atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
                    datetimeDialog.datePicker.minDate = milliseconds
                } ?: run {
                    val milliseconds = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000
                    datetimeDialog.datePicker.minDate = milliseconds
                }
                datetimeDialog.show()
            }
        }

        // Checking the box shows the end date and applies the same multi-day rule as the end
        // picker. Unchecking uses INVISIBLE, so the row keeps its space, and frees the spinner,
        // because formEvent then treats the event as a single day.
        cbHasEndDate?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tvEndDate?.visibility = View.VISIBLE
                tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                if (endDate != null && endDate!!.isAfter(startDate)) {
                    spAlarmPeriods?.setSelection(EventEntity.REPEAT_NONE)
                    spAlarmPeriods?.isEnabled = false
                } else {
                    spAlarmPeriods?.isEnabled = true
                }
            } else {
                tvEndDate?.visibility = View.INVISIBLE
                spAlarmPeriods?.isEnabled = true
            }
        }

        tvTime?.setOnClickListener {
            context?.let {
                val eventTime = if (this.eventTime == null) LocalTime.now() else this.eventTime!!
                // The picker uses a 24-hour clock only when the app's time format string is
                // exactly "HH:mm"; any other value gives a 12-hour clock.
                val is24HourFormat = CustomizationHelper.getTimeFormat(activity) == "HH:mm"
                val timePicker = MaterialTimePicker.Builder()
                    .setTimeFormat(if (is24HourFormat) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
                    .setHour(eventTime.hour)
                    .setMinute(eventTime.minute)
                    .setTitleText("")
                    .setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
                    .build()
                if (activity != null) {
                    timePicker.show(
                        requireActivity().supportFragmentManager,
                        "MaterialTimePickerTAG"
                    )
                }
                // The listener is attached after show but before any click can happen; only the
                // positive button updates eventTime and the label, so dismissing the picker keeps
                // the previous time.
                timePicker.addOnPositiveButtonClickListener { _ ->
                    val hour: Int = timePicker.hour
                    val minute: Int = timePicker.minute
                    val time = LocalTime.of(hour, minute)
                    this.eventTime = time
                    tvTime?.text = FormatUtils.getFormattedTime(time, activity)
                }
            }
        }

        // The spinner positions follow the order of alarm_repeat_arrays, and the code compares
        // those positions directly with EventEntity's REPEAT_ constants.
        context?.let { ctx ->
            val namePeriods = resources.getStringArray(R.array.alarm_repeat_arrays)
            val arrayAdapter = ArrayAdapter(ctx, R.layout.spinner_item, R.id.textView, namePeriods)
            spAlarmPeriods?.adapter = arrayAdapter
        }

        spAlarmPeriods?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // This also fires when setSelection changes the position, so forcing REPEAT_NONE
            // elsewhere brings the end date row back. The end date text is shown again only if its
            // checkbox is checked.
            override fun onItemSelected(adapter: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (position == EventEntity.REPEAT_NONE) {
                    endDateRow?.visibility = View.VISIBLE
                    if (cbHasEndDate?.isChecked == true) {
                        tvEndDate?.visibility = View.VISIBLE
                    }
                } else {
                    // Any repeating choice hides the whole end date row and its text, so the
                    // layout collapses around it.
                    endDateRow?.visibility = View.GONE
                    tvEndDate?.visibility = View.GONE
                    if (position == EventEntity.REPEAT_TWICE_A_WEEK) { // bi-weekly
                        showBiWeeklyDialog()
                    }
                }
            }

            override fun onNothingSelected(adapter: AdapterView<*>?) {} // Do nothing
        }

        btnOK?.setOnClickListener {
            // Without exact-alarm permission the form is not validated; the alert's OK sends the
            // user to the system settings screen, and the user must press OK again afterwards.
            val canScheduleAlarm: Boolean = requireContext().canScheduleExactAlarms()
            if (!canScheduleAlarm) {
                val dialog = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.enable_exact_alarm_permission))
                    .setPositiveButton(R.string.ok) { _, _ ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        startActivity(intent)
                    }
                    .create()
                dialog.show()
            } else {
                // Validation shows its own toast and stops here. Once it passes, the dialog is
                // dismissed before the listener is called, and the generic toast appears when
                // formEvent returns null or no listener is set.
                if (fieldsValid()) {
                    val eventEntity = formEvent()
                    var submitted = false
                    if (eventEntity != null) {
                        dialog?.dismiss()
                        listener?.let {
                            it.onSubmit(eventEntity)
                            submitted = true
                        }
                    }

                    if (!submitted) {
                        Toast.makeText(context, "Fill in all values", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        btnCancel?.setOnClickListener { dialog?.dismiss() }

        // The title is removed and the window background made transparent, so only the inflated
        // layout is drawn.
        setStyle(STYLE_NO_TITLE, 0)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(resources.getColor(R.color.transparent))
        )

        // The restore runs after the defaults and listeners are set, so saved values override
        // them. The end date is checked against the restored start date to lock or unlock the
        // repeat spinner again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("startDate")) {
                startDate = LocalDate.parse(savedInstanceState.getString("startDate"), DateTimeFormatter.ISO_LOCAL_DATE)
                tvStartDate?.text = startDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                tvStartDate?.isEnabled = true
            }
            if (savedInstanceState.containsKey("endDate")) {
                endDate = LocalDate.parse(savedInstanceState.getString("endDate"), DateTimeFormatter.ISO_LOCAL_DATE)
                tvEndDate?.text = endDate?.format(DateTimeFormatter.ofPattern("d-MMM-yyy"))
                tvEndDate?.isEnabled = true
                if (endDate != null && endDate!!.isAfter(startDate)) {
                    spAlarmPeriods?.setSelection(EventEntity.REPEAT_NONE)
                    spAlarmPeriods?.isEnabled = false
                } else {
                    spAlarmPeriods?.isEnabled = true
                }
            }
            if (savedInstanceState.containsKey("eventTime")) {
                eventTime = LocalTime.parse(savedInstanceState.getString("eventTime"), DateTimeFormatter.ISO_LOCAL_TIME)
                tvTime?.text = FormatUtils.getFormattedTime(eventTime, activity)
            }
        }

        val microphone: ImageView = view.findViewById(R.id.micImageView)
        microphone.visibility = View.VISIBLE
        microphone.setOnClickListener {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // The recognition language comes from the tag of Constants.currentCountry(), and the
            // spoken result arrives in onActivityResult.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Constants.currentCountry().toLanguageTag())
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now!")
            try {
                // 1034: speech-to-text request code, checked in onActivityResult
                startActivityForResult(intent, 1034)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.device_not_support_stt),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

        return view
    }

    /**
     * Brings the end date text back in line with its checkbox each time the dialog resumes, using
     * INVISIBLE rather than GONE when it is unchecked.
     */
    override fun onResume() {
        super.onResume()
        if (cbHasEndDate?.isChecked == true) {
            tvEndDate?.visibility = View.VISIBLE
        } else {
            tvEndDate?.visibility = View.INVISIBLE
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing its own toast: name,
     * start date, end date (only while its box is checked), alarm time, event time, then the
     * weekday pair for a twice-a-week repeat. A blank name fails after trimming, so "   " is
     * rejected.
     */
    private fun fieldsValid(): Boolean {

        val eventName = inputEventName?.text?.toString()?.trim()
        if (eventName?.isEmpty() == true) {
            Toast.makeText(context, R.string.event_name_empty, Toast.LENGTH_LONG).show()
            return false
        }

        if (startDate == null) {
            Toast.makeText(context, "Start date is not set", Toast.LENGTH_LONG).show()
            return false
        }
        if (cbHasEndDate?.isChecked == true && endDate == null) {

            Toast.makeText(context, "End date is not set", Toast.LENGTH_LONG).show()
            return false
        }
        if (cbSetAlarm?.isChecked == true && eventTime == null) {

            Toast.makeText(context, "Alarm time is not set", Toast.LENGTH_LONG).show()
            return false
        }

        if (eventTime == null) {

            Toast.makeText(context, "Event time is not set", Toast.LENGTH_LONG).show()
            return false
        }

        // A missing weekday pair also reopens the selector, so the user can fix it straight away
        // before pressing OK again.
        if (spAlarmPeriods?.selectedItemPosition == EventEntity.REPEAT_TWICE_A_WEEK && (mBiWeeklyDayPair == null ||
                    mBiWeeklyDayPair!!.first == null || mBiWeeklyDayPair!!.second == null)
        ) {
            Toast.makeText(context, R.string.biweekly_not_set, Toast.LENGTH_LONG).show()
            showBiWeeklyDialog()
            return false
        }

        return true
    }

    /**
     * Returns null when the event time or the name text is missing; otherwise it passes everything
     * to EventEntity.getUserManualEventFrom. The end date equals the start unless cbHasEndDate is
     * checked, and the alarm time is set only while cbSetAlarm is checked.
     */
    private fun formEvent(): EventEntity? {
        val eventName = inputEventName?.text?.toString()?.trim()
        val fromDate = startDate
        var toDate: LocalDate? = fromDate
        if (cbHasEndDate?.isChecked == true) {
            toDate = endDate
        }
        val alarmTime = when(cbSetAlarm?.isChecked) {
            true -> {
                eventTime
            }
            else -> null
        }

        // If the spinner is missing, the event is built as non-repeating.
        val spAlarmPeriod = spAlarmPeriods?.selectedItemPosition ?: EventEntity.REPEAT_NONE

        // The return inside the let leaves formEvent with the built event, or with null when the
        // name is null; the final return is reached only when eventTime is null.
        eventTime?.let { time ->
            return eventName?.let { name ->
                EventEntity.getUserManualEventFrom(
                    name,
                    fromDate,
                    toDate,
                    time,
                    alarmTime,
                    spAlarmPeriod,
                    mBiWeeklyDayPair?.first,
                    mBiWeeklyDayPair?.second
                )
            }
        }
        return null
    }

    /**
     * The host implements this to receive the event, which is delivered after the dialog has been
     * dismissed.
     */
    interface OnClickListener {
        fun onSubmit(event: EventEntity)
    }

    /**
     * Each call opens a new selector; its callback replaces the stored pair, including with null.
     */
    private fun showBiWeeklyDialog() {
        BiWeeklySelectorDialog.getInstance(null, object : BiWeeklySelectorDialog.OnClickListener {
            override fun onSelect(dayPair: Pair<DayOfWeek, DayOfWeek>?) {
                mBiWeeklyDayPair = dayPair
            }
        }).show(
            requireFragmentManager(), BiWeeklySelectorDialog::class.java.name
        )
    }

    /**
     * Only a successful result for request 1034 that carries a non-null results list is used, and
     * only its first entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1034 && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (result != null) {
                setEventTitleOverSpeech(result[0])
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Appends the recognized text on a new line after any existing name. For example, "Dentist"
     * plus the spoken "at noon" becomes "Dentist\nat noon", while an empty field becomes just "at
     * noon".
     */
    private fun setEventTitleOverSpeech(str: String) {
        val builder = StringBuilder()
        val oldText = inputEventName?.text.toString()
        if (oldText.length > 0) {
            builder.append(inputEventName?.text.toString())
            builder.append("\n")
        }
        builder.append(str)

        inputEventName?.setText(builder.toString())
    }

    companion object {
        /**
         * The selected date may be null, and onCreateView then starts from today. The listener is
         * stored before the dialog is shown.
         */
        fun getInstance(selectedDate: LocalDate?, listener: OnClickListener): CreateEventDialog =
            CreateEventDialog().also {
                it.listener = listener
                it.startDate = selectedDate
            }
    }
}
