/*
 * Holds the whole VPN screen as one immutable value: its phase, the provisioned profile, speed and
 * latency figures, toggles, traffic status and license-activation progress.
 */
package fenverex.com.ui

import fenverex.com.data.ProvisionedProfile
import fenverex.com.data.TrafficStatus

/**
 * Every property has a default, so VpnScreenState() is the starting Loading state with no profile,
 * zeroed counters and an empty license key.
 */
data class VpnScreenState(
    val uiState: VpnUiState = VpnUiState.Loading,
    val profile: ProvisionedProfile? = null,
    val errorMessage: String? = null,
    val latencyMs: Int = 0,
    val attempts: Int = 0,
    val downloadBps: Long = 0L,
    val uploadBps: Long = 0L,

    val consentDeclined: Boolean = false,
    val killSwitchEnabled: Boolean = false,
    val splitTunnelEnabled: Boolean = true,
    val language: String = "ru",

    val traffic: TrafficStatus = TrafficStatus(),

    // Активация по ключу
    val licenseKey: String = "",
    val licenseBusy: Boolean = false,
    val licenseClearing: Boolean = false,
    val licenseMessage: String? = null,
    val licenseSuccess: Boolean = false,
)
