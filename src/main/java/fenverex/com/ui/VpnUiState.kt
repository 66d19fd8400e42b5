/*
 * Lists the screens and connection phases the VPN UI can be in.
 */
package fenverex.com.ui

enum class VpnUiState {
    NeedsVpnConsent, NeedsDataConsent,
    PrivacyPolicy, Settings, ActivateLicense,
    Loading, Ready, Connecting, Connected, Blocked, Error
}
