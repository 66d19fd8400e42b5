package fenverex.com.ui

import androidx.compose.runtime.Composable
import fenverex.com.data.TrafficStatus

// Sample content showing the VPN screen in the ready state with free-tier traffic data.
object `ComposableSingletons$VpnScreenKt` {

    /**
     * Limit is 3 GiB, 3,221,225,472 bytes. Remaining is 3,221,225,472 − 1,200,000,000 =
     * 2,021,225,472. The click handlers do nothing.
     */
    internal val `lambda$1320339605`: @Composable () -> Unit = {
        val status = TrafficStatus(
            plan = "free",
            usedBytes = 1_200_000_000L,
            limitBytes = 3L * 1024L * 1024L * 1024L,
            remainingBytes = (3L * 1024L * 1024L * 1024L) - 1_200_000_000L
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
