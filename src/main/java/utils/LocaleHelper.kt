package utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language stored in the settings store; with none stored the system's language stays.
 */
object LocaleHelper {
    /** A language tag such as "fr". */
    const val KEY_LANGUAGE = "language"

    fun applyLocale(context: Context): Context {
        val language = AppLockUtils.prefs(context).getString(KEY_LANGUAGE, null) ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(config)
    }
}
