/*
 * Keeps app-wide settings and a cached traffic snapshot in one private SharedPreferences file,
 * reading each value on demand so there is no in-memory copy to fall out of sync. Every setter
 * writes through apply(), which updates memory at once and writes to disk in the background. The
 * traffic cache is a pair: cacheTraffic writes all fields in one edit, and cachedTraffic rebuilds
 * a TrafficStatus only once the limit key has been written.
 */
package fenverex.com.data.local

import android.content.Context
import android.content.SharedPreferences

import fenverex.com.data.TrafficStatus

class AppSettings(context: Context) {

    /**
     * The application context keeps the preferences from holding on to an Activity; the given
     * context is used only when applicationContext is null.
     */
    private val prefs: SharedPreferences = (context.applicationContext ?: context)
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var language: String
        get() = prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
        set(value) = prefs.edit().putString(KEY_LANGUAGE, value).apply()

    var killSwitch: Boolean
        get() = prefs.getBoolean(KEY_KILL_SWITCH, false)
        set(value) = prefs.edit().putBoolean(KEY_KILL_SWITCH, value).apply()

    /**
     * Split tunnelling reads as on until it is explicitly stored as false.
     */
    var splitTunnel: Boolean
        get() = prefs.getBoolean(KEY_SPLIT_TUNNEL, true)
        set(value) = prefs.edit().putBoolean(KEY_SPLIT_TUNNEL, value).apply()

    /**
     * An empty string means no key is stored.
     */
    var licenseKey: String
        get() = prefs.getString(KEY_LICENSE_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LICENSE_KEY, value).apply()

    var licenseActive: Boolean
        get() = prefs.getBoolean(KEY_LICENSE_ACTIVE, false)
        set(value) = prefs.edit().putBoolean(KEY_LICENSE_ACTIVE, value).apply()

    fun cachedTraffic(): TrafficStatus? {
        // The limit key marks that a snapshot exists; without this check, a fresh install would
        // get a status built entirely from defaults that looks like real cached data.
        if (!prefs.contains(KEY_TRAFFIC_LIMIT)) return null
        return TrafficStatus(
            plan           = prefs.getString(KEY_TRAFFIC_PLAN, "free") ?: "free",
            needsPayment   = prefs.getBoolean(KEY_TRAFFIC_PAY, false),
            usedBytes      = prefs.getLong(KEY_TRAFFIC_USED, 0L),
            limitBytes     = prefs.getLong(KEY_TRAFFIC_LIMIT, TrafficStatus.FREE_LIMIT_BYTES),
            remainingBytes = prefs.getLong(KEY_TRAFFIC_REMAINING, TrafficStatus.FREE_LIMIT_BYTES),
            expiryTime     = prefs.getLong(KEY_TRAFFIC_EXPIRY, 0L),
            enabled        = prefs.getBoolean(KEY_TRAFFIC_ENABLED, true)
        )
    }

    fun cacheTraffic(status: TrafficStatus) {
        // Statuses that neither show the free meter nor are premium are not written, so they leave
        // any earlier snapshot in place rather than clearing it.
        if (!status.showFreeMeter && !status.isPremium) return
        prefs.edit()
            .putString(KEY_TRAFFIC_PLAN, status.plan)
            .putBoolean(KEY_TRAFFIC_PAY, status.needsPayment)
            .putLong(KEY_TRAFFIC_USED, status.usedBytes)
            .putLong(KEY_TRAFFIC_LIMIT, status.effectiveLimit)
            .putLong(KEY_TRAFFIC_REMAINING, status.remainingBytes.coerceAtLeast(0L))
            .putLong(KEY_TRAFFIC_EXPIRY, status.expiryTime)
            .putBoolean(KEY_TRAFFIC_ENABLED, status.enabled)
            .apply()
    }

    companion object {
        private const val PREFS = "krypton_settings"

        private const val KEY_LANGUAGE = "language"
        private const val KEY_KILL_SWITCH = "kill_switch"
        private const val KEY_SPLIT_TUNNEL = "split_tunnel"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_LICENSE_ACTIVE = "license_active"

        private const val KEY_TRAFFIC_PLAN = "traffic_plan"
        private const val KEY_TRAFFIC_PAY = "traffic_pay"
        private const val KEY_TRAFFIC_USED = "traffic_used"
        private const val KEY_TRAFFIC_LIMIT = "traffic_limit"
        private const val KEY_TRAFFIC_REMAINING = "traffic_remaining"
        private const val KEY_TRAFFIC_EXPIRY = "traffic_expiry"
        private const val KEY_TRAFFIC_ENABLED = "traffic_enabled"

        const val LANG_RU = "ru"
        const val LANG_EN = "en"
        /**
         * An unset language reads as Russian.
         */
        const val DEFAULT_LANGUAGE = LANG_RU
    }
}
