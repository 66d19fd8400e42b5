/*
 * Checks the JSON that XrayConfigBuilder builds from VLESS, VMess and Trojan links, and its
 * refusal of links without encryption. It also checks the routing that split tunnelling rewrites,
 * how ShareLinkFactory turns panel inbounds into share links, the IPv4 blocks VpnRoutes uses to
 * cover every address but one, and the lists BlockedSites reads from assets. Robolectric supplies
 * a working android.util.Base64 and the application's assets. The helpers parse a config string
 * and reach its first outbound and that outbound's streamSettings, so assertions read the fields
 * as Xray would.
 */
package fenverex.com

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fenverex.com.data.remote.ShareLinkFactory
import fenverex.com.vpn.BlockedSites
import fenverex.com.vpn.VpnRoutes
import fenverex.com.vpn.XrayConfigBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Share links -> Xray config, panel inbounds -> share links, routes and split-tunnel lists. */
@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    private fun obj(json: String): JsonObject = JsonParser.parseString(json).asJsonObject
    /**
     * This helper takes the proxy outbound to be the first entry of outbounds.
     */
    private fun proxy(config: String) = obj(config).getAsJsonArray("outbounds")[0].asJsonObject
    private fun stream(config: String) = proxy(config).getAsJsonObject("streamSettings")
    private fun vmess(json: String) = "vmess://" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)

    @Test
    fun vlessLinksBuildTheirStreamSettings() {
        // With no sni the host serves as serverName. With no fp or spx the defaults are chrome and
        // /.
        val reality = XrayConfigBuilder.fromShareLink(
            "vless://u1@r.example.com:8443?security=reality&pbk=K&sid=s1&flow=xtls-rprx-vision&type=tcp#R", "Node",
        )
        val rs = stream(reality).getAsJsonObject("realitySettings")
        assertEquals(listOf("r.example.com", "K", "s1", "chrome", "/"),
            listOf("serverName", "publicKey", "shortId", "fingerprint", "spiderX").map { rs[it].asString })
        // Port 8443 comes from the link's authority, and the user's encryption is none even though
        // the link omits it.
        val user = proxy(reality)["settings"].asJsonObject.getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(8443, user["port"].asInt)
        assertEquals("none", user.getAsJsonArray("users")[0].asJsonObject["encryption"].asString)
        // No mux block is expected for this REALITY link with a vision flow.
        assertFalse(proxy(reality).has("mux"))
        // The name argument becomes remarks, in place of the link's fragment R.
        assertEquals("Node", obj(reality)["remarks"].asString)

        // For ws over TLS the ALPN is pinned to http/1.1. With no host parameter, the ws Host
        // header falls back to the sni value.
        val ws = stream(XrayConfigBuilder.fromShareLink("vless://u@w.example.com?security=tls&type=ws&path=%2Fp&sni=s.example.com"))
        assertEquals("[\"http/1.1\"]", ws.getAsJsonObject("tlsSettings")["alpn"].toString())
        assertEquals(listOf("/p", "s.example.com"), ws.getAsJsonObject("wsSettings").let {
            listOf(it["path"].asString, it.getAsJsonObject("headers")["Host"].asString)
        })
        // gRPC with mode=multi sets multiMode to true, and this config does get a mux block.
        val grpcConfig = XrayConfigBuilder.fromShareLink("vless://u@g.example.com?security=tls&type=grpc&serviceName=svc&mode=multi")
        assertTrue(proxy(grpcConfig).has("mux"))
        val grpc = stream(grpcConfig).getAsJsonObject("grpcSettings")
        assertEquals("svc", grpc["serviceName"].asString)
        assertTrue(grpc["multiMode"].asBoolean)
        // For xhttp with no path, the path defaults to / and the mode to auto.
        val xhttp = stream(XrayConfigBuilder.fromShareLink("vless://u@x.example.com?security=tls&type=xhttp&host=h.example.com"))
            .getAsJsonObject("xhttpSettings")
        assertEquals(listOf("/", "h.example.com", "auto"), listOf(xhttp["path"].asString, xhttp["host"].asString, xhttp["mode"].asString))
    }

    @Test
    fun vmessAndTrojanLinksAndTheEncryptionCheck() {
        val vm = vmess("""{"add":"v.example.com","port":"8443","id":"i","net":"ws","tls":"tls","path":"/v"}""")
        // A newline before the link must be tolerated.
        val config = XrayConfigBuilder.fromShareLink("\n" + vm)
        assertEquals("vmess", proxy(config)["protocol"].asString)
        assertEquals("v.example.com", stream(config).getAsJsonObject("tlsSettings")["serverName"].asString)
        assertEquals("/v", stream(config).getAsJsonObject("wsSettings")["path"].asString)
        assertEquals("v.example.com", XrayConfigBuilder.endpointHost(vm))
        // endpointHost gives null instead of throwing when the vmess payload is not valid Base64.
        assertNull(XrayConfigBuilder.endpointHost("vmess://%%%"))

        val trojan = proxy(XrayConfigBuilder.fromShareLink("trojan://pw@t.example.com:2053?security=tls"))
        val server = trojan["settings"].asJsonObject.getAsJsonArray("servers")[0].asJsonObject
        assertEquals(listOf("pw", "2053"), listOf(server["password"].asString, server["port"].asString))
        assertEquals("t.example.com", trojan.getAsJsonObject("streamSettings").getAsJsonObject("tlsSettings")["serverName"].asString)
        assertEquals("t.example.com", XrayConfigBuilder.endpointHost("trojan://pw@t.example.com:2053?security=tls"))
        // Trojan with security=reality gets realitySettings, and tlsSettings is left out.
        val trojanReality = stream(XrayConfigBuilder.fromShareLink("trojan://pw@t.example.com?security=reality&pbk=K&sid=s1"))
        assertEquals(listOf("K", "s1"), trojanReality.getAsJsonObject("realitySettings").let { listOf(it["publicKey"].asString, it["shortId"].asString) })
        assertFalse(trojanReality.has("tlsSettings"))

        // Four ways a link lacks encryption: security=none, no security key at all, TLS with
        // allowInsecure=1, and VMess with tls none. Each must fail hasEncryptedTransport and make
        // fromShareLink throw.
        listOf(
            "vless://u@h.example.com?security=none",
            "vless://u@h.example.com?type=ws",
            "vless://u@h.example.com?security=tls&allowInsecure=1",
            vmess("""{"add":"v.example.com","id":"i","tls":"none"}"""),
        ).forEach { link ->
            assertFalse(link, XrayConfigBuilder.hasEncryptedTransport(link))
            assertTrue(link, runCatching { XrayConfigBuilder.fromShareLink(link) }.isFailure)
        }
    }

    @Test
    fun splitTunnelReplacesTheRouting() {
        val config = XrayConfigBuilder.fromShareLink("vless://u@h.example.com?security=tls")
        // The domain entry is trimmed, lowercased and stripped of its outer dots, becoming
        // domain:example.com, and the blank entry is dropped. The extra CIDR joins the built-in IP
        // list.
        val split = obj(XrayConfigBuilder.applySplitTunnel(config, true, listOf(" .Example.COM. ", ""), listOf("198.51.100.0/24")))
            .getAsJsonObject("routing")
        // IPIfNonMatch makes Xray resolve a domain that matches no domain rule and then try the IP
        // rules.
        assertEquals("IPIfNonMatch", split["domainStrategy"].asString)
        val rules = split.getAsJsonArray("rules").map { it.asJsonObject }
        // Rule 2 holds the IPs and rule 3 the domains, and the geosite entries come before the
        // user's domains.
        val ips = rules[2]["ip"].asJsonArray.map { it.asString }
        assertTrue(ips.containsAll(listOf("198.51.100.0/24", "91.108.4.0/22", "149.154.160.0/20")))
        val domains = rules[3]["domain"].asJsonArray.map { it.asString }
        assertEquals("geosite:youtube", domains.first())
        assertEquals("domain:example.com", domains.last())
        assertEquals("direct", rules.last()["outboundTag"].asString)
        // Applied twice, the rules do not pile up; off, everything goes through the proxy.
        val full = obj(XrayConfigBuilder.applySplitTunnel(XrayConfigBuilder.applySplitTunnel(config, true), false))
            .getAsJsonObject("routing")
        // With split tunnelling off, the result is AsIs with three rules ending in proxy. Applying
        // twice, then off, therefore replaces the routing each time rather than appending to it.
        assertEquals("AsIs", full["domainStrategy"].asString)
        assertEquals(3, full.getAsJsonArray("rules").size())
        assertEquals("proxy", full.getAsJsonArray("rules").last().asJsonObject["outboundTag"].asString)
        // A string that is not JSON is returned unchanged.
        assertEquals("not json", XrayConfigBuilder.applySplitTunnel("not json", true))
    }

    @Test
    fun panelInboundsBecomeShareLinks() {
        // Here settings is a JSON string while streamSettings is an object. The client is chosen
        // by the email me, which gives u1, and the blank listen falls back to the host argument.
        val realityInbound = obj(
            """{"protocol":"vless","port":443,"listen":"","remark":"NL 1",
              "settings":"{\"clients\":[{\"id\":\"other\",\"email\":\"x\"},{\"id\":\"u1\",\"email\":\"me\",\"flow\":\"xtls-rprx-vision\"}]}",
              "streamSettings":{"network":"tcp","security":"reality",
                "realitySettings":{"shortIds":["","s1"],"serverNames":["r.example.com"],"settings":{"publicKey":"K","fingerprint":"edge"}}}}""",
        )
        val vless = ShareLinkFactory.fromInbound(realityInbound, "me", "203.0.113.9")
        // The expected string fixes the order of the query keys. It also shows the empty shortId
        // being skipped for s1 and the fingerprint being read from realitySettings.settings.
        assertEquals("vless://u1@203.0.113.9:443?encryption=none&type=tcp&security=reality&flow=xtls-rprx-vision" +
            "&pbk=K&fp=edge&sni=r.example.com&sid=s1#NL%201", vless)

        val wsStream = """{"network":"ws","security":"tls","tlsSettings":{"serverName":"w.example.com"},
            "wsSettings":{"path":"/w","headers":{"Host":"cdn.example.com"}}}"""
        val vmess = ShareLinkFactory.fromInbound(
            obj("""{"protocol":"VMess","port":8443,"listen":"0.0.0.0","settings":{"clients":[{"id":"u2","email":"me"}]},"streamSettings":$wsStream}"""),
            "me", "v.example.com",
        )
        // The VMess payload is Base64 JSON, and the port comes out as a string.
        val payload = obj(String(Base64.decode(vmess.removePrefix("vmess://"), Base64.DEFAULT)))
        assertEquals(listOf("v.example.com", "8443", "u2", "ws", "tls", "w.example.com", "/w", "cdn.example.com"),
            listOf("add", "port", "id", "net", "tls", "sni", "path", "host").map { payload[it].asString })

        val trojan = ShareLinkFactory.fromInbound(
            obj("""{"protocol":"trojan","port":2053,"listen":"198.51.100.2","settings":{"clients":[{"password":"pw","email":"me"}]},
                "streamSettings":$wsStream}"""),
            "me", "fallback.example.com",
        )
        // A concrete listen address wins over the fallback host. fp defaults to chrome, and with
        // no remark the fragment takes a fixed default name.
        assertEquals("trojan://pw@198.51.100.2:2053?type=ws&security=tls&sni=w.example.com&fp=chrome&path=%2Fw" +
            "&host=cdn.example.com#KRYPTON%20VPN", trojan)
        // The link carries its transport into the config.
        assertEquals(listOf("/w", "cdn.example.com"), stream(XrayConfigBuilder.fromShareLink(trojan)).getAsJsonObject("wsSettings")
            .let { listOf(it["path"].asString, it.getAsJsonObject("headers")["Host"].asString) })

        // Each inbound must throw: empty clients, no client with the email, no settings, and an
        // unsupported protocol.
        listOf(
            """{"protocol":"vless","settings":{"clients":[]}}""",
            """{"protocol":"vless","settings":{"clients":[{"id":"other","email":"x"}]}}""",
            """{"protocol":"vless"}""",
            """{"protocol":"shadowsocks","settings":{"clients":[{"id":"u"}]}}""",
        ).forEach { inbound ->
            assertTrue(inbound, runCatching { ShareLinkFactory.fromInbound(obj(inbound), "me", "h") }.isFailure)
        }
    }

    @Test
    fun routesCoverEveryAddressButTheServer() {
        fun ip(s: String) = s.split('.').fold(0L) { acc, o -> acc * 256 + o.toLong() }
        val server = "203.0.113.7"
        val blocks = VpnRoutes.ipv4CoveringAllExcept(server)
        assertEquals((1..32).toList(), blocks.map { it.second })
        // Counts the blocks that contain the address, where a /p block spans 2^(32-p) addresses
        // from its base.
        fun covering(address: Long) = blocks.count { (base, prefix) ->
            val size = 1L shl (32 - prefix)
            address >= ip(base) && address < ip(base) + size
        }
        assertEquals(0, covering(ip(server)))
        // Each probe, including both ends of the range and the server's neighbours, must lie in
        // exactly one block, so at these points the blocks neither overlap nor leave gaps.
        listOf("0.0.0.0", "203.0.113.6", "203.0.113.8", "10.8.0.2", "255.255.255.255", "127.0.0.1").forEach {
            assertEquals(it, 1, covering(ip(it)))
        }
        // An IPv6 server address must be refused.
        assertTrue(runCatching { VpnRoutes.ipv4CoveringAllExcept("2001:db8::1") }.isFailure)
    }

    @Test
    fun blockedSitesComeFromTheAssetsWithoutComments() {
        val lists = BlockedSites.load(RuntimeEnvironment.getApplication())
        // The comment lines in the asset files are dropped, and the entries keep their file order.
        assertEquals(listOf("linkedin.com", "rutracker.org", "meduza.io", "torproject.org"), lists.domains)
        assertEquals(listOf("104.244.42.0/24", "157.240.0.0/16"), lists.cidrs)
    }
}
