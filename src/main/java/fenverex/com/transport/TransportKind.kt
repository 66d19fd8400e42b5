/*
 * Protocol families a NodeProfile can carry; only some have registered adapters.
 */
package fenverex.com.transport

enum class TransportKind {
    VLESS_TLS,
    VLESS_REALITY,
    VMESS_TLS,
    TROJAN_TLS,
    AMNEZIA_WG,
    HYSTERIA2,
    SHADOWSOCKS_2022,
}
