/*
 * Hosts the whole app UI in one activity: Compose content picks one screen from the view model's
 * uiState and forwards every user action back to the view model. VPN state and transfer speed
 * arrive as broadcasts with two actions, and the receiver turns them into view-model updates.
 * Connecting always goes through prepareAndConnect, which checks for VPN permission with the
 * system before the grant is reported. An intent extra can request an automatic connect, checked
 * both at creation and when a new intent arrives.
 */
package fenverex.com

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import fenverex.com.locale.LocaleHelper
import fenverex.com.ui.ActivateLicenseScreen
import fenverex.com.ui.DataDisclosureScreen
import fenverex.com.ui.PrivacyPolicyScreen
import fenverex.com.ui.SettingsScreen
import fenverex.com.ui.VpnDisclosureScreen
import fenverex.com.ui.VpnScreen
import fenverex.com.ui.VpnUiState
import fenverex.com.ui.VpnViewModel
import fenverex.com.ui.theme.FENVEREXTheme
import fenverex.com.ui.theme.BackgroundDark

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the instance to this activity's ViewModelStore, so it survives
     * configuration-change recreation while the Compose UI is rebuilt.
     */
    private val viewModel: VpnViewModel by viewModels()

    /**
     * The wrap has to happen here, before onCreate, because the base context is attached only
     * once; later getString calls read resources through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * Registered as a property so registration happens during construction, before the activity is
     * started. RESULT_OK means the user accepted the system VPN dialog; a refusal is reported as
     * disconnected and unblocked, with the permission error text.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            viewModel.onVpnPermissionGranted()
        } else {
            viewModel.onServiceStateChanged(
                connected = false,
                blocked = false,
                error = getString(R.string.error_vpn_permission),
            )
        }
    }

    /**
     * The result callback is empty: nothing here waits on the user's answer.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * Extras missing from a broadcast fall back to false, 0 or null, so a bare STATE broadcast
     * reports disconnected, unblocked and no error.
     */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A broadcast with no action is dropped here, and an action matching neither branch
            // falls through the when and does nothing.
            when (intent.action ?: return) {
                "fenverex.action.STATE" -> {
                    viewModel.onServiceStateChanged(
                        connected = intent.getBooleanExtra("connected", false),
                        blocked = intent.getBooleanExtra("blocked", false),
                        error = intent.getStringExtra("error"),
                    )
                }
                "fenverex.action.STATS" -> {
                    // Each rate is read as a long, so a broadcast missing down_bps, for example,
                    // reports a download rate of 0.
                    viewModel.onSpeedChanged(
                        downloadBps = intent.getLongExtra("down_bps", 0),
                        uploadBps = intent.getLongExtra("up_bps", 0),
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The filter covers only the two actions that onReceive handles.
        val filter = IntentFilter().apply {
            addAction("fenverex.action.STATE")
            addAction("fenverex.action.STATS")
        }
        // From API 33 the flag can be passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Earlier releases have no flag parameter, so the receiver is registered without one.
            @Suppress("DEPRECATION")
            registerReceiver(vpnStateReceiver, filter)
        }

        setContent {
            // Collection pauses while the activity is below STARTED; broadcasts still reach the
            // view model in the background, and the UI catches up on return.
            val state by viewModel.state.collectAsStateWithLifecycle()
            FENVEREXTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = BackgroundDark,
                ) { innerPadding ->
                    when (state.uiState) {
                        // In both consent screens and in Settings, a language change is stored in
                        // the view model and also applied to this activity through LocaleHelper.
                        VpnUiState.NeedsVpnConsent -> VpnDisclosureScreen(
                            declined = state.consentDeclined,
                            language = state.language,
                            onLanguageChange = { language ->
                                viewModel.setLanguage(language)
                                LocaleHelper.apply(this, language)
                            },
                            onAccept = viewModel::acceptVpnConsent,
                            onDecline = viewModel::declineVpnConsent,
                            modifier = Modifier.padding(innerPadding),
                        )
                        VpnUiState.NeedsDataConsent -> DataDisclosureScreen(
                            declined = state.consentDeclined,
                            language = state.language,
                            onLanguageChange = { language ->
                                viewModel.setLanguage(language)
                                LocaleHelper.apply(this, language)
                            },
                            onAccept = {
                                viewModel.acceptDataConsent()
                                maybeRequestNotifications()
                            },
                            onDecline = viewModel::declineDataConsent,
                            onOpenPrivacy = viewModel::openPrivacyPolicy,
                            modifier = Modifier.padding(innerPadding),
                        )
                        VpnUiState.PrivacyPolicy -> PrivacyPolicyScreen(
                            onBack = viewModel::closePrivacyPolicy,
                            modifier = Modifier.padding(innerPadding),
                        )
                        VpnUiState.Settings -> SettingsScreen(
                            killSwitchEnabled = state.killSwitchEnabled,
                            splitTunnelEnabled = state.splitTunnelEnabled,
                            language = state.language,
                            onKillSwitchChange = viewModel::setKillSwitch,
                            onSplitTunnelChange = viewModel::setSplitTunnel,
                            onLanguageSelected = { language ->
                                viewModel.setLanguage(language)
                                LocaleHelper.apply(this, language)
                            },
                            onOpenPrivacy = viewModel::openPrivacyPolicy,
                            onBack = viewModel::closeSettings,
                            modifier = Modifier.padding(innerPadding),
                        )
                        VpnUiState.ActivateLicense -> ActivateLicenseScreen(
                            key = state.licenseKey,
                            busy = state.licenseBusy,
                            clearing = state.licenseClearing,
                            message = state.licenseMessage,
                            success = state.licenseSuccess,
                            traffic = state.traffic,
                            onKeyChange = viewModel::setLicenseKey,
                            onActivate = viewModel::activateLicense,
                            onClearLicense = viewModel::clearLicense,
                            onBack = viewModel::closeActivateLicense,
                            modifier = Modifier.padding(innerPadding),
                        )
                        else -> VpnScreen(
                            uiState = state,
                            onPrimaryAction = {
                                when (state.uiState) {
                                    // Connected and Blocked both disconnect, while Ready and Error
                                    // go through the permission check; any other state ignores the
                                    // tap.
                                    VpnUiState.Connected, VpnUiState.Blocked -> viewModel.disconnect()
                                    VpnUiState.Ready, VpnUiState.Error -> prepareAndConnect()
                                    else -> Unit
                                }
                            },
                            onRetry = viewModel::bootstrap,
                            onOpenPrivacy = viewModel::openPrivacyPolicy,
                            onOpenSettings = viewModel::openSettings,
                            onOpenEula = {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-site.example")))
                            },
                            onActivateLicense = viewModel::openActivateLicense,
                            modifier = Modifier.padding(innerPadding),
                        )
                    }
                }
            }
        }

        // Handles the launching intent; intents delivered later to this same instance go through
        // onNewIntent.
        maybeAutoConnect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent)
        maybeAutoConnect(intent)
    }

    private fun prepareAndConnect() {
        // The view model hears about the request before the permission check runs.
        viewModel.onConnectRequested()
        // prepare returns null when the app already holds VPN permission. In that case the grant
        // is reported at once with no dialog; otherwise the result arrives through
        // vpnPermissionLauncher.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            viewModel.onVpnPermissionGranted()
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    private fun maybeRequestNotifications() {
        // Below API 33, notifications need no runtime permission, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, and runCatching swallows
        // that so super.onDestroy still runs.
        runCatching { unregisterReceiver(vpnStateReceiver) }
        super.onDestroy()
    }

    private fun maybeAutoConnect(intent: Intent) {
        // The extra defaults to false, so ordinary launches return here without waiting on state.
        if (!intent.getBooleanExtra(EXTRA_AUTO_CONNECT, false)) {
            return
        }
        // lifecycleScope cancels the wait if the activity is destroyed first; first suspends until
        // a Ready or Error state is emitted and then stops collecting.
        lifecycleScope.launch {
            // Wait until the state settles on Ready or Error, then connect only if Ready.
            val state = viewModel.state.first { it.uiState == VpnUiState.Ready || it.uiState == VpnUiState.Error }
            // The request is used up, so an activity recreated from this intent does not connect again.
            intent.removeExtra(EXTRA_AUTO_CONNECT)
            if (state.uiState == VpnUiState.Ready) {
                prepareAndConnect()
            }
        }
    }

    companion object {
        /**
         * maybeAutoConnect reads this key as a boolean, and only true starts an automatic connect.
         */
        const val EXTRA_AUTO_CONNECT = "auto_connect"
    }
}
