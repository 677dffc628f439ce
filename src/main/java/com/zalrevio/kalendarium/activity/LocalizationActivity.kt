/*
 * First-run settings screen. Four picker dialogs record the country, language, time format and
 * first weekday through CustomizationHelper. Each one sets its flag and updates its label. The
 * start button checks those flags in a fixed order and shows a toast for the first choice still
 * missing. Once all four are set, it clears the first-run state, stores the launch date and moves
 * on to PermissionActivity. Nine color buttons separately save a background image and color, but
 * the start button does not require that choice. Each dialog preselects its row from the stored
 * value, so list order must match the index mapping in the listeners.
 */
package com.zalrevio.kalendarium.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.databinding.ActivityLocalizationBinding
import com.zalrevio.kalendarium.dialog.PickCheckedDialog
import com.zalrevio.kalendarium.util.Constants
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.localization.LocaleController

import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.TextStyle

class LocalizationActivity : AppCompatActivity() {

    companion object {
        const val TAG = "LocalizationActivity"
        /**
         * Launches the screen with a plain intent that carries no extras.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, LocalizationActivity::class.java))
        }
    }

    private var _binding: ActivityLocalizationBinding? = null
    /**
     * Non-null view of _binding, which throws if it is read before onCreate inflates the layout.
     */
    private val binding: ActivityLocalizationBinding get() = _binding!!

    /**
     * Shown rows for the language dialog; its indexes line up with languageCodeArrays.
     */
    private lateinit var languagesArray: ArrayList<String>
    /**
     * Parallel to languagesArray: the same index gives the code that is applied and saved for the
     * name shown.
     */
    private lateinit var languageCodeArrays: Array<String>
    private lateinit var weekStartArray: ArrayList<String>
    private lateinit var countryArray: ArrayList<String>
    private lateinit var timeFormatArray: ArrayList<String>

    /**
     * The button that currently shows the check mark, kept so the next pick can clear it.
     */
    private var selectedColorButton: ImageView? = null
    /**
     * Drawable shown in the selectedColor preview.
     */
    private var selectedBackground: Int? = null
    /**
     * Drawable saved as the default background.
     */
    private var selectedBackgroundResId: Int? = null
    /**
     * Color resource id whose string value is saved with the background.
     */
    private var colorCode: Int? = null

    /**
     * The four flags start false in every new instance and are set only by the matching dialog's
     * submit; the start button requires all of them.
     */
    private var isSelectedFirstWeekDay: Boolean = false
    private var isSelectedLanguage: Boolean = false
    private var isSelectedTimeFormat: Boolean = false
    private var isSelectedCountry: Boolean = false

    private val countryListener = object : PickCheckedDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            isSelectedCountry = true
            // The stored country is the list index, which is what getCountry feeds back to
            // preselect the dialog row.
            CustomizationHelper.setCountry(this@LocalizationActivity, position)
            binding.countryTV.text = countryArray[position]
        }
    }

    private val timeFormatListener = object : PickCheckedDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            isSelectedTimeFormat = true
            // Position 0 is the 24-hour row and any other position is the AM/PM row. The click
            // handler maps back by treating only "hh:mm a" as row 1.
            val timeFormat = if (position == 0) {
                "HH:mm"
            } else {
                "hh:mm a"
            }
            CustomizationHelper.setTimeFormat(this@LocalizationActivity, timeFormat)
            binding.timeFormatTV.text = timeFormatArray[position]
        }
    }

    private val weekStartListener = object : PickCheckedDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            isSelectedFirstWeekDay = true
            // Row 0 is Monday and row 1 is Sunday, matching weekStartArray; any other position
            // falls back to Monday.
            val firstDayOfWeek: DayOfWeek = when (position) {
                0 -> {
                    DayOfWeek.MONDAY
                }
                1 -> {
                    DayOfWeek.SUNDAY
                }
                else -> {
                    DayOfWeek.MONDAY
                }
            }
            CustomizationHelper.setFirstDayOfWeek(firstDayOfWeek, this@LocalizationActivity)
            // The label uses the same localized day name as the dialog rows, built for
            // Constants.currentCountry().
            binding.weekStartTV.text =
                firstDayOfWeek.getDisplayName(TextStyle.FULL, Constants.currentCountry())
        }
    }

    private val languageListener = object : PickCheckedDialog.OnClickListener {
        override fun onSubmit(position: Int) {
            isSelectedLanguage = true
            // The code, not the display name, is applied through the locale controller first and
            // then saved.
            val lang: String = languageCodeArrays[position]
            App.localeController.applyLanguage(
                this@LocalizationActivity,
                LocaleController.LocaleInfo(shortName = lang)
            )
            CustomizationHelper.setLanguage(this@LocalizationActivity, lang)
            binding.selectLanguageTV.text =
                languagesArray[position]
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityLocalizationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Array order is the index contract with the listeners: country positions are stored as
        // they are, and language codes must align with language names.
        countryArray = ArrayList(resources.getStringArray(R.array.country_array).toList())
        languageCodeArrays = resources.getStringArray(R.array.language_code_arrays)
        languagesArray = ArrayList(resources.getStringArray(R.array.language_arrays).toList())

        // Built from DayOfWeek so that row 0 is Monday and row 1 is Sunday, which is what
        // weekStartListener expects.
        weekStartArray = arrayListOf(
            DayOfWeek.MONDAY.getDisplayName(
                TextStyle.FULL,
                Constants.currentCountry()
            ),
            DayOfWeek.SUNDAY.getDisplayName(TextStyle.FULL, Constants.currentCountry()),
        )
        timeFormatArray = arrayListOf(
            getString(R.string.time_format_24h),
            getString(R.string.time_format_ampm),
        )

        // Labels show prompt text until a choice is submitted.
        binding.countryTV.setText(R.string.select_country)
        binding.selectLanguageTV.setText(R.string.select_language)
        binding.weekStartTV.setText(R.string.select_week)
        binding.selectColorTV.setText(R.string.select_color)

        binding.countryTV.setOnClickListener {
            val dialog = PickCheckedDialog.getInstance(
                selectedItemListener = countryListener,
                title = getString(R.string.select_country),
                data = countryArray,
                false
            )
            // The stored value is the position that countryListener saved, so it selects the same
            // row again.
            dialog.setSelectedItem(CustomizationHelper.getCountry(this))
            dialog.show(
                this.supportFragmentManager,
                PickCheckedDialog::class.java.name + "SelectCountry"
            )
        }

        languageCodeArrays = resources.getStringArray(R.array.language_code_arrays)
        binding.selectLanguageTV.setOnClickListener {
            val dialog = PickCheckedDialog.getInstance(
                selectedItemListener = languageListener,
                title = getString(R.string.change_language),
                data = languagesArray,
                false
            )
            val lang = CustomizationHelper.getLanguage(this@LocalizationActivity)
            // Finds the row whose code equals the saved language. If none matches, no row is
            // preselected; if codes repeat, the last match wins.
            for (i in languageCodeArrays.indices) {
                if (languageCodeArrays[i] == lang) {
                    dialog.setSelectedItem(i)
                }
            }
            dialog.show(
                this.supportFragmentManager,
                PickCheckedDialog::class.java.name + "SelectLanguage"
            )
        }
        binding.weekStartTV.setOnClickListener {
            val dialog = PickCheckedDialog.getInstance(
                selectedItemListener = weekStartListener,
                title = getString(R.string.week_starts),
                data = weekStartArray,
                false
            )
            // Any stored day other than Monday preselects row 1, the Sunday row.
            dialog.setSelectedItem(
                if (CustomizationHelper.getFirstDayOfWeek(this) == DayOfWeek.MONDAY)
                    0
                else 1
            )
            dialog.show(
                this.supportFragmentManager,
                PickCheckedDialog::class.java.name + "WeekStart"
            )
        }

        binding.timeFormatTV.setText(R.string.time_format)
        binding.timeFormatTV.setOnClickListener {
            val dialog = PickCheckedDialog.getInstance(
                selectedItemListener = timeFormatListener,
                title = getString(R.string.time_format),
                data = timeFormatArray,
                false
            )
            // Only the exact pattern "hh:mm a" selects the AM/PM row; anything else selects the
            // 24-hour row.
            dialog.setSelectedItem(
                if (CustomizationHelper.getTimeFormat(this@LocalizationActivity) == "hh:mm a")
                    1 else
                    0
            )
            dialog.show(
                this.supportFragmentManager,
                PickCheckedDialog::class.java.name + "TimeFormat"
            )
        }

        binding.startButton.setOnClickListener {
            // Checks run in this order, so only the first missing choice is reported. For example,
            // with country and language chosen but no time format, the toast shows time_format
            // even if the weekday is also missing.
            when {
                !(isSelectedCountry) -> {
                    Toast.makeText(this, R.string.select_country, Toast.LENGTH_SHORT).show()
                }
                !isSelectedLanguage -> {
                    Toast.makeText(this, R.string.select_language, Toast.LENGTH_SHORT).show()
                }
                !isSelectedTimeFormat -> {
                    Toast.makeText(this, R.string.time_format, Toast.LENGTH_SHORT).show()
                }
                !isSelectedFirstWeekDay -> {
                    Toast.makeText(this, R.string.select_week, Toast.LENGTH_SHORT).show()
                }

                else -> {
                    // Marks first run done and records the launch date before switching screens.
                    // finish() then removes this screen, so going back does not return here.
                    CustomizationHelper.setFirstRun(this, false)
                    CustomizationHelper.setFirstLaunchDate(this)
                    startActivity(Intent(this, PermissionActivity::class.java))
                    finish()
                }
            }
        }

        binding.selectColorTV.setOnClickListener {
            showHideColors(true)
        }
        // All nine buttons share checkColor, which tells them apart by view id.
        binding.color1.setOnClickListener(::checkColor)
        binding.color2.setOnClickListener(::checkColor)
        binding.color3.setOnClickListener(::checkColor)
        binding.color4.setOnClickListener(::checkColor)
        binding.color5.setOnClickListener(::checkColor)
        binding.color6.setOnClickListener(::checkColor)
        binding.color7.setOnClickListener(::checkColor)
        binding.color8.setOnClickListener(::checkColor)
        binding.color9.setOnClickListener(::checkColor)
    }

    // Showing the color choices hides the selector card, and the other way round.
    private fun showHideColors(isShow: Boolean) {
        // The visibility change runs 300 ms later on the main thread and reads binding only at
        // that point.
        Handler(Looper.getMainLooper()).postDelayed({
            val visibility: Int
            val visibilityColors: Int
            if (isShow) {
                // The selector card becomes INVISIBLE and so keeps its layout space. Hiding the
                // colors uses GONE, so they then take no space.
                visibility = View.INVISIBLE
                visibilityColors = View.VISIBLE

            } else {
                visibility = View.VISIBLE
                visibilityColors = View.GONE
            }
            binding.selectColorCV.visibility = visibility
            binding.color1.visibility = visibilityColors
            binding.color2.visibility = visibilityColors
            binding.color3.visibility = visibilityColors
            binding.color4.visibility = visibilityColors
            binding.color5.visibility = visibilityColors
            binding.color6.visibility = visibilityColors
            binding.color7.visibility = visibilityColors
            binding.color8.visibility = visibilityColors
            binding.color9.visibility = visibilityColors
            binding.scrollView.visibility = visibilityColors
        }, 300)
    }

    private fun checkColor(view: View) {
        // Clears the check mark on the previous pick before the new one is chosen.
        selectedColorButton?.setImageBitmap(null)

        // Each id sets four values: the button to mark, the background drawable to save, the color
        // resource and the preview drawable. An id outside color1 to color9 keeps the previous
        // values, so the old button gets its check back.
        when (view.id) {
            R.id.color1 -> {
                selectedColorButton = findViewById(view.id)
                selectedBackgroundResId = R.drawable.background1
                colorCode = R.color.color_background1
                selectedBackground = R.drawable.bg_button_color
            }
            R.id.color2 -> {
                selectedColorButton = findViewById(view.id)
                selectedBackgroundResId = R.drawable.background2
                colorCode = R.color.color_background2
                selectedBackground = R.drawable.bg_button_color2
            }
            R.id.color3 -> {
                selectedColorButton = findViewById(view.id)
                selectedBackgroundResId = R.drawable.background3
                colorCode = R.color.color_background3
                selectedBackground = R.drawable.bg_button_color3
            }
            R.id.color4 -> {
                selectedColorButton = findViewById(view.id)
                selectedBackgroundResId = R.drawable.background4
                colorCode = R.color.color_background4
                selectedBackground = R.drawable.bg_button_color4
            }
            R.id.color5 -> {
                selectedBackgroundResId = R.drawable.background5
                selectedColorButton = findViewById(view.id)
                colorCode = R.color.color_background5
                selectedBackground = R.drawable.bg_button_color5
            }
            R.id.color6 -> {
                selectedBackgroundResId = R.drawable.background6
                selectedColorButton = findViewById(view.id)
                colorCode = R.color.color_background6
                selectedBackground = R.drawable.bg_button_color6
            }
            R.id.color7 -> {
                selectedBackgroundResId = R.drawable.background7
                selectedColorButton = findViewById(view.id)
                colorCode = R.color.color_background7
                selectedBackground = R.drawable.bg_button_color7
            }
            R.id.color8 -> {
                colorCode = R.color.color_background8
                selectedBackgroundResId = R.drawable.background8
                selectedColorButton = findViewById(view.id)
                selectedBackground = R.drawable.bg_button_color8
            }
            R.id.color9 -> {
                colorCode = R.color.color_background9
                selectedBackgroundResId = R.drawable.background9
                selectedColorButton = findViewById(view.id)
                selectedBackground = R.drawable.bg_button_color9
            }
        }
        selectedColorButton?.setImageResource(R.drawable.ic_check)
        // The color is saved only when a background drawable has been set. It is stored as the
        // string that resources.getString returns for colorCode.
        selectedBackgroundResId?.let {
            CustomizationHelper.setBackgroundImageDefault(this, it)
            colorCode?.let { color ->
                CustomizationHelper.setBackgroundColor(resources.getString(color), this)
            }
        }
        // The preview image switches to the chosen button's drawable.
        selectedBackground?.let { background ->
            binding.selectedColor.setImageResource(background)
        }
        // After a pick, the color row hides again with the same 300 ms delay.
        showHideColors(false)
    }
}
