/*
 * Normalizes and de-duplicates two asset lists on the first call, then serves them from a volatile
 * cache guarded by double-checked locking.
 */
package fenverex.com.vpn

import android.content.Context

/**
 * Always-tunneled domain and CIDR lists, read from the app's assets.
 */
object BlockedSites {

    /** russia-blocked.txt: plain domains; russia-blocked-cidrs.txt: CIDRs (lines containing '/').
     *  Read once from assets and cached. */
    data class Lists(val domains: List<String>, val cidrs: List<String>)

    @Volatile private var cached: Lists? = null

    fun load(context: Context): Lists {
        cached?.let { return it }
        synchronized(this) {
            // Rechecks under the lock so threads that both missed the first check don't read the
            // assets twice.
            cached?.let { return it }
            val app = context.applicationContext
            // For example, " Example.COM. " becomes "example.com", and blank lines and '#' lines
            // are dropped.
            val domains = readLines(app, "russia-blocked.txt")
                .map { it.trim().lowercase().trim('.') }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .distinct()
            val cidrs = readLines(app, "russia-blocked-cidrs.txt")
                .map { it.trim() }
                .filter { it.contains('/') && !it.startsWith("#") }
                .distinct()
            return Lists(domains, cidrs).also { cached = it }
        }
    }

    /**
     * A missing or unreadable asset gives an empty list, which load then caches.
     */
    private fun readLines(context: Context, name: String): List<String> = runCatching {
        context.assets.open(name).bufferedReader().use { it.readLines() }
    }.getOrElse { emptyList() }
}
