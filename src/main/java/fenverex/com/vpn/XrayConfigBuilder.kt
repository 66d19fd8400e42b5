/*
 * Turns a vmess, vless or trojan share link into a complete core JSON config string, and can later
 * swap only the routing section of such a string. fromShareLink runs the encrypted-transport check
 * first, then dispatches on the scheme to a protocol builder that assembles one outbound tagged
 * "proxy"; vless and trojan share addStreamSecurity and addStreamNetwork for their stream
 * settings. buildConfig wraps that outbound with DNS, the tun and socks inbounds, the dns-out,
 * direct and block outbounds, and full-tunnel routing. applySplitTunnel reparses a finished config
 * and replaces its routing through routingObject, whose rules name tags created in buildConfig, so
 * those tags must stay in step. The object keeps no mutable state.
 */
package fenverex.com.vpn

import android.net.Uri
import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object XrayConfigBuilder {
    /**
     * Sent as the User-Agent header in WebSocket settings for every protocol that builds
     * wsSettings.
     */
    private const val CHROME_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"

    // Домены, которые при Split Tunneling идут через туннель.
    private val GEOSITE_MATCHERS = listOf(
        "geosite:youtube",
        "geosite:google",
        "geosite:instagram",
        "geosite:facebook",
        "geosite:twitter",
        "geosite:x",
        "geosite:telegram",
        "geosite:discord",
        "geosite:whatsapp",
        "geosite:tiktok",
        "geosite:linkedin",
        "geosite:signal",
        "geosite:openai",
        "geosite:meta",
        "geosite:messenger",
        "geosite:threads",
        "geosite:reddit",
        "geosite:twitch",
        "geosite:spotify",
        "geosite:netflix",
        "geosite:github",
        "geosite:wikimedia",
        "geosite:bbc",
        "geosite:medium",
        "geosite:rumble",
        "geosite:pinterest",
        "geosite:viber",
        "geosite:anthropic",
        "geosite:huggingface",
        "geosite:perplexity",
        "geosite:soundcloud",
        "geosite:vimeo",
        "geosite:disney",
        "geosite:hbo",
        "geosite:primevideo",
        "geosite:zoom",
        "geosite:patreon",
        "geosite:nytimes",
        "geosite:torproject",
        "geosite:meduza",
        "geosite:hdrezka",
        "geosite:rutracker",
        "geosite:protonmail",
        "geosite:bluesky",
        "geosite:xai",
        "geosite:groq",
    )

    // CIDR-диапазоны дата-центров Telegram — при Split Tunneling идут через туннель по IP.
    private val TELEGRAM_DC_CIDRS = listOf(
        "91.108.4.0/22", "91.108.8.0/22", "91.108.12.0/22", "91.108.16.0/22",
        "91.108.20.0/22", "91.108.36.0/23", "91.108.56.0/22", "149.154.160.0/20",
        "185.76.151.0/24",
    )

    /**
     * Failures surface as IllegalStateException from check or error, or as an exception from
     * Base64 or JSON parsing of a vmess payload. vmess gets the raw link because its payload is
     * Base64 JSON rather than URI parts, and the other builders get the parsed Uri.
     */
    fun fromShareLink(link: String, remark: String = "KRYPTON VPN"): String {
        // Проверка шифрованного канала — до разбора ссылки.
        requireEncryptedTransport(link)
        val uri = Uri.parse(link.trim())
        val scheme = uri.scheme?.lowercase() ?: ""
        return when (scheme) {
            "vmess" -> buildVmess(link, remark)
            "vless" -> buildVless(uri, remark)
            "trojan" -> buildTrojan(uri, remark)
            else -> error("Неподдерживаемый протокол: $scheme")
        }
    }

    /** Хост точки входа из share-ссылки; для vmess — поле add (null, если payload не разобран). */
    fun endpointHost(link: String): String? {
        val trimmed = link.trim()
        if (trimmed.startsWith("vmess://")) {
            // runCatching turns a bad Base64 payload, non-JSON text or a missing add field into
            // null instead of an exception.
            return runCatching {
                val payload = trimmed.removePrefix("vmess://")
                val json = String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)
                JsonParser.parseString(json).asJsonObject.get("add")?.asString
            }.getOrNull()
        }
        // For non-vmess links the URI authority is used, so a link without a host yields null.
        return Uri.parse(trimmed).host
    }

    // Значения security, дающие шифрованный канал.
    private val encryptedSecurity = setOf("tls", "reality", "xtls")

    /** true, если ссылка проходит проверку [requireEncryptedTransport]. */
    fun hasEncryptedTransport(link: String): Boolean =
        runCatching { requireEncryptedTransport(link) }.isSuccess

    /**
     * Returns normally when the link passes and throws otherwise. For vmess, the decoded JSON must
     * carry tls equal to "tls" in any case. For other schemes, security must be tls, reality or
     * xtls after lower-casing.
     */
    fun requireEncryptedTransport(link: String) {
        val trimmed = link.trim()
        if (trimmed.startsWith("vmess://")) {
            // A payload that is not valid Base64 or JSON throws here, which hasEncryptedTransport
            // reports as false.
            val json = String(Base64.decode(trimmed.removePrefix("vmess://"), Base64.DEFAULT), Charsets.UTF_8)
            val tls = JsonParser.parseString(json).asJsonObject.get("tls")?.asString?.lowercase()
            check(tls == "tls") { "VPN-профиль без TLS. Обновите inbound на сервере." }
            return
        }
        val params = Uri.parse(trimmed)
        // A missing security parameter becomes "", which is not in the set, so the check fails.
        // Example: security=REALITY passes and security=none fails.
        val security = params.getQueryParameter("security")?.lowercase() ?: ""
        check(security in encryptedSecurity) { "VPN-профиль должен использовать TLS или Reality." }
        // allowInsecure=1 отключает проверку сертификата — запрещаем явно
        check(params.getQueryParameter("allowInsecure") != "1") { "VPN-профиль не должен отключать проверку TLS." }
    }

    private fun buildVless(uri: Uri, remark: String): String {
        // The part before '@' carries the UUID, and a link without it fails at once.
        val uuid = uri.userInfo ?: error("VLESS: отсутствует UUID")
        val host = uri.host ?: error("VLESS: отсутствует хост")
        // Uri.port is -1 when the link has no port, so 443 is used then.
        val port = uri.port.takeIf { it != -1 } ?: 443
        // A parameter written as "key=" maps to "". For a repeated name, only the first value is
        // kept.
        val q = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }

        val security = q["security"] ?: "none"
        val network = q["type"] ?: "tcp"
        val flow = q["flow"] ?: ""

        val ss = JsonObject().apply {
            addProperty("network", network)
            addProperty("security", security)
            addStreamSecurity(this, security, q, host, network)
            addStreamNetwork(this, network, q)
        }
        val outbound = JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", "vless")
            add("settings", JsonObject().apply {
                add("vnext", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", host)
                        addProperty("port", port)
                        add("users", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("id", uuid)
                                // A missing or blank value becomes "none", so an empty encryption
                                // value is never emitted. Example: `encryption=` in the link gives
                                // "none", and `encryption=abc` is kept as "abc".
                                addProperty("encryption", (q["encryption"] ?: "").ifBlank { "none" })
                                if (flow.isNotBlank()) addProperty("flow", flow)
                            })
                        })
                    })
                })
            })
            add("streamSettings", ss)
            // Mux — только без flow и не для WS.
            if (flow.isBlank() && network != "ws") {
                // Example: flow=xtls-rprx-vision with type=tcp adds no mux, and type=grpc without
                // flow adds mux with 128 for both concurrency values.
                add("mux", JsonObject().apply {
                    addProperty("enabled", true)
                    addProperty("concurrency", 128)
                    addProperty("xudpConcurrency", 128)
                    addProperty("xudpProxyUDP443", "allow")
                })
            }
        }
        return buildConfig(outbound, remark)
    }

    /**
     * Only reality and tls add a settings block; any other security value leaves ss unchanged.
     * network is read only to choose the TLS ALPN list.
     */
    private fun addStreamSecurity(ss: JsonObject, security: String, q: Map<String, String>, host: String, network: String = "tcp") {
        when (security) {
            "reality" -> ss.add("realitySettings", JsonObject().apply {
                // serverName falls back to the link host when sni is missing or blank, and the
                // same applies in the tls branch.
                addProperty("serverName", q["sni"]?.ifBlank { host } ?: host)
                // publicKey and shortId are copied as given, and become empty strings when pbk or
                // sid is absent.
                addProperty("publicKey", q["pbk"] ?: "")
                addProperty("shortId", q["sid"] ?: "")
                addProperty("fingerprint", q["fp"]?.ifBlank { "chrome" } ?: "chrome")
                addProperty("spiderX", q["spx"]?.ifBlank { "/" } ?: "/")
            })
            "tls" -> ss.add("tlsSettings", JsonObject().apply {
                addProperty("serverName", q["sni"]?.ifBlank { host } ?: host)
                addProperty("fingerprint", q["fp"]?.ifBlank { "chrome" } ?: "chrome")
                // Written as false whatever the link says, so the certificate is always verified
                // for tls.
                addProperty("allowInsecure", false)
                // ws — только "http/1.1", для остальных транспортов — h2 и http/1.1.
                add("alpn", JsonArray().apply {
                    // Example: type=ws gives ["http/1.1"], and type=grpc gives ["h2","http/1.1"].
                    if (network == "ws") add("http/1.1") else { add("h2"); add("http/1.1") }
                })
            })
        }
    }

    /**
     * Настройки транспорта в формате xray JSON.
     */
    private fun addStreamNetwork(ss: JsonObject, network: String, q: Map<String, String>) {
        // Unrecognised network names add no settings, just like tcp and raw.
        when (network) {
            "ws" -> ss.add("wsSettings", JsonObject().apply {
                addProperty("path", q["path"]?.ifBlank { "/" } ?: "/")
                add("headers", JsonObject().apply {
                    // Host header order: a non-blank host parameter, else sni, else "". Example:
                    // host= with sni=cdn.example.com gives "cdn.example.com".
                    addProperty("Host", q["host"]?.ifBlank { q["sni"] ?: "" } ?: (q["sni"] ?: ""))
                    addProperty("User-Agent", CHROME_UA)
                })
            })
            "grpc" -> ss.add("grpcSettings", JsonObject().apply {
                addProperty("serviceName", q["serviceName"] ?: "")
                // multiMode is true only for mode exactly "multi"; gun, empty or a missing mode
                // give false.
                addProperty("multiMode", q["mode"] == "multi")
            })
            "httpupgrade" -> ss.add("httpupgradeSettings", JsonObject().apply {
                addProperty("path", q["path"]?.ifBlank { "/" } ?: "/")
                addProperty("host", q["host"] ?: "")
            })
            "xhttp", "splithttp" -> ss.add("xhttpSettings", JsonObject().apply {
                addProperty("path", q["path"]?.ifBlank { "/" } ?: "/")
                addProperty("host", q["host"] ?: "")
                addProperty("mode", q["mode"]?.ifBlank { "auto" } ?: "auto")
            })
            // tcp/raw — своих настроек нет
        }
    }

    private fun buildTrojan(uri: Uri, remark: String): String {
        // The part before '@' is used as the Trojan password.
        val password = uri.userInfo ?: error("Trojan: отсутствует пароль")
        val host = uri.host ?: error("Trojan: отсутствует хост")
        val port = uri.port.takeIf { it != -1 } ?: 443
        // sni is read separately for the plain tlsSettings branch, and q feeds the shared helpers
        // for reality and transport.
        val sni = uri.getQueryParameter("sni") ?: ""
        val security = uri.getQueryParameter("security") ?: "tls"
        val network = uri.getQueryParameter("type") ?: "tcp"
        // Built the same way as in buildVless, so the shared helpers see identical defaults.
        val q = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }

        val outbound = JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", "trojan")
            add("settings", JsonObject().apply {
                add("servers", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", host)
                        addProperty("password", password)
                        addProperty("port", port)
                    })
                })
            })
            add("streamSettings", JsonObject().apply {
                addProperty("network", network)
                // Security defaults to tls. Reality gets its realitySettings, any other security
                // tlsSettings, whose serverName falls back to the host when sni is blank.
                addProperty("security", security)
                if (security == "reality") addStreamSecurity(this, security, q, host, network)
                else add("tlsSettings", JsonObject().apply {
                    // This tlsSettings carries only serverName, with no fingerprint or ALPN,
                    // unlike the vless tls path.
                    addProperty("serverName", sni.ifBlank { host })
                })
                addStreamNetwork(this, network, q)
            })
        }
        return buildConfig(outbound, remark)
    }

    private fun buildVmess(link: String, remark: String): String {
        val payload = link.trim().removePrefix("vmess://")
        val v = JsonParser.parseString(String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)).asJsonObject

        val host = v.get("add")?.asString ?: error("VMess: add")
        // Accepts a JSON number or a numeric string. Example: "port":"8443" gives 8443, and
        // "port":"abc" gives 443.
        val port = (v.get("port")?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asInt else it.asString.toIntOrNull() }) ?: 443
        val id = v.get("id")?.asString ?: error("VMess: id")
        val net = v.get("net")?.asString ?: "tcp"
        val tls = v.get("tls")?.asString ?: "none" // "tls" / "none"

        val outbound = JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", "vmess")
            add("settings", JsonObject().apply {
                add("vnext", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", host)
                        addProperty("port", port)
                        add("users", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("id", id)
                                addProperty("alterId", 0)
                                addProperty("security", "auto")
                            })
                        })
                    })
                })
            })
            add("streamSettings", JsonObject().apply {
                addProperty("network", net)
                addProperty("security", if (tls == "tls") "tls" else "none")
                // serverName uses host only when sni is absent, so a present but empty sni is
                // written as "".
                if (tls == "tls") add("tlsSettings", JsonObject().apply { addProperty("serverName", v.get("sni")?.asString ?: host) })
                // Only ws gets transport settings here, and the Host header defaults to the server
                // address.
                if (net == "ws") add("wsSettings", JsonObject().apply {
                    addProperty("path", v.get("path")?.asString ?: "/")
                    add("headers", JsonObject().apply { addProperty("Host", v.get("host")?.asString ?: host); addProperty("User-Agent", CHROME_UA) })
                })
            })
        }
        return buildConfig(outbound, remark)
    }

    private fun buildConfig(outbound: JsonObject, remark: String): String {
        val root = JsonObject()
        root.add("log", JsonObject().apply { addProperty("loglevel", "warning") })

        // DNS-over-HTTPS, только IPv4.
        root.add("dns", JsonObject().apply {
            addProperty("tag", "dns-query")
            // Resolution is limited to IPv4 answers from the two DoH servers listed below.
            addProperty("queryStrategy", "UseIPv4")
            add("servers", JsonArray().apply {
                add("https://8.8.8.8/dns-query")
                add("https://9.9.9.9/dns-query")
            })
        })

        // Sniffing reads HTTP, TLS and QUIC destinations so that domain rules can match traffic
        // that arrives as bare IPs.
        val sniffing = JsonObject().apply {
            addProperty("enabled", true)
            add("destOverride", JsonArray().apply { add("http"); add("tls"); add("quic") })
        }

        val inbounds = JsonArray().apply {
            add(JsonObject().apply {
                // The tags tun-in and socks-in are matched by inboundRule, so renaming them here
                // requires the same change there.
                addProperty("tag", "tun-in")
                addProperty("protocol", "tun")
                add("settings", JsonObject().apply {
                    addProperty("name", "tun0")
                    addProperty("mtu", 1400)
                    add("gateway", JsonArray().apply { add("10.8.0.2/32") })
                })
                // Each inbound gets its own deep copy, so the two inbounds never share one
                // JsonObject instance.
                add("sniffing", sniffing.deepCopy())
            })
            add(JsonObject().apply {
                addProperty("tag", "socks-in")
                // The SOCKS inbound listens only on loopback at port 10808, with UDP enabled.
                addProperty("listen", "127.0.0.1")
                addProperty("port", 10808)
                addProperty("protocol", "socks")
                add("settings", JsonObject().apply { addProperty("udp", true) })
                add("sniffing", sniffing.deepCopy())
            })
        }
        root.add("inbounds", inbounds)

        val outbounds = JsonArray()
        // The protocol outbound is added first, and the rules reach it by its "proxy" tag.
        outbounds.add(outbound)
        outbounds.add(JsonObject().apply { addProperty("tag", "dns-out"); addProperty("protocol", "dns") })
        outbounds.add(JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") })
        outbounds.add(JsonObject().apply { addProperty("tag", "block"); addProperty("protocol", "blackhole") })
        root.add("outbounds", outbounds)

        // New configs start in full-tunnel mode, and applySplitTunnel may replace this block
        // later.
        root.add("routing", routingObject(splitTunnel = false))
        root.addProperty("remarks", remark)
        root.add("stats", JsonObject())

        root.add("policy", JsonObject().apply {
            add("levels", JsonObject().apply {
                add("0", JsonObject().apply {
                    addProperty("connIdle", 300)
                    addProperty("bufferSize", 64)
                })
            })
            add("system", JsonObject().apply {
                // Together with the empty stats object, these flags turn on traffic counters per
                // outbound.
                addProperty("statsOutboundUplink", true)
                addProperty("statsOutboundDownlink", true)
            })
        })

        return root.toString()
    }

    /**
     * Заменяет routing в готовом конфиге без полной пересборки.
     * Если конфиг не разбирается, возвращает его без изменений.
     */
    fun applySplitTunnel(
        config: String,
        enabled: Boolean,
        extraDomains: List<String> = emptyList(),
        extraCidrs: List<String> = emptyList(),
    ): String = runCatching {
        // Any failure, such as text that is not JSON or JSON that is not an object, returns the
        // input unchanged. Only the routing key is replaced, and with enabled=false the extra
        // lists are ignored.
        val root = JsonParser.parseString(config).asJsonObject
        root.add("routing", routingObject(enabled, extraDomains, extraCidrs))
        root.toString()
    }.getOrDefault(config)

    /**
     * Маршруты ядра: частные сети — напрямую, DNS (:53) — в dns-out; режим туннеля:
     *  - полный: всё остальное через туннель;
     *  - split:  через туннель только CIDR-списки и домены из списков, остальное напрямую.
     */
    private fun routingObject(
        splitTunnel: Boolean,
        extraDomains: List<String> = emptyList(),
        extraCidrs: List<String> = emptyList(),
    ): JsonObject = JsonObject().apply {
        // In split mode, a name that matches no domain rule is resolved so the IP rules can still
        // catch it, for example a Telegram host that resolves into a listed range.
        addProperty("domainStrategy", if (splitTunnel) "IPIfNonMatch" else "AsIs")
        add("rules", JsonArray().apply {
            // Rules are tried in order, so private and loopback ranges go direct before any proxy
            // rule can match.
            add(ipRule(listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8"), "direct"))

            // DNS-запросы (:53) — в dns-out
            add(JsonObject().apply {
                addProperty("type", "field")
                addProperty("port", "53")
                addProperty("outboundTag", "dns-out")
            })

            if (splitTunnel) {
                // 1) пользовательские CIDR и дата-центры Telegram — через туннель
                val ipTunnel = (extraCidrs + TELEGRAM_DC_CIDRS).distinct()
                if (ipTunnel.isNotEmpty()) add(ipRule(ipTunnel, "proxy"))
                // 2) домены из списков — через туннель
                add(JsonObject().apply {
                    addProperty("type", "field")
                    add("domain", JsonArray().apply {
                        // These are the built-in geosite matchers plus normalised user domains, as
                        // produced by domainMatchers.
                        domainMatchers(extraDomains).forEach { add(it) }
                    })
                    addProperty("outboundTag", "proxy")
                })
                // 3) остальной трафик — напрямую
                add(inboundRule("direct"))
            } else {
                // In full mode, everything except private ranges and DNS goes through the proxy.
                add(inboundRule("proxy"))
            }
        })
    }

    /**
     * buildSet keeps insertion order and drops duplicates. User entries are trimmed, lower-cased
     * and stripped of surrounding dots, and blank ones are skipped. Example: " .Example.COM. "
     * becomes "domain:example.com".
     */
    private fun domainMatchers(extraDomains: List<String>): List<String> = buildSet {
        addAll(GEOSITE_MATCHERS)
        extraDomains.forEach {
            val host = it.trim().lowercase().trim('.')
            if (host.isNotEmpty()) add("domain:$host")
        }
    }.toList()

    /**
     * Builds a field rule that sends the given CIDRs to the outbound with that tag.
     */
    private fun ipRule(cidrs: List<String>, outbound: String) = JsonObject().apply {
        addProperty("type", "field")
        add("ip", JsonArray().apply { cidrs.forEach { add(it) } })
        addProperty("outboundTag", outbound)
    }

    /**
     * Builds a field rule that matches all traffic entering through the tun or socks inbound.
     */
    private fun inboundRule(outbound: String) = JsonObject().apply {
        addProperty("type", "field")
        add("inboundTag", JsonArray().apply { add("tun-in"); add("socks-in") })
        addProperty("outboundTag", outbound)
    }
}
