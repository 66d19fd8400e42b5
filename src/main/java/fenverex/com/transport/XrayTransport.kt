/*
 * Holds the profile accepted by connect and a health snapshot, both volatile so a thread polling
 * health sees the latest write. connect checks the kind and any share link, stop clears both, and
 * startTunnel only requires that connect came first. buildConfig ignores that state and hands the
 * profile's share link to XrayConfigBuilder.
 */
package fenverex.com.transport

import fenverex.com.vpn.XrayConfigBuilder

/** Xray-backed transport; config is built from the profile's share link. */
class XrayTransport(override val kind: TransportKind) : Transport {
    @Volatile
    private var connected: NodeProfile? = null

    @Volatile
    private var snapshot: HealthSnapshot = HealthSnapshot(ok = false)

    override fun connect(profile: NodeProfile) {
        require(profile.kind == kind) { "kind mismatch" }
        if (profile.shareLink.isNotBlank()) {
            XrayConfigBuilder.requireEncryptedTransport(profile.shareLink)
        }
        connected = profile
        snapshot = HealthSnapshot(ok = true)
    }

    override fun startTunnel() {
        check(connected != null) { "connect() first" }
    }

    override fun stop() {
        connected = null
        snapshot = HealthSnapshot(ok = false)
    }

    override fun health(): HealthSnapshot = snapshot

    override fun buildConfig(profile: NodeProfile): String {
        // An inventory entry with no shareLink field gets an empty link and cannot be built here.
        check(profile.shareLink.isNotBlank()) { "shareLink required for Xray" }
        return XrayConfigBuilder.fromShareLink(
            link = profile.shareLink,
            remark = profile.remark,
        )
    }
}
