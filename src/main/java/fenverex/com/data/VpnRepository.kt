/*
 * Wraps the provisioning API, the local user store and the node inventory, and runs each public
 * call on the IO dispatcher. The status, license and provisioning calls send the value from
 * deviceId, and the status and deactivation calls also send the saved language. ensureProfile
 * first tries the profile rebuilt from storage. It falls back to a fresh provision when the stored
 * profile is rejected or forceRefresh is set. Both paths build the client config through
 * configFromShareLink and save the result back to the store.
 */
package fenverex.com.data

import android.content.Context
import android.net.Uri
import android.provider.Settings

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import fenverex.com.data.local.AppSettings
import fenverex.com.data.local.UserConfigStore
import fenverex.com.data.remote.KryptonProvisionApi
import fenverex.com.transport.NodeInventory
import fenverex.com.transport.NodeProfileParser
import fenverex.com.transport.TransportRegistry
import fenverex.com.vpn.XrayConfigBuilder

class VpnRepository(
    context: Context,
    private val api: KryptonProvisionApi = KryptonProvisionApi(context),
    private val store: UserConfigStore = UserConfigStore(context.applicationContext),
    private val inventory: NodeInventory = NodeInventory(),
) {
    private val appContext = context.applicationContext

    /**
     * When ANDROID_ID is null or blank, each call makes a new 12-character random value.
     */
    fun deviceId(): String {
        return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf(String::isNotBlank)
            ?: UUID.randomUUID().toString().take(12)
    }

    suspend fun trafficStatus(): TrafficStatus = withContext(Dispatchers.IO) {
        api.status(deviceId(), AppSettings(appContext).language)
    }

    /**
     * The key is normalized before sending, and the activation reply is treated locally as premium
     * with no payment due.
     */
    suspend fun activateLicense(key: String): TrafficStatus = withContext(Dispatchers.IO) {
        val normalized = LicenseKeyFormat.normalize(key)
        val activated = api.activate(deviceId(), normalized)
        val premium = activated.copy(plan = "premium", needsPayment = false)
        var current = premium

        // Poll the status a few times until the server reports the activated plan.
        repeat(3) {
            // Polls three times, 350 ms apart, so at most about 1050 ms of waiting.
            delay(350)
            // A failed status call skips only that round.
            val status = runCatching { api.status(deviceId(), AppSettings(appContext).language) }.getOrNull()
                ?: return@repeat
            if (status.isPremium) {
                // Keeps the largest expiry seen. For example, a server expiry of 0 and an
                // activation expiry of 500 gives 500, which is positive and returns at once.
                current = status.copy(
                    needsPayment = false,
                    expiryTime = maxOf(status.expiryTime, maxOf(premium.expiryTime, current.expiryTime)),
                )
                if (current.expiryTime > 0) {
                    return@withContext current
                }
            } else if (maxOf(premium.expiryTime, current.expiryTime) > 0) {
                current = premium.copy(
                    usedBytes = status.usedBytes.takeIf { it > 0 } ?: premium.usedBytes,
                    expiryTime = maxOf(premium.expiryTime, current.expiryTime),
                )
            }
        }

        // Reached when no round returned early: the forced-premium reply or the last merged value.
        current
    }

    suspend fun deactivateLicense(): TrafficStatus = withContext(Dispatchers.IO) {
        api.deactivate(deviceId(), AppSettings(appContext).language)
    }

    suspend fun getStoredProfile(): ProvisionedProfile? = withContext(Dispatchers.IO) {
        val email = store.getEmail() ?: return@withContext null
        val shareLink = store.getShareLink() ?: return@withContext null
        // Links without encrypted transport yield null, which makes ensureProfile provision again.
        if (!XrayConfigBuilder.hasEncryptedTransport(shareLink)) return@withContext null

        val serverName = store.getInboundRemark().ifBlank { "KRYPTON VPN" }
        // A rebuilt config is preferred; the stored config is used only if the rebuild throws.
        val xrayConfig = runCatching { configFromShareLink(shareLink, serverName) }.getOrNull()
            ?: store.getXrayConfig()
            ?: return@withContext null
        // Saves the rebuilt config so later reads see it.
        store.saveProvisionedUser(email, shareLink, xrayConfig, store.getInboundRemark(), store.getProtocol())

        ProvisionedProfile(
            email = email,
            shareLink = shareLink,
            xrayConfig = xrayConfig,
            serverName = store.getInboundRemark(),
            serverHost = XrayConfigBuilder.endpointHost(shareLink).orEmpty(),
            protocol = store.getProtocol(),
        )
    }

    suspend fun ensureProfile(forceRefresh: Boolean = false): ProvisionedProfile =
        withContext(Dispatchers.IO) {
            if (!forceRefresh) {
                val stored = getStoredProfile()
                // The stored profile is reused only when its link needs no front refresh.
                if (stored != null
                    && XrayConfigBuilder.hasEncryptedTransport(stored.shareLink)
                    && !needsFrontRefresh(stored.shareLink)
                ) {
                    return@withContext stored
                }
            }

            val result = api.provision(deviceId())
            val serverName = result.serverName.ifBlank { "KRYPTON VPN" }
            val xrayConfig = configFromShareLink(result.shareLink, serverName)
            val endpointHost = XrayConfigBuilder.endpointHost(result.shareLink).orEmpty()
            // The protocol falls back to the link scheme and is uppercased, so "vless" becomes
            // "VLESS".
            val protocol = result.protocol.ifBlank { Uri.parse(result.shareLink).scheme.orEmpty() }.uppercase(Locale.ROOT)
            // A blank server name is saved as "KRYPTON", while the config itself was built with
            // "KRYPTON VPN".
            store.saveProvisionedUser(result.email, result.shareLink, xrayConfig, result.serverName.ifBlank { "KRYPTON" }, protocol)

            ProvisionedProfile(
                email = result.email,
                shareLink = result.shareLink,
                xrayConfig = xrayConfig,
                serverName = result.serverName.ifBlank { "KRYPTON" },
                serverHost = endpointHost,
                protocol = protocol,
            )
        }
    /**
     * Replaces the whole inventory with this one node and connects its transport before building
     * the config. A parse failure or an unsupported kind falls back to XrayConfigBuilder.
     */
    private fun configFromShareLink(shareLink: String, serverName: String): String {
        val profile = runCatching { NodeProfileParser.parse(shareLink, "provisioned") }.getOrNull()
        if (profile != null && TransportRegistry.supports(profile.kind)) {
            val node = profile.copy(remark = serverName, shareLink = shareLink)
            inventory.replace(listOf(node))
            val transport = TransportRegistry.resolve(node)
            transport.connect(node)
            return transport.buildConfig(node)
        }
        return XrayConfigBuilder.fromShareLink(shareLink, serverName)
    }


    /**
     * Returns true for a dotted-quad or sslip.io host, or when the link's type parameter is
     * missing or is anything other than "ws".
     */
    private fun needsFrontRefresh(shareLink: String): Boolean {
        val host = XrayConfigBuilder.endpointHost(shareLink).orEmpty()
        if (host.matches(IPV4_HOST) || host.contains("sslip.io", ignoreCase = true)) return true
        val type = Uri.parse(shareLink).getQueryParameter("type").orEmpty().lowercase(Locale.ROOT)
        return type != "ws"
    }

    companion object {
        private val IPV4_HOST = Regex("""^\d{1,3}(?:\.\d{1,3}){3}$""")
    }
}
