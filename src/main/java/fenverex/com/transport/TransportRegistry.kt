/*
 * Maps each supported kind to a factory lambda, so every resolve call builds a fresh
 * XrayTransport. AMNEZIA_WG, HYSTERIA2 and SHADOWSOCKS_2022 have no entry, so supports returns
 * false for them and resolve throws.
 */
package fenverex.com.transport

object TransportRegistry {
    private val adapters = mapOf(
        TransportKind.VLESS_TLS to { XrayTransport(TransportKind.VLESS_TLS) },
        TransportKind.VLESS_REALITY to { XrayTransport(TransportKind.VLESS_REALITY) },
        TransportKind.VMESS_TLS to { XrayTransport(TransportKind.VMESS_TLS) },
        TransportKind.TROJAN_TLS to { XrayTransport(TransportKind.TROJAN_TLS) },
    )

    fun supports(kind: TransportKind): Boolean = adapters.containsKey(kind)

    fun resolve(kind: TransportKind): Transport =
        adapters[kind]?.invoke() ?: error("transport $kind is not installed")

    fun resolve(profile: NodeProfile): Transport = resolve(profile.kind)
}
