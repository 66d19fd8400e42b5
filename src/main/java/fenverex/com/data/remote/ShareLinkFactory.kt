/*
 * Turns an inbound JSON object and a client email into one share link string. fromInbound resolves
 * host, port, remark, settings and streamSettings, finds the client by email, then dispatches on
 * protocol to a single builder. VLESS and Trojan fill an ordered query map, which
 * applyStreamParams extends from the stream settings, while VMess base64-encodes a JSON object
 * instead. asObjOrParse lets every nested setting arrive either as an object or as a string
 * holding JSON. A missing settings block, client or credential, or an unknown protocol, ends in
 * IllegalStateException through error().
 */
package fenverex.com.data.remote

import android.net.Uri
import android.util.Base64
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Строит share-ссылку из inbound и найденного в нём клиента.
 *
 * Поддерживаем VLESS (REALITY/TLS/WS/gRPC/xhttp), VMess, Trojan.
 */
object ShareLinkFactory {

    fun fromInbound(inbound: JsonObject, email: String, fallbackHost: String): String {
        // Lowercased so "VLESS" also matches; a missing protocol becomes empty and falls into the
        // unsupported branch.
        val protocol = inbound.get("protocol")?.asString?.lowercase() ?: ""
        // Without a port the link uses 443.
        val port = inbound.get("port")?.asInt ?: 443
        val listen = inbound.get("listen")?.asString ?: ""
        val host = listen.takeIf { it.isNotBlank() && it != "0.0.0.0" && it != "::" && it != "::0" }
            ?: fallbackHost

        val remark = inbound.get("remark")?.asString?.takeIf { it.isNotBlank() } ?: "KRYPTON VPN"
        // Settings are required, but absent stream settings become an empty object, which makes
        // each builder fall back to tcp with security none.
        val settings = inbound.get("settings").asObjOrParse() ?: error("Inbound без settings")
        val stream = inbound.get("streamSettings").asObjOrParse() ?: JsonObject()

        val client = findClient(settings, email)
            ?: error("Клиент $email не найден в inbound")

        return when (protocol) {
            "vless" -> buildVless(client, host, port, stream, remark)
            "vmess" -> buildVmess(client, host, port, stream, remark)
            "trojan" -> buildTrojan(client, host, port, stream, remark)
            else -> error("Протокол $protocol пока не поддерживается. Создайте VLESS/VMess/Trojan inbound в 3x-ui.")
        }
    }

    /**
     * Array entries that are not objects are skipped, and when several clients share the email,
     * the first in array order is chosen.
     */
    private fun findClient(settings: JsonObject, email: String): JsonObject? {
        val clients = settings.get("clients") ?: return null
        if (!clients.isJsonArray) return null
        // Returns null if clients is missing or not an array, or no client has this email, so a
        // link never carries another client's credentials.
        return clients.asJsonArray
            .mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
            .firstOrNull { it.get("email")?.asString == email }
    }

    private fun buildVless(
        client: JsonObject, host: String, port: Int, stream: JsonObject, remark: String,
    ): String {
        val uuid = client.get("id")?.asString ?: error("У клиента нет UUID")
        // Empty when absent, and then no flow parameter is added.
        val flow = client.get("flow")?.asString.orEmpty()
        val network = stream.str("network").ifBlank { "tcp" }
        val security = stream.str("security").ifBlank { "none" }

        // A LinkedHashMap keeps insertion order, so the query starts with encryption, type and
        // security; a later write to an existing key replaces the value but keeps its position.
        val params = linkedMapOf("encryption" to "none", "type" to network, "security" to security)
        if (flow.isNotBlank()) params["flow"] = flow
        applyStreamParams(params, stream, network, security)

        // Uri.encode escapes every character outside its unreserved set, so a path "/ws" is
        // written as "%2Fws".
        val query = params.entries.joinToString("&") { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" }
        return "vless://$uuid@$host:$port?$query#${Uri.encode(remark)}"
    }

    private fun buildVmess(
        client: JsonObject, host: String, port: Int, stream: JsonObject, remark: String,
    ): String {
        val uuid = client.get("id")?.asString ?: error("У клиента нет UUID")
        val network = stream.str("network").ifBlank { "tcp" }
        val security = stream.str("security").ifBlank { "none" }
        val json = JsonObject().apply {
            addProperty("v", "2")
            addProperty("ps", remark)
            addProperty("add", host)
            addProperty("port", port.toString())
            addProperty("id", uuid)
            addProperty("aid", "0")
            addProperty("net", network)
            addProperty("type", "none")
            // REALITY is reported as "tls" in the VMess JSON; any other value, such as "none",
            // passes through unchanged.
            addProperty("tls", if (security == "tls" || security == "reality") "tls" else security)
            addProperty("sni", streamSni(stream))
            addProperty("path", streamPath(stream, network))
            addProperty("host", streamHost(stream, network))
        }
        // NO_WRAP keeps the base64 on one line, so the link contains no line breaks.
        val encoded = Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
        return "vmess://$encoded"
    }

    private fun buildTrojan(
        client: JsonObject, host: String, port: Int, stream: JsonObject, remark: String,
    ): String {
        // A Trojan client without a password uses its id instead.
        val password = client.get("password")?.asString
            ?: client.get("id")?.asString
            ?: error("У Trojan-клиента нет пароля")
        val network = stream.str("network").ifBlank { "tcp" }
        val security = stream.str("security").ifBlank { "none" }
        // The stream's own security and transport, as for VLESS. An empty SNI becomes the host.
        val params = linkedMapOf("type" to network, "security" to security, "sni" to streamSni(stream).ifBlank { host })
        applyStreamParams(params, stream, network, security)
        val query = params.entries.joinToString("&") { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" }
        return "trojan://$password@$host:$port?$query#${Uri.encode(remark)}"
    }

    // streamSettings → query-параметры

    private fun applyStreamParams(
        params: MutableMap<String, String>,
        stream: JsonObject,
        network: String,
        security: String,
    ) {
        // Only reality and tls add parameters; any other security value leaves the map unchanged,
        // and both branches default fp to "chrome".
        when (security) {
            "reality" -> {
                // The REALITY block is read from realitySettings, or else from the stream's
                // settings entry.
                val reality = stream.get("realitySettings").asObjOrParse()
                    ?: stream.get("settings").asObjOrParse()
                // publicKey, fingerprint, serverName and spiderX are read from a nested settings
                // object first; pbk falls back to the outer publicKey, and sni to the first
                // non-blank serverNames entry.
                val realSettings = reality?.get("settings").asObjOrParse()
                val pbk = realSettings?.str("publicKey").orEmpty()
                    .ifBlank { reality?.str("publicKey").orEmpty() }
                val fp = realSettings?.str("fingerprint").orEmpty().ifBlank { "chrome" }
                val sni = realSettings?.str("serverName").orEmpty()
                    .ifBlank { reality?.get("serverNames")?.takeIf { it.isJsonArray }
                        ?.asJsonArray?.firstOrNull { it.asString.isNotBlank() }?.asString.orEmpty() }
                // Only the first non-blank short id goes into the link.
                val sid = reality?.get("shortIds")?.takeIf { it.isJsonArray }
                    ?.asJsonArray?.firstOrNull { it.asString.isNotBlank() }?.asString.orEmpty()
                val spx = realSettings?.str("spiderX").orEmpty()
                if (pbk.isNotBlank()) params["pbk"] = pbk
                params["fp"] = fp
                if (sni.isNotBlank()) params["sni"] = sni
                if (sid.isNotBlank()) params["sid"] = sid
                if (spx.isNotBlank()) params["spx"] = spx
            }
            "tls" -> {
                val tls = stream.get("tlsSettings").asObjOrParse()
                val sni = tls?.str("serverName").orEmpty()
                val fp = tls?.str("fingerprint").orEmpty().ifBlank { "chrome" }
                if (sni.isNotBlank()) params["sni"] = sni
                params["fp"] = fp
            }
        }
        // Transport parameters are added independently of security; tcp and unlisted networks add
        // none.
        when (network) {
            "ws" -> {
                val ws = stream.get("wsSettings").asObjOrParse()
                val path = ws?.str("path").orEmpty().ifBlank { "/" }
                params["path"] = path
                val host = ws?.get("headers").asObjOrParse()?.str("Host").orEmpty()
                if (host.isNotBlank()) params["host"] = host
            }
            "grpc" -> {
                val grpc = stream.get("grpcSettings").asObjOrParse()
                // serviceName is written even when empty.
                params["serviceName"] = grpc?.str("serviceName").orEmpty()
                // mode=multi (multiMode=true) или gun.
                val multi = grpc?.get("multiMode")?.asBoolean == true
                params["mode"] = if (multi) "multi" else "gun"
            }
            "httpupgrade", "xhttp", "splithttp" -> {
                // The first of the three settings objects present is used, and its path defaults
                // to "/".
                val hu = stream.get("httpupgradeSettings").asObjOrParse()
                    ?: stream.get("xhttpSettings").asObjOrParse()
                    ?: stream.get("splithttpSettings").asObjOrParse()
                params["path"] = hu?.str("path").orEmpty().ifBlank { "/" }
                val h = hu?.str("host").orEmpty()
                if (h.isNotBlank()) params["host"] = h
            }
        }
    }

    /**
     * Prefers the nested REALITY serverName, then tlsSettings serverName, and reads REALITY only
     * from realitySettings, never from the settings fallback used by applyStreamParams.
     */
    private fun streamSni(stream: JsonObject): String {
        val reality = stream.get("realitySettings").asObjOrParse()?.get("settings").asObjOrParse()
        return reality?.str("serverName").orEmpty()
            .ifBlank { stream.get("tlsSettings").asObjOrParse()?.str("serverName").orEmpty() }
    }

    /**
     * "/" appears only when wsSettings is absent; a wsSettings object without a path gives ""
     * because str never returns null.
     */
    private fun streamPath(stream: JsonObject, network: String) =
        if (network == "ws") stream.get("wsSettings").asObjOrParse()?.str("path") ?: "/" else "/"

    /**
     * Only ws carries a Host header here; every other network yields an empty string.
     */
    private fun streamHost(stream: JsonObject, network: String) =
        if (network == "ws") stream.get("wsSettings").asObjOrParse()?.get("headers")
            .asObjOrParse()?.str("Host").orEmpty() else ""

    /**
     * Missing keys, JSON null, objects and arrays all read as an empty string, which lets callers
     * chain ifBlank defaults.
     */
    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}

/** Returns the element as an object, parsing it first when it holds a JSON string. */
fun JsonElement?.asObjOrParse(): JsonObject? {
    if (this == null || isJsonNull) return null
    if (isJsonObject) return asJsonObject
    // A string value is parsed; text that parses to something other than an object returns null,
    // while malformed text makes parseString throw.
    if (isJsonPrimitive && asJsonPrimitive.isString) {
        val p = JsonParser.parseString(asString)
        if (p.isJsonObject) return p.asJsonObject
    }
    return null
}
