package fenverex.com.transport

/**
 * health() sets only ok and failRate, so rttMs and lastError keep their defaults.
 */
data class HealthSnapshot(
    val ok: Boolean,
    val rttMs: Int = 0,
    val failRate: Float = 0f,
    val lastError: String? = null,
)
