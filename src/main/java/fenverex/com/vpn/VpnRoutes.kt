package fenverex.com.vpn

/**
 * Разбивает 0.0.0.0/0 на CIDR-блоки, которые покрывают всё адресное
 * пространство IPv4, КРОМЕ самого [ip].
 *
 * Всегда получается 32 блока: по одному на каждую длину префикса 1..32.
 */
internal object VpnRoutes {

    /** Возвращает список пар (address, prefixLength) для 0.0.0.0/0 \ {ip}. */
    fun ipv4CoveringAllExcept(ip: String): List<Pair<String, Int>> {
        val octets = ip.split('.')
        require(octets.size == 4) { "expected IPv4: $ip" }
        val addr = (octets[0].toInt() shl 24) or (octets[1].toInt() shl 16) or
            (octets[2].toInt() shl 8) or octets[3].toInt()

        val blocks = ArrayList<Pair<String, Int>>(32)
        var prefix = 0    // накопленные старшие биты addr
        for (i in 0 until 32) {               // i = длина общего префикса (0..31)
            // At i = 0 this is the sign bit, Int.MIN_VALUE, and the bitwise test still works.
            val bit = 1 shl (31 - i)
            if (addr and bit != 0) {
                // бит addr равен 1: блок = накопленный префикс, нулевой бит на i-й позиции
                blocks += formatIpv4(prefix) to (i + 1)
                // продолжаем по ветке addr
                prefix = prefix or bit
            } else {
                // бит addr равен 0: блок = накопленный префикс, единичный бит на i-й позиции
                blocks += formatIpv4(prefix or bit) to (i + 1)
                // префикс не меняется: бит addr на этой позиции нулевой
            }
        }
        return blocks
    }

    private fun formatIpv4(addr: Int): String =
        "${(addr ushr 24) and 0xFF}." +
        "${(addr ushr 16) and 0xFF}." +
        "${(addr ushr 8) and 0xFF}." +
        "${addr and 0xFF}"
}
