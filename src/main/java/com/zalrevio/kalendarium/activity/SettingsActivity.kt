/*
 * Shows and edits the app's preferences and handles CSV backup and restore of user events.
 * onCreate loads the country and language arrays, draws every row through showValues and registers
 * a preference listener that redraws them on any change. Because of that listener, each picker
 * only needs to store its value through CustomizationHelper. The activity-result launchers are
 * fields because AndroidX requires them to be registered before the activity is started. Backups
 * go to a user-created document through BackupAsyncTask, while a restore parses the chosen CSV on
 * a background thread, inserts the rows and restarts AlarmSchedulerService.
 */
package com.zalrevio.kalendarium.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.csv.CSVReader
import com.zalrevio.kalendarium.database.DBHelper
import com.zalrevio.kalendarium.database.EventEntity
import com.zalrevio.kalendarium.databinding.ActivitySettingsBinding
import com.zalrevio.kalendarium.dialog.PickCheckedDialog
import com.zalrevio.kalendarium.dialog.PickRingtoneDialog
import com.zalrevio.kalendarium.dialog.PickSettingsDialog
import com.zalrevio.kalendarium.dialog.TimeFormatDialog
import com.zalrevio.kalendarium.sync.AlarmSchedulerService
import com.zalrevio.kalendarium.sync.StartSyncService
import com.zalrevio.kalendarium.util.BackupAsyncTask
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.localization.LocaleController
import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

/**
 * Every choice is stored through CustomizationHelper; MainActivity follows through its pref
 * listener, and this screen redraws its rows from the stored values on any change.
 */
class SettingsActivity : AppCompatActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var countryArray: ArrayList<String>
    private lateinit var languagesArray: ArrayList<String>
    private lateinit var languageCodeArrays: Array<String>
    /**
     * These nine colour resources are read with getString and parsed with Color.parseColor in
     * pickColor, so each must hold a colour string that parseColor accepts.
     */
    private val colorIds = intArrayOf(
        R.color.color_background1, R.color.color_background2, R.color.color_background3,
        R.color.color_background4, R.color.color_background5, R.color.color_background6,
        R.color.color_background7, R.color.color_background8, R.color.color_background9
    )

    // Held in a field: SharedPreferences keeps only a weak reference to its listeners.
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showValues() }

    /**
     * The system picker returns null on cancel. Unchecking the switch then fires its listener with
     * false, which clears any stored photo.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            CustomizationHelper.setBackgroundImage(this, uri)
        } else {
            binding.switchCalendarPhoto.isChecked = false
        }
    }

    /**
     * Asks the user where to create a text/csv file, and a null uri means the user cancelled, so
     * nothing is written. The callback shows the error text, or "Backup saved" when the error is
     * null.
     */
    private val createBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let {
            BackupAsyncTask(it, object : BackupAsyncTask.BackupCallback {
                override fun onBackupFinished(error: String?) {
                    Toast.makeText(this@SettingsActivity, error ?: "Backup saved", Toast.LENGTH_LONG).show()
                }
            }, this).execute()
        }
    }

    /**
     * Only a chosen document is restored; a cancel yields null and is ignored.
     */
    private val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { restore(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(CustomizationHelper.getCurrentThemeResId(this))
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // The arrays must be loaded before showValues reads them, since these lateinit fields
        // throw if read before they are set.
        countryArray = ArrayList(resources.getStringArray(R.array.country_array).toList())
        languagesArray = ArrayList(resources.getStringArray(R.array.language_arrays).toList())
        languageCodeArrays = resources.getStringArray(R.array.language_code_arrays)
        showValues()
        // Registered after the first draw and unregistered in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefListener)

        binding.btnAlarmSound.setOnClickListener {
            // The sound is stored only when the dialog returns both a uri and a title.
            PickRingtoneDialog.getInstance { uri, title ->
                if (uri != null && title != null) {
                    CustomizationHelper.setAlarmSound(uri, this)
                    CustomizationHelper.setAlarmSoundTitle(title, this)
                }
            }.show(supportFragmentManager, PickRingtoneDialog::class.java.name)
        }
        binding.btnFonts.setOnClickListener { showFonts() }
        binding.btnTimeFormat.setOnClickListener {
            TimeFormatDialog.getInstance().show(supportFragmentManager, TimeFormatDialog::class.java.name)
        }
        binding.btnWeekStart.setOnClickListener { showWeekStart() }
        binding.btnSelectCountry.setOnClickListener {
            // The chosen position is stored as the country index, and a sync work request is
            // queued.
            val dialog = PickCheckedDialog.getInstance(
                selectedItemListener = { position ->
                    CustomizationHelper.setCountry(this, position)
                    StartSyncService.enqueueUpdateWorkRequest(this)
                },
                title = getString(R.string.select_country),
                data = countryArray,
                false
            )
            // Marks the stored country index as the current choice.
            dialog.setSelectedItem(CustomizationHelper.getCountry(this))
            // The suffix keeps this tag apart from the language and week-start dialogs, which use
            // the same dialog class.
            dialog.show(supportFragmentManager, PickCheckedDialog::class.java.name + "SelectCountry")
        }
        binding.btnSelectLanguage.setOnClickListener {
            // A position in language_arrays is looked up in language_code_arrays, so both arrays
            // must list the languages in the same order. The locale is applied before the code is
            // stored.
            val dialog = PickCheckedDialog.getInstance(
                selectedItemListener = { position ->
                    val lang = languageCodeArrays[position]
                    App.localeController.applyLanguage(this, LocaleController.LocaleInfo(shortName = lang))
                    CustomizationHelper.setLanguage(this, lang)
                },
                title = getString(R.string.change_language),
                data = languagesArray,
                false
            )
            // indexOf gives -1 when the stored code is not in the array.
            dialog.setSelectedItem(languageCodeArrays.indexOf(CustomizationHelper.getLanguage(this)))
            dialog.show(supportFragmentManager, PickCheckedDialog::class.java.name + "SelectLanguage")
        }

        binding.itemBgColor.setOnClickListener {
            // Each colour row passes its code string to the given setter.
            pickColor(R.string.title_select_background_color) { CustomizationHelper.setBackgroundColor(it, this) }
        }
        binding.itemEventColor.setOnClickListener {
            pickColor(R.string.select_color) { CustomizationHelper.setEventColor(it, this) }
        }
        binding.itemTextColor.setOnClickListener {
            pickColor(R.string.select_color) { CustomizationHelper.setFontColor(it, this) }
        }

        // The checked states are set before the listeners, so showing them stores nothing.
        binding.switchCalendarPhoto.isChecked = CustomizationHelper.getBackgroundImage(this) != null
        binding.switchGoogleEvents.isChecked = CustomizationHelper.getSyncGoogleEvents(this)
        binding.switchBirthdayEvents.isChecked = CustomizationHelper.getSyncBDEvents(this)
        binding.switchCalendarPhoto.setOnCheckedChangeListener { _, isChecked ->
            // Off removes the photo, so MainActivity shows the default background image again.
            if (isChecked) pickImage.launch("image/*") else CustomizationHelper.setBackgroundImage(this, null)
        }
        // Each toggle is stored as it is; no sync work is queued here, unlike the country picker.
        binding.switchGoogleEvents.setOnCheckedChangeListener { _, isChecked ->
            CustomizationHelper.setSyncGoogleEvents(isChecked, this)
        }
        binding.switchBirthdayEvents.setOnCheckedChangeListener { _, isChecked ->
            CustomizationHelper.setSyncBDEvents(isChecked, this)
        }

        // Suggested file name, which the user may change in the picker.
        binding.btnBackup.setOnClickListener { createBackup.launch("kalendarium_backup.csv") }
        binding.btnRestore.setOnClickListener { openBackup.launch(arrayOf("text/*")) }
        binding.btnRateUs.setOnClickListener {
            try {
                // Opens the store page for this app's package. If no app can handle the link, the
                // exception is only printed.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so no redraw reaches a destroyed screen.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }

    /**
     * Redraws every row from the stored values. It runs once in onCreate and again on each
     * preference change.
     */
    private fun showValues() {
        binding.tvAlarmSound.text = CustomizationHelper.getAlarmSoundTitle(this)
        binding.tvTimeFormat.setText(
            if (CustomizationHelper.getTimeFormat(this) == "hh:mm a") R.string.time_format_ampm else R.string.time_format_24h
        )
        // The day name is written in the locale given by Constants.currentCountry().
        binding.tvWeekStart.text = CustomizationHelper.getFirstDayOfWeek(this)
            .getDisplayName(TextStyle.FULL, Constants.currentCountry())
        // getOrNull leaves the text empty when the stored index is out of range, instead of
        // throwing.
        binding.currentCountryTV.text = countryArray.getOrNull(CustomizationHelper.getCountry(this))
        // A code missing from language_code_arrays gives index -1, which getOrNull turns into
        // null, so the row shows no language.
        binding.currentLanguageTV.text =
            languagesArray.getOrNull(languageCodeArrays.indexOf(CustomizationHelper.getLanguage(this)))
        binding.viewBgColor.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        binding.viewEventColor.setBackgroundColor(CustomizationHelper.getEventColor(this))
        binding.viewTextColor.setBackgroundColor(CustomizationHelper.getFontColor(this))
    }

    private fun showFonts() {
        // The ten font values are resolved to strings, and the stored font is compared against
        // these strings.
        val fonts = arrayListOf(
            R.string.dancing_value, R.string.carrois_value, R.string.roboto_value,
            R.string.casual_value, R.string.monospace_value, R.string.serif_bold_value,
            R.string.serif_regular_value, R.string.serif_monospace_value,
            R.string.sans_serif_condensed_regular_value, R.string.sans_serif_condensed_bold_value
        ).mapTo(ArrayList()) { getString(it) }
        val dialog = PickSettingsDialog.getInstance(object : PickSettingsDialog.OnClickListener {
            override fun onSubmit(position: Int) {
                // Fonts mode reports on every dismiss; -1 means nothing was confirmed.
                if (position > -1) CustomizationHelper.setFontPref(fonts[position], this@SettingsActivity)
            }
        }, getString(R.string.style), fonts, true)
        // This is -1 when the stored font is not one of the ten.
        dialog.setSelectedItem(fonts.indexOf(CustomizationHelper.getFontPref(this)))
        dialog.show(supportFragmentManager, PickSettingsDialog::class.java.name)
    }

    private fun showWeekStart() {
        // Only Monday and Sunday are offered, and position 0 is Monday and 1 is Sunday in both the
        // list and the listener.
        val days = listOf(DayOfWeek.MONDAY, DayOfWeek.SUNDAY)
        val dialog = PickCheckedDialog.getInstance(
            selectedItemListener = { position -> CustomizationHelper.setFirstDayOfWeek(days[position], this) },
            title = getString(R.string.week_starts),
            data = days.mapTo(ArrayList()) { it.getDisplayName(TextStyle.FULL, Constants.currentCountry()) },
            false
        )
        // Any stored day other than Monday preselects Sunday.
        dialog.setSelectedItem(if (CustomizationHelper.getFirstDayOfWeek(this) == DayOfWeek.MONDAY) 0 else 1)
        dialog.show(supportFragmentManager, PickCheckedDialog::class.java.name + "WeekStart")
    }

    /** Offers the nine color_background colours, each row drawn as a swatch with its code. */
    private fun pickColor(titleResId: Int, onPick: (String) -> Unit) {
        // The codes are read once per dialog, and the same list maps a tapped row back to its
        // code.
        val codes = colorIds.map { getString(it) }
        val rows = codes.map { code ->
            SpannableString("\u2588\u2588\u2588  $code").apply {
                // The span covers indexes 0 to 3, which is only the three blocks, so the code text
                // keeps the dialog's text colour.
                setSpan(ForegroundColorSpan(Color.parseColor(code)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }.toTypedArray<CharSequence>()
        // A plain list dialog: a tap calls onPick with the code at the same index and closes the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle(titleResId)
            .setItems(rows) { _, which -> onPick(codes[which]) }
            .show()
    }

    /** Reads a CSV written by BackupAsyncTask back into user events, skipping its header row. */
    private fun restore(uri: Uri) {
        // Reading and inserting run off the main thread, and only the toast and the service start
        // go back to the UI thread.
        Thread {
            val events = ArrayList<EventEntity>()
            val error = try {
                // If the provider returns no stream, this block is skipped and an empty list is
                // inserted, so the toast reports 0 events.
                contentResolver.openInputStream(uri)?.use { stream ->
                    val reader = CSVReader(stream.bufferedReader(Charsets.UTF_8))
                    // The first row is the header and is discarded.
                    reader.readNext()
                    var values = reader.readNext()
                    while (values != null) {
                        // Rows for which fromBackupArray returns null are skipped without being
                        // reported.
                        EventEntity.fromBackupArray(values)?.let { events.add(it) }
                        values = reader.readNext()
                    }
                    reader.close()
                }
                // All rows are inserted in one call after parsing ends, so an exception while
                // reading stops before any insert.
                DBHelper.getInstance(this)?.db?.eventDAO()?.insertAll(events)
                null
            } catch (e: Exception) {
                // The toast shows the exception message, or its toString when the message is null.
                e.message ?: e.toString()
            }
            runOnUiThread {
                // The alarm service is started whether the restore succeeded or not.
                AlarmSchedulerService.startService(this)
                Toast.makeText(this, error ?: "Restored ${events.size} events", Toast.LENGTH_LONG).show()
            }
        }.start()
    }
}
