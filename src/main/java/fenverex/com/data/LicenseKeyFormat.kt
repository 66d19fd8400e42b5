/*
 * Both display and isComplete run raw input through normalize, so formatting and the completeness
 * check share the same filtering and 12-character cap.
 */
package fenverex.com.data

/**
 * Формат лицензионного ключа: 12 символов из ALPHABET (без I, O, 0 и 1),
 * отображение группами по 4 символа.
 */
object LicenseKeyFormat {
    const val LENGTH = 12
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Maps Cyrillic capitals that look like Latin letters to those Latin letters before filtering.
     */
    private val lookalikes = mapOf(
        'А' to 'A', 'В' to 'B', 'Е' to 'E', 'К' to 'K', 'М' to 'M', 'Н' to 'H',
        'Р' to 'P', 'С' to 'C', 'Т' to 'T', 'У' to 'Y', 'Х' to 'X',
    )

    fun normalize(raw: String): String {
        val sb = StringBuilder()
        for (ch in raw) {
            val mapped = lookalikes[ch] ?: ch.uppercaseChar()
            if (mapped in ALPHABET) sb.append(mapped)
            // Input past 12 kept characters is ignored.
            if (sb.length == LENGTH) break
        }
        return sb.toString()
    }

    fun display(raw: String): String {
        val n = normalize(raw)
        // Example: "abcd efgh" becomes ABCD-EFGH, and six kept characters become ABCD-EF.
        return when {
            n.length <= 4 -> n
            n.length <= 8 -> "${n.substring(0, 4)}-${n.substring(4)}"
            else -> "${n.substring(0, 4)}-${n.substring(4, 8)}-${n.substring(8)}"
        }
    }

    fun isComplete(raw: String): Boolean = normalize(raw).length == LENGTH
}
