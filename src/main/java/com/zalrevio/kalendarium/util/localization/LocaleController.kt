/*
 * Keeps the app's resources in the user's chosen language, and falls back to the system language
 * when no choice is stored. Construction builds the language list from two parallel string arrays,
 * registers activity and component callbacks, then applies the current locale to the application.
 * Each callback re-reads the language through getCurrentLocale and passes it through applyLanguage
 * to updateResources, which also sets the JVM default locale. A language code missing from
 * languagesDict gives a null locale, and applyLanguage then leaves the context unchanged.
 */
package com.zalrevio.kalendarium.util.localization

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.zalrevio.kalendarium.App
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.CustomizationHelper
import com.zalrevio.kalendarium.util.getLocaleCompat
import com.zalrevio.kalendarium.util.isAtLeastSDKVersion
import java.util.Locale
import kotlin.collections.linkedSetOf

class LocaleController(private val application: App) {
    /**
     * Captured once in init, before any updateResources call replaces Locale's default, so it
     * holds the language the process started with.
     */
    private var systemLocale: Locale

    data class LocaleInfo(
        var name: String = "",
        var pluralLangCode: String = "",
        var shortName: String = "",
        var selected: Boolean = false
    )

    val languages = mutableListOf<LocaleInfo>()
    var languagesDict = hashMapOf<String, LocaleInfo>()


    init {
        systemLocale = Locale.getDefault()

        with(application.resources) {
            val locales = getStringArray(R.array.language_arrays)
            val pluralLocalesIds = getStringArray(R.array.language_code_arrays)
            // Indexes language_code_arrays by the positions of language_arrays, so the code array
            // must be at least as long as the name array.
            for (i in locales.indices) {
                LocaleInfo().also {
                    it.name = locales[i]
                    it.pluralLangCode = pluralLocalesIds[i]
                    it.shortName = it.pluralLangCode
                    languages.add(it)
                    languagesDict[it.shortName] = it
                }
            }
        }
        application.registerActivityLifecycleCallbacks(
            AppActivityLifecycleCallbacks {
                applyForActivity(it)
            }
        )
        application.registerComponentCallbacks(ApplicationCallbacks {
            applyForApplication(application)
        })
        applyLanguage(application, getCurrentLocale())
    }

    fun getCurrentLocale(): Locale? = with(application.applicationContext) {
        // Falls back to the language captured in systemLocale, and on every call writes the result
        // back through setLanguage.
        val lang = CustomizationHelper.getLanguage(this) ?: systemLocale.language
        CustomizationHelper.setLanguage(application.applicationContext, lang)
        getLocale(languagesDict[lang])
    }

    private fun applyForApplication(application: App) {
        applyLanguage(application, getCurrentLocale())
    }

    private fun applyForActivity(context: Context, forceUpdate: Boolean = false) {
        applyLanguage(context, getCurrentLocale(), forceUpdate)
    }

    private fun getLocale(localeInfo: LocaleInfo?): Locale? = localeInfo?.let {
        Locale(it.shortName)
    }

    fun applyLanguage(context: Context, localeInfo: LocaleInfo) {
        getLocale(localeInfo)?.let {
            applyLanguage(context, it)
        }
    }

    fun applyLanguage(context: Context) = applyLanguage(context, getCurrentLocale())

    /**
     * Returns the application context when it differs from context, otherwise context itself; a
     * null locale returns context as given.
     */
    private fun applyLanguage(context: Context, locale: Locale?, forceUpdate: Boolean = false): Context = locale?.let {
        updateResources(context, it, forceUpdate)
        var localContext: Context = context
        val appContext = context.applicationContext
        if (appContext != context) {
            localContext = updateResources(appContext, it, forceUpdate)
        }
        localContext
    } ?: context

    private fun updateResources(context: Context, locale: Locale, forceUpdate: Boolean) = context.apply {
        Locale.setDefault(locale)
        with(context.resources) {
            val currentLocale = configuration.getLocaleCompat()
            // Compares only the language, so a region difference alone, such as en-US against
            // en-GB, causes no update unless forceUpdate is set.
            if (forceUpdate || currentLocale?.language != locale.language) {
                val newConfig = Configuration(configuration)
                when {
                    isAtLeastSDKVersion(Build.VERSION_CODES.N) ->
                        newConfig.setLocaleForAPI24(locale)
                    isAtLeastSDKVersion(Build.VERSION_CODES.JELLY_BEAN_MR1) ->
                        newConfig.setLocale(locale)
                    else ->
                        newConfig.locale = locale
                }
                // Applies the modified copy to these Resources, then records the language that was
                // applied.
                updateConfiguration(newConfig, displayMetrics)
                CustomizationHelper.setLanguage(context, locale.language)
            }
        }
    }


    // The chosen locale comes first, followed by the system's default locales.
    private fun Configuration.setLocaleForAPI24(locale: Locale) {
        // linkedSetOf keeps insertion order and drops duplicates, so a chosen locale that is also
        // a system default appears only once, in first place.
        val set = linkedSetOf(locale)
        val all = LocaleList.getDefault()
        for (i in 0 until all.size()) {
            all[i]?.let {
                set.add(it)
            }
        }
        setLocales(LocaleList(*set.toTypedArray()))
    }

    /**
     * Returns null for a null or unknown code.
     */
    fun getDisplayName(shortName: String?) = languagesDict[shortName]?.name
}
