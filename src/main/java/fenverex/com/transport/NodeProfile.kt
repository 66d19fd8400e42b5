package fenverex.com.transport

/**
 * Immutable description of one engine-managed node.
 *
 * Validates that the host is set, the port is in range, and that REALITY
 * nodes carry both a public key and an SNI.
 */
data class NodeProfile(
    val id: String,
    val kind: TransportKind,
    val remark: String = "KRYPTON VPN",
    val host: String,                  // server host or IP
    val port: Int = 443,
    val uuid: String = "",             // VLESS identity
    val password: String = "",         // Trojan secret
    val security: String = "tls",
    val network: String = "tcp",
    val flow: String = "",
    val sni: String = "",
    val fingerprint: String = "chrome", // uTLS fingerprint
    val publicKey: String = "",        // REALITY server public key
    val shortId: String = "",          // REALITY short id
    val spiderX: String = "/",         // REALITY spider-X
    val path: String = "/",            // transport path
    val headerHost: String = "",       // Host header
    val alpn: List<String> = listOf("h2", "http/1.1"),
    val weight: Int = 100,
    val enabled: Boolean = true,
    val shareLink: String = ""         // original share link
) {
    /**
     * These checks also run on copy(), and a failure throws IllegalArgumentException whose message
     * names the field.
     */
    init {
        require(host.isNotBlank()) { "host" }
        // Port 0 is rejected; the default 443 passes.
        require(port in 1..65535) { "port" }
        // Only REALITY nodes must carry publicKey and sni; other kinds may leave both blank.
        if (kind == TransportKind.VLESS_REALITY) {
            require(publicKey.isNotBlank()) { "REALITY requires publicKey" }
            require(sni.isNotBlank()) { "REALITY requires sni" }
        }
    }
}
