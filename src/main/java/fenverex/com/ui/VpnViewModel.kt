/*
 * Drives the VPN screen as a single StateFlow of VpnScreenState, which is gated by two stored
 * consents and then filled from VpnRepository with a profile and traffic figures. UI events
 * (consent answers, moves between overlay screens, switches, license key entry) and service
 * callbacks (onServiceStateChanged, onSpeedChanged) all end in _state.update, while AppSettings
 * keeps the switches, the license key and the cached traffic so that a first state exists before
 * any network call. Each overlay screen remembers the screen it covers, and service callbacks that
 * arrive while an overlay is shown rewrite those remembered screens instead of the visible one. A
 * background loop refreshes traffic every 3 s while connected and every 10 s otherwise. Connecting
 * needs both consents first; then onVpnPermissionGranted fetches the profile and starts
 * FenveRexService.
 */
package fenverex.com.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import fenverex.com.R
import fenverex.com.data.LicenseKeyFormat
import fenverex.com.data.TrafficStatus
import fenverex.com.data.VpnRepository
import fenverex.com.data.local.AppSettings
import fenverex.com.data.local.UserConfigStore
import fenverex.com.vpn.FenveRexService

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = VpnRepository(application)
    private val legalStore = UserConfigStore(application)
    private val settings = AppSettings(application)

    /**
     * The first state is built synchronously from AppSettings, so cached switches, traffic and key
     * show at once. With no cached traffic, the free allowance is shown in full: limit and
     * remaining are both FREE_LIMIT_BYTES. licenseSuccess needs both the stored active flag and a
     * non-blank stored key.
     */
    private val _state = MutableStateFlow(
        VpnScreenState(
            killSwitchEnabled = settings.killSwitch,
            splitTunnelEnabled = settings.splitTunnel,
            language = settings.language,
            traffic = settings.cachedTraffic()
                ?: TrafficStatus(limitBytes = FREE_LIMIT_BYTES, remainingBytes = FREE_LIMIT_BYTES),
            licenseKey = LicenseKeyFormat.display(settings.licenseKey),
            licenseSuccess = settings.licenseActive && settings.licenseKey.isNotBlank(),
        ),
    )
    val state: StateFlow<VpnScreenState> = _state.asStateFlow()

    /**
     * Where each close* method returns. The privacy target starts at NeedsVpnConsent, so a policy
     * opened from the first consent screen closes back to it. The other two targets start at
     * Ready.
     */
    private var screenBeforePrivacy: VpnUiState = VpnUiState.NeedsVpnConsent
    private var screenBeforeSettings: VpnUiState = VpnUiState.Ready
    private var screenBeforeActivate: VpnUiState = VpnUiState.Ready

    /**
     * While uiState is one of these, onServiceStateChanged leaves the visible screen alone and
     * only updates the remembered return screens.
     */
    private val overlayScreens = setOf(
        VpnUiState.NeedsVpnConsent,
        VpnUiState.NeedsDataConsent,
        VpnUiState.PrivacyPolicy,
        VpnUiState.Settings,
        VpnUiState.ActivateLicense,
    )

    init {
        // bootstrap runs only once both consents are already stored; otherwise the matching
        // consent screen is shown and the accept handlers carry the flow on from there.
        viewModelScope.launch {
            if (!legalStore.hasVpnConsent()) {
                _state.update { it.copy(uiState = VpnUiState.NeedsVpnConsent) }
                return@launch
            }
            if (!legalStore.hasDataConsent()) {
                _state.update { it.copy(uiState = VpnUiState.NeedsDataConsent) }
                return@launch
            }
            bootstrap()
        }
        // The polling coroutine lives as long as viewModelScope, so it ends when the ViewModel is
        // cleared.
        viewModelScope.launch {
            while (true) {
                val connected = _state.value.uiState == VpnUiState.Connected
                // The interval is chosen before sleeping, from the state at that moment. A connect
                // that happens during a 10 s idle wait takes effect only on the next pass.
                delay(if (connected) TRAFFIC_VPN_MS else TRAFFIC_IDLE_MS)
                val st = _state.value
                // License activation and clearing write traffic themselves, and refreshTraffic
                // would also return early here.
                if (st.licenseBusy || st.licenseClearing) continue
                // Skipped while the key screen is open, because a refresh can replace licenseKey
                // with the stored key while the user is editing it.
                if (st.uiState == VpnUiState.ActivateLicense) continue
                if (!legalStore.hasVpnConsent() || !legalStore.hasDataConsent()) continue
                refreshTraffic()
            }
        }
    }

    /**
     * The consents are checked again here because acceptDataConsent calls this too, not only init.
     */
    fun bootstrap() {
        viewModelScope.launch {
            if (!legalStore.hasVpnConsent()) {
                _state.update { it.copy(uiState = VpnUiState.NeedsVpnConsent) }
                return@launch
            }
            if (!legalStore.hasDataConsent()) {
                _state.update { it.copy(uiState = VpnUiState.NeedsDataConsent) }
                return@launch
            }
            // Loading also drops any error left from an earlier failed attempt.
            _state.update { it.copy(uiState = VpnUiState.Loading, errorMessage = null) }
            // Only a failing ensureProfile leads to Error. A failing traffic call is swallowed by
            // getOrNull, and the cached or full free allowance is used instead.
            runCatching { repository.ensureProfile() }
                .onSuccess { profile ->
                    val remote = runCatching { repository.trafficStatus() }.getOrNull()
                    val cached = settings.cachedTraffic()
                    val traffic = if (remote != null) {
                        // Remote figures are merged against the cache, or against a default
                        // TrafficStatus when nothing is cached.
                        TrafficStatus.stabilize(cached ?: TrafficStatus(), remote)
                    } else {
                        cached ?: TrafficStatus(limitBytes = FREE_LIMIT_BYTES, remainingBytes = FREE_LIMIT_BYTES)
                    }
                    // Caching here is what lets the next launch build its first state from these
                    // figures.
                    settings.cacheTraffic(traffic)
                    val storedKey = LicenseKeyFormat.display(settings.licenseKey)
                    // Premium traffic together with a stored key marks the license active again.
                    // Nothing in bootstrap ever sets the flag back to false.
                    if (traffic.isPremium && storedKey.isNotBlank()) {
                        settings.licenseActive = true
                    }
                    // When no key is stored, licenseKey keeps whatever the user had already typed.
                    _state.update {
                        it.copy(
                            uiState = VpnUiState.Ready,
                            profile = profile,
                            errorMessage = null,
                            traffic = traffic,
                            licenseKey = if (storedKey.isNotBlank()) storedKey else it.licenseKey,
                            licenseSuccess = settings.licenseActive && storedKey.isNotBlank(),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // A failure without a message falls back to the generic init error string.
                        it.copy(
                            uiState = VpnUiState.Error,
                            errorMessage = error.message
                                ?: getApplication<Application>().getString(R.string.error_init),
                        )
                    }
                }
        }
    }

    /**
     * The consent is saved before the screen moves to the data consent step. A relaunch therefore
     * skips the VPN step.
     */
    fun acceptVpnConsent() {
        viewModelScope.launch {
            legalStore.setVpnConsent(true)
            _state.update { it.copy(uiState = VpnUiState.NeedsDataConsent, consentDeclined = false) }
        }
    }

    /**
     * Declining is not saved. The user stays on the same consent screen and only the
     * consentDeclined flag changes.
     */
    fun declineVpnConsent() {
        _state.update { it.copy(uiState = VpnUiState.NeedsVpnConsent, consentDeclined = true) }
    }

    /**
     * bootstrap launches its own coroutine, so this one ends as soon as it has saved the consent
     * and started bootstrap.
     */
    fun acceptDataConsent() {
        viewModelScope.launch {
            legalStore.setDataConsent(true)
            _state.update { it.copy(consentDeclined = false) }
            bootstrap()
        }
    }

    fun declineDataConsent() {
        _state.update { it.copy(uiState = VpnUiState.NeedsDataConsent, consentDeclined = true) }
    }

    /**
     * Opening the policy again while it is already shown keeps the old return target; otherwise
     * closing it would lead back to the policy itself.
     */
    fun openPrivacyPolicy() {
        val current = _state.value.uiState
        if (current != VpnUiState.PrivacyPolicy) {
            screenBeforePrivacy = current
        }
        _state.update { it.copy(uiState = VpnUiState.PrivacyPolicy) }
    }

    fun closePrivacyPolicy() {
        _state.update { it.copy(uiState = screenBeforePrivacy) }
    }

    /**
     * PrivacyPolicy is not saved as the screen to return to. For example, Connected → Settings →
     * PrivacyPolicy → Settings still closes back to Connected.
     */
    fun openSettings() {
        val current = _state.value.uiState
        if (current != VpnUiState.Settings && current != VpnUiState.PrivacyPolicy) {
            screenBeforeSettings = current
        }
        _state.update { it.copy(uiState = VpnUiState.Settings) }
    }

    fun closeSettings() {
        _state.update { it.copy(uiState = screenBeforeSettings) }
    }

    /**
     * Same return-target rule as openSettings. The key and message are then reloaded from settings
     * every time the screen opens.
     */
    fun openActivateLicense() {
        val current = _state.value.uiState
        if (current != VpnUiState.ActivateLicense && current != VpnUiState.PrivacyPolicy) {
            screenBeforeActivate = current
        }
        val storedKey = LicenseKeyFormat.display(settings.licenseKey)
        val active = settings.licenseActive && storedKey.isNotBlank()
        _state.update {
            it.copy(
                uiState = VpnUiState.ActivateLicense,
                licenseKey = if (storedKey.isNotBlank()) storedKey else it.licenseKey,
                licenseMessage = if (active && it.traffic.isPremium) {
                    it.licenseMessage
                        ?: getApplication<Application>().getString(R.string.settings_license_ok)
                } else {
                    null
                },
                licenseSuccess = active,
            )
        }
    }

    fun closeActivateLicense() {
        _state.update { it.copy(uiState = screenBeforeActivate) }
    }

    /**
     * Turning the switch off while the connection is Blocked also disconnects. connectionState
     * looks through the Settings screen so that this check still works while the switch is being
     * changed there.
     */
    fun setKillSwitch(enabled: Boolean) {
        settings.killSwitch = enabled
        _state.update { it.copy(killSwitchEnabled = enabled) }
        if (!enabled && connectionState() == VpnUiState.Blocked) {
            disconnect()
        }
    }

    /**
     * Changing the switch while connected calls FenveRexService.start again with the current
     * profile's config and shows Connecting. If there is no profile, only the setting is saved.
     */
    fun setSplitTunnel(enabled: Boolean) {
        settings.splitTunnel = enabled
        _state.update { it.copy(splitTunnelEnabled = enabled) }
        if (connectionState() == VpnUiState.Connected) {
            val config = _state.value.profile?.xrayConfig ?: return
            _state.update { it.copy(uiState = VpnUiState.Connecting) }
            FenveRexService.start(getApplication(), config)
        }
    }

    /** The switches are on the Settings screen, which covers the connection's own screen. */
    private fun connectionState(): VpnUiState =
        _state.value.uiState.let { if (it == VpnUiState.Settings) screenBeforeSettings else it }

    /**
     * Saves the choice and exposes it in state; nothing else here reacts to it.
     */
    fun setLanguage(lang: String) {
        settings.language = lang
        _state.update { it.copy(language = lang) }
    }

    /**
     * Once a license is stored as active, edits are ignored. A changed formatted value clears the
     * old message and success flag, while an identical one returns the same state object.
     */
    fun setLicenseKey(value: String) {
        if (settings.licenseActive && settings.licenseKey.isNotBlank()) {
            return
        }
        val formatted = LicenseKeyFormat.display(value)
        _state.update {
            if (it.licenseKey != formatted) {
                it.copy(
                    licenseKey = formatted,
                    licenseMessage = null,
                    licenseSuccess = false,
                )
            } else {
                it
            }
        }
    }

    /**
     * Calls made while a request is running, or once a license is already active, are ignored.
     */
    fun activateLicense() {
        if (_state.value.licenseBusy) return
        if (settings.licenseActive && settings.licenseKey.isNotBlank()) return
        // The key is checked in normalized form. A wrong length shows an error only when the field
        // is not blank, so an empty field fails without a message.
        val raw = LicenseKeyFormat.normalize(_state.value.licenseKey)
        if (raw.length != LicenseKeyFormat.LENGTH) {
            if (_state.value.licenseKey.isNotBlank()) {
                _state.update {
                    it.copy(
                        licenseMessage = getApplication<Application>()
                            .getString(R.string.error_key_invalid),
                        licenseSuccess = false,
                    )
                }
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    licenseBusy = true,
                    licenseMessage = null,
                    licenseSuccess = false,
                )
            }
            // On success, the plan is forced to "premium" with no payment due before the figures
            // are merged. The normalized key is stored, and the display form goes to the UI.
            runCatching { repository.activateLicense(raw) }
                .onSuccess { status ->
                    val traffic = TrafficStatus.stabilize(
                        _state.value.traffic,
                        status.copy(plan = "premium", needsPayment = false),
                    )
                    settings.cacheTraffic(traffic)
                    settings.licenseKey = raw
                    settings.licenseActive = true
                    _state.update {
                        it.copy(
                            traffic = traffic,
                            licenseKey = LicenseKeyFormat.display(raw),
                            licenseBusy = false,
                            licenseMessage = getApplication<Application>()
                                .getString(R.string.settings_license_ok),
                            licenseSuccess = true,
                        )
                    }
                }
                .onFailure { error ->
                    val active = settings.licenseActive && settings.licenseKey.isNotBlank()
                    // After a failure, success is still reported only if a license was already
                    // stored as active before this call.
                    _state.update {
                        it.copy(
                            licenseBusy = false,
                            licenseMessage = error.message
                                ?: getApplication<Application>()
                                    .getString(R.string.error_key_invalid),
                            licenseSuccess = active,
                        )
                    }
                }
        }
    }

    /**
     * A license is taken to exist if traffic is premium, if a key is typed, or if a key is stored;
     * if none of these holds, nothing happens.
     */
    fun clearLicense() {
        if (_state.value.licenseBusy || _state.value.licenseClearing) return
        val hasLicense = _state.value.traffic.isPremium ||
            _state.value.licenseKey.isNotBlank() ||
            settings.licenseKey.isNotBlank()
        if (!hasLicense) return
        viewModelScope.launch {
            // licenseClearing is set together with licenseBusy, so both refreshTraffic and the
            // polling loop stand aside until the server answers.
            _state.update {
                it.copy(
                    licenseBusy = true,
                    licenseClearing = true,
                    licenseMessage = null,
                )
            }
            runCatching { repository.deactivateLicense() }
                .onSuccess { status ->
                    val remaining = when {
                        // The `remaining` value holds the bytes left on the free plan, capped at
                        // FREE_LIMIT_BYTES. For example, remainingBytes of 5 GiB gives 3 GiB. With
                        // no remaining figure (negative), a limit of 10 GiB and 8 GiB used gives 2
                        // GiB. With no limit either and 1 GiB used, it gives 3 GiB minus 1 GiB,
                        // which is 2 GiB.
                        status.remainingBytes >= 0L -> {
                            status.remainingBytes.coerceAtMost(FREE_LIMIT_BYTES)
                        }
                        status.limitBytes > 0L -> {
                            (status.limitBytes - status.usedBytes).coerceAtLeast(0L)
                        }
                        else -> {
                            (FREE_LIMIT_BYTES - status.usedBytes).coerceAtLeast(0L)
                        }
                    }.coerceAtMost(FREE_LIMIT_BYTES)
                    // Free-plan figures are built here rather than taken from the server. For
                    // example, 2 GiB remaining gives used 1 GiB, limit 3 GiB, remaining 2 GiB,
                    // with no expiry.
                    val traffic = TrafficStatus(
                        plan = "free",
                        needsPayment = false,
                        usedBytes = (FREE_LIMIT_BYTES - remaining).coerceAtLeast(0L),
                        limitBytes = FREE_LIMIT_BYTES,
                        remainingBytes = remaining,
                        expiryTime = 0L,
                        enabled = true,
                    )
                    // The stored key and active flag are cleared only on success. After a failure
                    // they stay as they were, and licenseSuccess reflects them.
                    settings.cacheTraffic(traffic)
                    settings.licenseKey = ""
                    settings.licenseActive = false
                    _state.update {
                        it.copy(
                            traffic = traffic,
                            licenseKey = "",
                            licenseBusy = false,
                            licenseClearing = false,
                            licenseMessage = getApplication<Application>()
                                .getString(R.string.settings_license_cleared),
                            licenseSuccess = false,
                        )
                    }
                }
                .onFailure { error ->
                    val active = settings.licenseActive && settings.licenseKey.isNotBlank()
                    _state.update {
                        it.copy(
                            licenseBusy = false,
                            licenseClearing = false,
                            licenseMessage = error.message
                                ?: getApplication<Application>()
                                    .getString(R.string.error_generic),
                            licenseSuccess = active,
                        )
                    }
                }
        }
    }

    /**
     * Failures are dropped silently; the state keeps its last traffic until the next poll.
     */
    fun refreshTraffic() {
        if (_state.value.licenseBusy || _state.value.licenseClearing) return
        viewModelScope.launch {
            runCatching { repository.trafficStatus() }.onSuccess { status ->
                if (_state.value.licenseBusy) return@onSuccess
                val stable = TrafficStatus.stabilize(_state.value.traffic, status)
                settings.cacheTraffic(stable)
                val storedKey = LicenseKeyFormat.display(settings.licenseKey)
                if (stable.isPremium && storedKey.isNotBlank()) {
                    settings.licenseActive = true
                }
                // The displayed key is replaced by the stored one only when the license counts as
                // active. Otherwise the text in the field is left alone.
                _state.update { ui ->
                    val active = settings.licenseActive && storedKey.isNotBlank()
                    ui.copy(
                        traffic = stable,
                        licenseKey = if (active) storedKey else ui.licenseKey,
                        licenseSuccess = active,
                    )
                }
            }
        }
    }

    /**
     * The consents are checked again before connecting. Once the profile arrives, the screen moves
     * to Connecting and the service is started. Connected is set later, by onServiceStateChanged.
     */
    fun onVpnPermissionGranted() {
        viewModelScope.launch {
            if (!legalStore.hasVpnConsent()) {
                _state.update { it.copy(uiState = VpnUiState.NeedsVpnConsent) }
                return@launch
            }
            if (!legalStore.hasDataConsent()) {
                _state.update { it.copy(uiState = VpnUiState.NeedsDataConsent) }
                return@launch
            }
            runCatching { repository.ensureProfile() }
                .onSuccess { profile ->
                    _state.update {
                        it.copy(
                            uiState = VpnUiState.Connecting,
                            profile = profile,
                            errorMessage = null,
                        )
                    }
                    FenveRexService.start(getApplication(), profile.xrayConfig)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            uiState = VpnUiState.Error,
                            errorMessage = error.message
                                ?: getApplication<Application>().getString(R.string.error_no_config),
                        )
                    }
                }
        }
    }

    /**
     * A toggle: from Connected or Blocked it disconnects, and from any other state it only shows
     * Connecting. In this class, FenveRexService.start is called only from onVpnPermissionGranted
     * and setSplitTunnel.
     */
    fun onConnectRequested() {
        when (_state.value.uiState) {
            VpnUiState.Connected,
            VpnUiState.Blocked,
            -> disconnect()
            else -> _state.update { it.copy(uiState = VpnUiState.Connecting) }
        }
    }

    /**
     * The state is reset to Ready at once, without waiting for the service to confirm. Speeds and
     * attempts are zeroed.
     */
    fun disconnect() {
        FenveRexService.stop(getApplication())
        _state.update {
            it.copy(
                uiState = VpnUiState.Ready,
                errorMessage = null,
                attempts = 0,
                downloadBps = 0L,
                uploadBps = 0L,
            )
        }
    }

    fun onSpeedChanged(downloadBps: Long, uploadBps: Long) {
        _state.update {
            it.copy(downloadBps = downloadBps, uploadBps = uploadBps)
        }
    }

    /**
     * Connected takes priority over blocked, and blocked over error. For example, connected=true
     * with blocked=true gives Connected, and all false with a null error gives Ready.
     */
    fun onServiceStateChanged(connected: Boolean, blocked: Boolean, error: String?) {
        val serviceUi = when {
            connected -> VpnUiState.Connected
            blocked -> VpnUiState.Blocked
            error != null -> VpnUiState.Error
            else -> VpnUiState.Ready
        }
        _state.update { current ->
            val isOverlay = current.uiState in overlayScreens
            // On an overlay, only the Settings and ActivateLicense return targets take the new
            // service state; the privacy return target is not updated. The message changes only
            // when blocked, and then it may become null.
            if (isOverlay) {
                if (current.uiState == VpnUiState.Settings) {
                    screenBeforeSettings = serviceUi
                }
                if (current.uiState == VpnUiState.ActivateLicense) {
                    screenBeforeActivate = serviceUi
                }
                return@update current.copy(
                    errorMessage = if (blocked) error else current.errorMessage,
                )
            }
            when (serviceUi) {
                // The speeds are kept on Connected, because onSpeedChanged supplies them. Every
                // other outcome zeroes them.
                VpnUiState.Connected -> current.copy(
                    uiState = VpnUiState.Connected,
                    errorMessage = null,
                    attempts = 0,
                )
                VpnUiState.Blocked -> current.copy(
                    uiState = VpnUiState.Blocked,
                    errorMessage = error,
                    attempts = 0,
                    downloadBps = 0L,
                    uploadBps = 0L,
                )
                VpnUiState.Error -> current.copy(
                    uiState = VpnUiState.Error,
                    errorMessage = error,
                    attempts = 0,
                    downloadBps = 0L,
                    uploadBps = 0L,
                )
                else -> current.copy(
                    uiState = VpnUiState.Ready,
                    attempts = 0,
                    downloadBps = 0L,
                    uploadBps = 0L,
                )
            }
        }
    }

    /**
     * The polling intervals: 3 s while connected, 10 s otherwise.
     */
    private companion object {
        // Free plan traffic allowance (3 GiB).
        const val FREE_LIMIT_BYTES = TrafficStatus.FREE_LIMIT_BYTES
        const val TRAFFIC_VPN_MS = 3_000L
        const val TRAFFIC_IDLE_MS = 10_000L
    }

}
