package fenverex.com.locale

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale
import fenverex.com.data.local.AppSettings

/**
 * Per-app language handling:
 *
 * - API 33+: `getSystemService<LocaleManager>().setApplicationLocales` — the OS applies the
 *   per-app locale itself.
 * - Older APIs: `wrap()` applies the stored language to a context's configuration, and the
 *   activity is recreated after the change.
 */
object LocaleHelper {

    fun localeFor(lang: String): Locale = Locale.forLanguageTag(lang)

    /** Apply the stored language to [context]. */
    fun wrap(context: Context): Context {
        val lang = AppSettings(context).language
        val locale = localeFor(lang)
        // This changes the process-wide default locale, so formatting outside this context follows
        // it too.
        Locale.setDefault(locale)
        // Copy the configuration so the source context's own resources stay unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLocales(LocaleList(locale))
        return context.createConfigurationContext(config)
    }

    /**
     * Persist the chosen language and apply it app-wide. API 33+ hands it to the OS; older
     * versions recreate the activity now.
     */
    fun apply(activity: Activity, lang: String) {
        // Store the language first so that wrap() reads the new value after the activity is
        // recreated.
        AppSettings(activity).language = lang
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(lang)
        } else {
            activity.recreate()
        }
    }
}
