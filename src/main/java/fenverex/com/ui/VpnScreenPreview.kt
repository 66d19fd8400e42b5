package fenverex.com.ui

import androidx.compose.runtime.Composable
import fenverex.com.data.TrafficStatus

// Sample content showing the VPN screen in the ready state with free-tier traffic data.
object VpnScreenPreview {

    /**
     * Limit is 3 GiB, 3,221,225,472 bytes. Remaining is 3,221,225,472 − 1,200,000,000 =
     * 2,021,225,472. The click handlers do nothing.
     */
    internal val readyFreePlan: @Composable () -> Unit = {
        val status = TrafficStatus(
            plan = "free",
            usedBytes = 1_200_000_000L,
            limitBytes = TrafficStatus.FREE_LIMIT_BYTES,
            remainingBytes = TrafficStatus.FREE_LIMIT_BYTES - 1_200_000_000L
        )
        VpnScreen(
            uiState = VpnScreenState(uiState = VpnUiState.Ready, traffic = status),
            onPrimaryAction = {},
            onRetry = {},
            onOpenPrivacy = {},
            onOpenSettings = {},
            onOpenEula = {},
            onActivateLicense = {}
        )
    }
}
