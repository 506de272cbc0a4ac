/*
 * Keeps the chosen language as an int in the language_settings preferences and turns it into a
 * Locale. Values 1 and 2 map to their locales; any other value, including 0 when nothing is set,
 * means the system's language. setLanguage stores the choice and applies it to resources that
 * already exist. attach builds a configured context for a screen being created, and getLocale
 * reports the current choice.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.talradex.quickback.MyApplication
import java.util.Locale

/**
 * The app's language: 1 = Simplified Chinese, 2 = English (the language list's values), kept in
 * the app's preferences. Until one is chosen the app follows the system's language.
 */
class LanguageSettings {

    companion object {
        /** The same settings, for Java callers that write LanguageSettings.INSTANCE. */
        @JvmField
        val INSTANCE: Companion = this

        private const val SIMPLIFIED_CHINESE = 1
        private const val ENGLISH = 2

        private const val PREFS = "language_settings"
        private const val KEY_LANGUAGE = "language"

        val locale: Locale
            /**
             * JvmName names this getter locale, because getLocale is already taken by the function
             * below.
             */
            @JvmName("locale") get() = getLocale()

        val currentLocale: Locale
            get() = getLocale()

        /** The chosen language's locale, or the system's when none is chosen. */
        fun getLocale(): Locale = localeOf(storedLanguage(appContext())) ?: systemLocale()

        /**
         * Keeps the choice and applies it at once to the process (default locale) and to the
         * resources of [context] and of the application; screens created later take it through
         * [attach].
         */
        fun setLanguage(context: Context, language: Int) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_LANGUAGE, language).apply()
            // An unknown value falls back to the system's locale, so storing 0 returns the app to
            // the system language.
            val locale = localeOf(language) ?: systemLocale()
            Locale.setDefault(locale)
            update(context.resources, locale)
            // When a screen is passed, the application's resources are updated too, so text
            // fetched through the application context follows the choice.
            if (context.applicationContext !== context) update(context.applicationContext.resources, locale)
        }

        /** For attachBaseContext: [base] with the chosen language (as it is when none is chosen). */
        fun attach(base: Context): Context {
            // With no stored choice, base is returned unchanged and the default locale is left
            // alone.
            val locale = localeOf(storedLanguage(base)) ?: return base
            Locale.setDefault(locale)
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            // createConfigurationContext gives a new context with the chosen locale; the resources
            // of base itself are not changed.
            return base.createConfigurationContext(config)
        }

        private fun localeOf(language: Int): Locale? = when (language) {
            SIMPLIFIED_CHINESE -> Locale.SIMPLIFIED_CHINESE
            ENGLISH -> Locale.ENGLISH
            else -> null
        }

        /**
         * A null context or a missing value gives 0, which localeOf maps to null.
         */
        private fun storedLanguage(context: Context?): Int =
            context?.applicationContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                ?.getInt(KEY_LANGUAGE, 0) ?: 0

        private fun appContext(): Context? =
            try {
                // Reading the instance before it is set throws
                // UninitializedPropertyAccessException. That case becomes null, so getLocale then
                // gives the system's locale.
                MyApplication.instance
            } catch (e: UninitializedPropertyAccessException) {
                null
            }

        /**
         * Resources.getSystem reads the device's configuration, not the app's, so a locale applied
         * by setLanguage does not hide the system's.
         */
        private fun systemLocale(): Locale =
            ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0] ?: Locale.getDefault()

        @Suppress("DEPRECATION")
        private fun update(resources: Resources, locale: Locale) {
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            // updateConfiguration changes these resources in place, which is how the choice
            // reaches contexts that already exist.
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }
}
