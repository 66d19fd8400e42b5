/*
 * Derives premium status, the free-plan meter limit and its fill fraction from a traffic snapshot,
 * and stabilize merges a fresh snapshot with the previous one. Premium zeroes effectiveLimit,
 * which hides the meter and keeps usedFraction at 0.
 */
package fenverex.com.data

data class TrafficStatus(
    val plan: String = "free",
    val needsPayment: Boolean = false,
    val usedBytes: Long = 0,
    val limitBytes: Long = 0,
    val remainingBytes: Long = 0,
    val expiryTime: Long = 0,
    val enabled: Boolean = true,
) {
    val isPremium: Boolean
        get() = plan == "premium" && !needsPayment

    val isUnlimited: Boolean get() = isPremium

    /** Счётчик показываем только на бесплатном тарифе с лимитом. */
    val showFreeMeter: Boolean
        get() = !isPremium && effectiveLimit > 0

    /** Лимит для прогресса — только free (3 ГБ по умолчанию, если лимит не задан). */
    val effectiveLimit: Long
        get() {
            if (isPremium) return 0L
            // A free plan without a positive limit uses FREE_LIMIT_BYTES, which is 3 GiB or
            // 3,221,225,472 bytes.
            return limitBytes.takeIf { it > 0 } ?: FREE_LIMIT_BYTES
        }

    val usedFraction: Float
        get() {
            val limit = effectiveLimit
            if (!showFreeMeter || limit <= 0) return 0f
            // Example: 1.5 GiB used of 3 GiB gives 0.5, and usage above the limit is clamped to 1.
            return (usedBytes.toFloat() / limit).coerceIn(0f, 1f)
        }

    companion object {
        const val FREE_LIMIT_BYTES: Long = 3L * 1024 * 1024 * 1024

        /**
         * Сглаживает новый статус по предыдущему: если в новом нет трафика, лимита
         * или действующего срока, подставляет прежние значения.
         */
        fun stabilize(previous: TrafficStatus, incoming: TrafficStatus): TrafficStatus {
            if (incoming.isPremium) {
                val now = System.currentTimeMillis()
                // Prefers a future incoming expiry, then a future previous one, and otherwise the
                // later of the two.
                val expiry = when {
                    incoming.expiryTime > now -> incoming.expiryTime
                    previous.expiryTime > now -> previous.expiryTime
                    else -> maxOf(incoming.expiryTime, previous.expiryTime)
                }
                // Zero usage falls back to the previous value, and the status stays enabled if
                // either snapshot is enabled.
                return incoming.copy(
                    usedBytes = if (incoming.usedBytes > 0) incoming.usedBytes else previous.usedBytes,
                    expiryTime = expiry,
                    enabled = incoming.enabled || previous.enabled,
                )
            }
            // A free status with no limit or negative remaining is rebuilt on the previous or
            // default limit, so 1 GiB used of 3 GiB leaves 2 GiB. Any other free status is
            // returned as is.
            if (incoming.limitBytes <= 0 || incoming.remainingBytes < 0) {
                val limit = previous.limitBytes.takeIf { it > 0 } ?: FREE_LIMIT_BYTES
                val used = if (incoming.usedBytes > 0) incoming.usedBytes else previous.usedBytes
                return incoming.copy(
                    plan = "free",
                    usedBytes = used,
                    limitBytes = limit,
                    remainingBytes = (limit - used).coerceAtLeast(0L),
                )
            }
            return incoming
        }
    }
}
