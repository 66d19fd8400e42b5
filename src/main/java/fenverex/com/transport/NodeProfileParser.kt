package fenverex.com.transport

import com.google.gson.JsonParser
import java.net.URLDecoder

/** Parses vless:// and trojan:// share links and node inventory JSON. */
object NodeProfileParser {
    fun parse(link: String, id: String = "node"): NodeProfile {
        val trimmed = link.trim()
        return when {
            trimmed.startsWith("vless://", true) -> parseVless(trimmed, id)
            trimmed.startsWith("trojan://", true) -> parseTrojan(trimmed, id)
            trimmed.startsWith("vmess://", true) ->
                error("vmess:// parse via XrayConfigBuilder")
            else -> error("unsupported share link")
        }
    }

    /** Parses the `nodes` array of an inventory JSON; AmneziaWG, Hysteria2 and SS2022 entries are skipped. */
    fun parseInventoryJson(json: String): List<NodeProfile> {
        // The root must be a JSON object or this throws; a missing nodes key yields an empty list
        // rather than an error.
        val root = JsonParser.parseString(json).asJsonObject
        val arr = root.getAsJsonArray("nodes") ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            val kindName = o["kind"]?.asString ?: return@mapNotNull null
            // An unknown kind skips its entry like the unsupported ones below.
            val kind = TransportKind.entries.firstOrNull { it.name == kindName } ?: return@mapNotNull null
            if (kind == TransportKind.AMNEZIA_WG ||
                kind == TransportKind.HYSTERIA2 ||
                kind == TransportKind.SHADOWSOCKS_2022
            ) {
                return@mapNotNull null
            }
            // The element is read as an object outside this block, so a non-object entry throws
            // out of the whole call, while a field of the wrong type, such as a non-numeric port,
            // drops only its own entry.
            runCatching {
                NodeProfile(
                    id = o["id"]?.asString ?: "node",
                    kind = kind,
                    remark = o["remark"]?.asString ?: "KRYPTON VPN",
                    host = o["host"]?.asString ?: "",
                    port = o["port"]?.asInt ?: 443,
                    uuid = o["uuid"]?.asString ?: "",
                    password = o["password"]?.asString ?: "",
                    security = when (kind) {
                        // Security comes from the kind alone, so any security field in the entry
                        // is ignored.
                        TransportKind.VLESS_REALITY -> "reality"
                        else -> "tls"
                    },
                    network = o["network"]?.asString ?: "tcp",
                    flow = o["flow"]?.asString ?: "",
                    sni = o["sni"]?.asString ?: "",
                    fingerprint = o["fingerprint"]?.asString ?: "chrome",
                    publicKey = o["publicKey"]?.asString ?: "",
                    shortId = o["shortId"]?.asString ?: "",
                    spiderX = o["spiderX"]?.asString ?: "/",
                    path = o["path"]?.asString ?: "/",
                    headerHost = o["headerHost"]?.asString ?: "",
                    weight = o["weight"]?.asInt ?: 100,
                    enabled = o["enabled"]?.asBoolean ?: true,
                    shareLink = o["shareLink"]?.asString ?: "",
                )
            }.getOrNull()
        }
    }

    private fun parseVless(link: String, id: String): NodeProfile {
        val body = link.removePrefix("vless://").removePrefix("VLESS://")
        // The fragment is cut first so that a '#' in the remark is never read as part of the
        // query.
        val fragIdx = body.indexOf('#')
        val mainPart = if (fragIdx >= 0) body.substring(0, fragIdx) else body
        val remark = if (fragIdx >= 0) decode(body.substring(fragIdx + 1)) else "KRYPTON VPN"
        val qIdx = mainPart.indexOf('?')
        val authority = if (qIdx >= 0) mainPart.substring(0, qIdx) else mainPart
        val queryRaw = if (qIdx >= 0) mainPart.substring(qIdx + 1) else ""
        val query = parseQuery(queryRaw)
        // lastIndexOf keeps any earlier '@' inside the user part; no '@' or an empty user part
        // fails the require.
        val at = authority.lastIndexOf('@')
        require(at > 0) { "" }
        val uuid = authority.substring(0, at)
        val hostPort = authority.substring(at + 1)
        val (host, port) = splitHostPort(hostPort)
        // A link without a security parameter becomes none and is rejected below, so only tls and
        // reality links produce a profile; security=REALITY lowercases to reality and gives
        // VLESS_REALITY.
        val security = query["security"]?.lowercase().orEmpty().ifBlank { "none" }
        val kind = when (security) {
            "reality" -> TransportKind.VLESS_REALITY
            "tls", "" -> TransportKind.VLESS_TLS
            else -> error("VLESS without TLS/REALITY")
        }
        return NodeProfile(
            id = id,
            kind = kind,
            remark = remark,
            host = host,
            port = port,
            uuid = uuid,
            security = security,
            network = query["type"]?.ifBlank { "tcp" } ?: "tcp",
            flow = query["flow"].orEmpty(),
            sni = query["sni"]?.ifBlank { host } ?: host,
            fingerprint = query["fp"].orEmpty().ifBlank { "chrome" },
            publicKey = query["pbk"].orEmpty(),
            shortId = query["sid"].orEmpty(),
            spiderX = query["spx"].orEmpty().ifBlank { "/" },
            path = query["path"]?.ifBlank { "/" } ?: "/",
            headerHost = query["host"].orEmpty(),
            shareLink = link.trim(),
        )
    }

    private fun parseTrojan(link: String, id: String): NodeProfile {
        val body = link.removePrefix("trojan://").removePrefix("TROJAN://")
        val fragIdx = body.indexOf('#')
        val mainPart = if (fragIdx >= 0) body.substring(0, fragIdx) else body
        val remark = if (fragIdx >= 0) decode(body.substring(fragIdx + 1)) else "KRYPTON VPN"
        val qIdx = mainPart.indexOf('?')
        val authority = if (qIdx >= 0) mainPart.substring(0, qIdx) else mainPart
        val query = parseQuery(if (qIdx >= 0) mainPart.substring(qIdx + 1) else "")
        val at = authority.lastIndexOf('@')
        require(at > 0) { "" }
        // The user part is stored as the password without percent-decoding.
        val token = authority.substring(0, at)
        val hostPort = authority.substring(at + 1)
        val (host, port) = splitHostPort(hostPort)
        // Only sni and fp are read from the query; every other trojan parameter is dropped.
        return NodeProfile(
            id = id,
            kind = TransportKind.TROJAN_TLS,
            remark = remark,
            host = host,
            port = port,
            password = token,
            security = "tls",
            sni = query["sni"].orEmpty().ifBlank { host },
            fingerprint = query["fp"].orEmpty().ifBlank { "chrome" },
            shareLink = link.trim(),
        )
    }

    /**
     * Defaults to port 443 when there is no colon or the port is not a number. Example: [::1]:8443
     * trims to ::1]:8443, splits at the last colon into ::1] and 8443, and the second trim gives
     * ::1.
     */
    private fun splitHostPort(hostPort: String): Pair<String, Int> {
        val trimmed = hostPort.trim().trim('[', ']')
        val colon = trimmed.lastIndexOf(':')
        return if (colon <= 0) {
            trimmed to 443
        } else {
            trimmed.substring(0, colon).trim('[', ']') to (trimmed.substring(colon + 1).toIntOrNull() ?: 443)
        }
    }

    /**
     * Pairs with no '=' or an empty key are dropped, and for a repeated key the last value wins.
     */
    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return raw.split('&').mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) return@mapNotNull null
            decode(part.substring(0, eq)) to decode(part.substring(eq + 1))
        }.toMap()
    }

    /**
     * Plus signs are escaped first so URLDecoder keeps them as a literal '+' instead of turning
     * them into spaces.
     */
    private fun decode(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8.name())
}
