/*
 * Checks how share links and inventory JSON become NodeProfile values through NodeProfileParser,
 * and how TransportRegistry and XrayTransport turn a profile into an Xray config. It also checks
 * how NodeInventory picks a node from burn score, weight and list order. The last test runs
 * VpnRepository against AppTest's ownApi stub, which is handed one provisioned link per refresh
 * from a queue, so the order of ensureProfile and removeFirst calls matters.
 */
package fenverex.com

import android.util.Base64
import fenverex.com.data.VpnRepository
import fenverex.com.transport.NodeInventory
import fenverex.com.transport.NodeProfile
import fenverex.com.transport.NodeProfileParser
import fenverex.com.transport.TransportKind
import fenverex.com.transport.TransportRegistry
import fenverex.com.transport.XrayTransport
import fenverex.com.vpn.XrayConfigBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Share links -> NodeProfile -> transport -> Xray config, and node selection. */
class TransportTest : AppTest() {
    /**
     * This link carries every query key the parser reads. The + in pbk must stay a plus, while %2F
     * in spx and %20 in the fragment must decode.
     */
    private val reality = "vless://id-1@203.0.113.7:443?encryption=none&security=reality&sni=www.example.com" +
        "&fp=firefox&pbk=PUB+KEY&sid=ab12&spx=%2Fsp&type=tcp&flow=xtls-rprx-vision#My%20Node"

    @Test
    fun parsesLinksWithTheirQueryKeys() {
        val r = NodeProfileParser.parse(reality, "r")
        assertEquals(TransportKind.VLESS_REALITY, r.kind)
        assertEquals(listOf("203.0.113.7", "www.example.com", "firefox", "PUB+KEY", "ab12", "/sp", "xtls-rprx-vision", "My Node"),
            listOf(r.host, r.sni, r.fingerprint, r.publicKey, r.shortId, r.spiderX, r.flow, r.remark))

        // The brackets come off the IPv6 host. With no sni the host doubles as SNI, and with no fp
        // the fingerprint defaults to chrome; a + in the fragment stays as it is.
        val ws = NodeProfileParser.parse("vless://id-2@[2001:db8::1]:8443?security=tls&type=ws&path=%2Fws&host=cdn.example.com#a+b")
        assertEquals(TransportKind.VLESS_TLS, ws.kind)
        assertEquals(listOf("2001:db8::1", "8443", "ws", "/ws", "cdn.example.com", "2001:db8::1", "chrome", "a+b"),
            listOf(ws.host, ws.port.toString(), ws.network, ws.path, ws.headerHost, ws.sni, ws.fingerprint, ws.remark))

        // With no port the trojan link defaults to 443, and its userinfo becomes the password.
        val trojan = NodeProfileParser.parse("trojan://secret@t.example.com?sni=s.example.com&fp=safari#T")
        assertEquals(listOf("secret", "t.example.com", "443", "s.example.com", "safari"),
            listOf(trojan.password, trojan.host, trojan.port.toString(), trojan.sni, trojan.fingerprint))

        // An unencrypted link (security=none) and an unsupported scheme must both throw rather
        // than yield a profile.
        assertTrue(runCatching { NodeProfileParser.parse("vless://id@h.example.com:443?security=none") }.isFailure)
        assertTrue(runCatching { NodeProfileParser.parse("ss://x@h:1") }.isFailure)
    }

    @Test
    fun inventoryJsonSkipsNamedKindsAndDropsInvalidNodes() {
        // Only a and d survive. Nodes b and n name kinds that are skipped, and c is a REALITY node
        // with no publicKey, so it is dropped.
        val nodes = NodeProfileParser.parseInventoryJson(
            """{"nodes":[
              {"id":"a","kind":"VLESS_REALITY","host":"a.example.com","sni":"s.example.com","publicKey":"k","weight":5},
              {"id":"b","kind":"AMNEZIA_WG","host":"b.example.com"},
              {"id":"n","kind":"TUIC","host":"n.example.com"},
              {"id":"c","kind":"VLESS_REALITY","host":"c.example.com","sni":"s.example.com"},
              {"id":"d","kind":"TROJAN_TLS","host":"d.example.com","path":"/t","headerHost":"h"}]}""",
        )
        assertEquals(listOf("a", "d"), nodes.map { it.id })
        // Security comes out as reality for a VLESS_REALITY node although the JSON gives none, and
        // weight 5 is kept.
        assertEquals(listOf("s.example.com", "reality", "5"), nodes[0].let { listOf(it.sni, it.security, it.weight.toString()) })
        assertEquals(listOf("/t", "h"), listOf(nodes[1].path, nodes[1].headerHost))
    }

    @Test
    fun inventorySelectsByBurnThenWeightThenOrder() {
        fun node(id: String, weight: Int = 100, enabled: Boolean = true, kind: TransportKind = TransportKind.VLESS_TLS) =
            NodeProfile(id = id, kind = kind, host = "$id.example.com", weight = weight, enabled = enabled)
        // The disabled node and the HYSTERIA2 node are passed over despite weight 999, so a beats
        // b, which has the same weight, by list order.
        val inventory = NodeInventory(
            listOf(node("off", weight = 999, enabled = false), node("wg", 999, kind = TransportKind.HYSTERIA2), node("a"), node("b")),
        )
        assertEquals("a", inventory.select()?.id)
        inventory.recordFailure("a")
        inventory.recordSuccess("a")
        // One failure and one success give burn 50, that is one failure in two attempts as a
        // percent, and that is too high for health to be ok.
        assertEquals(50, inventory.burnScore("a"))
        assertFalse(inventory.health("a").ok)
        assertEquals("b", inventory.select()?.id)
        // replace() keeps the counters of an id that comes back.
        inventory.replace(listOf(node("a", weight = 500), node("c", weight = 10)))
        // Node a now has weight 500 but still loses to c at weight 10, because its failure
        // survived replace() and burn ranks before weight.
        assertEquals("c", inventory.select()?.id)
        inventory.recordSuccess("a")
        inventory.recordSuccess("a")
        // One failure in four attempts gives burn 25 and failRate 0.25, low enough for health to
        // be ok again.
        assertEquals(25, inventory.burnScore("a"))
        assertTrue(inventory.health("a").ok)
        assertEquals(0.25f, inventory.health("a").failRate)
        // An empty inventory selects null instead of throwing.
        assertNull(NodeInventory().select())
    }

    @Test
    fun xrayTransportChecksTheLinkAndKind() {
        val profile = NodeProfileParser.parse(reality)
        val transport = TransportRegistry.resolve(profile) as XrayTransport
        // Starting the tunnel before connect must fail.
        assertTrue(runCatching { transport.startTunnel() }.isFailure)
        transport.connect(profile)
        assertTrue(transport.health().ok)
        // The transport's config must equal a direct fromShareLink build with the profile's remark
        // as the name.
        assertEquals(XrayConfigBuilder.fromShareLink(reality, "My Node"), transport.buildConfig(profile))
        transport.stop()
        assertFalse(transport.health().ok)
        // A transport made for TROJAN_TLS refuses a VLESS_REALITY profile.
        assertTrue(runCatching { XrayTransport(TransportKind.TROJAN_TLS).connect(profile) }.isFailure)
        // The flag goes in before the fragment so that it lands in the query, and connect must
        // then refuse the link.
        val insecure = profile.copy(shareLink = reality.replace("#", "&allowInsecure=1#"))
        assertTrue(runCatching { transport.connect(insecure) }.isFailure)
        assertFalse(TransportRegistry.supports(TransportKind.AMNEZIA_WG))
    }

    @Test
    fun provisionedLinksBuildTheirConfigThroughTheTransport() {
        // NO_WRAP keeps the Base64 payload on one line, as a share link needs.
        val vmess = "vmess://" + Base64.encodeToString(
            """{"add":"v.example.com","port":"443","id":"id-3","net":"tcp","tls":"tls"}""".toByteArray(), Base64.NO_WRAP,
        )
        // The stub is given links.first(), so each removeFirst changes what the next forced
        // refresh receives.
        val links = ArrayDeque(listOf(LINK, vmess, "vless://id@h.example.com:443?security=none&type=ws"))
        ownApi { provisioned(links.first()) }
        val repository = VpnRepository(app)
        val ws = runBlocking { repository.ensureProfile(forceRefresh = true) }
        // The stored config must match a direct fromShareLink build, and serverHost is expected to
        // be nl.example.net.
        assertEquals(XrayConfigBuilder.fromShareLink(LINK, "NL"), ws.xrayConfig)
        assertEquals("nl.example.net", ws.serverHost)
        links.removeFirst()
        val vm = runBlocking { repository.ensureProfile(forceRefresh = true) }
        assertEquals(XrayConfigBuilder.fromShareLink(vmess, "NL"), vm.xrayConfig)
        links.removeFirst()
        // The third link has security=none, so the refresh must fail.
        assertTrue(runCatching { runBlocking { repository.ensureProfile(forceRefresh = true) } }.isFailure)
    }
}
