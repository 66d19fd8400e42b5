/*
 * Persists the provisioned VPN profile and the user's consent flags in a Preferences DataStore
 * named user_config. Every getter takes one snapshot of the data flow with first(), so each call
 * is a single suspending read rather than a live subscription. saveProvisionedUser writes all five
 * profile fields in one edit transaction, so readers see either the whole old profile or the whole
 * new one. The remark and protocol getters fall back to "KRYPTON" and "VLESS" when nothing has
 * been saved.
 */
package fenverex.com.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for this file; DataStore allows only one active
 * instance per file, so access should go through this extension.
 */
internal val Context.userConfigStore: DataStore<Preferences> by preferencesDataStore(name = "user_config")

class UserConfigStore(
    private val context: Context
) {
    companion object {
        private val KEY_EMAIL = stringPreferencesKey("email")
        private val KEY_SHARE_LINK = stringPreferencesKey("share_link")
        private val KEY_XRAY_CONFIG = stringPreferencesKey("xray_config")
        private val KEY_INBOUND_REMARK = stringPreferencesKey("inbound_remark")
        private val KEY_PROTOCOL = stringPreferencesKey("protocol")
        private val KEY_VPN_CONSENT = booleanPreferencesKey("vpn_consent")
        private val KEY_DATA_CONSENT = booleanPreferencesKey("data_consent")
    }


    // Returns null until saveProvisionedUser has run.
    suspend fun getEmail(): String? =
        context.userConfigStore.data
            .map { it[KEY_EMAIL] }
            .first()

    suspend fun getShareLink(): String? =
        context.userConfigStore.data
            .map { it[KEY_SHARE_LINK] }
            .first()

    suspend fun getXrayConfig(): String? =
        context.userConfigStore.data
            .map { it[KEY_XRAY_CONFIG] }
            .first()

    suspend fun saveProvisionedUser(
        email: String,
        shareLink: String,
        xrayConfig: String,
        inboundRemark: String,
        protocol: String
    ) {
        // The block runs as one atomic write; if it throws, none of the five keys change.
        context.userConfigStore.edit { prefs: MutablePreferences ->
            prefs[KEY_EMAIL] = email
            prefs[KEY_SHARE_LINK] = shareLink
            prefs[KEY_XRAY_CONFIG] = xrayConfig
            prefs[KEY_INBOUND_REMARK] = inboundRemark
            prefs[KEY_PROTOCOL] = protocol
        }
    }

    // The default keeps the name non-null before provisioning has happened.
    suspend fun getInboundRemark(): String =
        context.userConfigStore.data
            .map { it[KEY_INBOUND_REMARK] ?: "KRYPTON" }
            .first()

    suspend fun getProtocol(): String =
        context.userConfigStore.data
            .map { it[KEY_PROTOCOL] ?: "VLESS" }
            .first()

    // User consent flags; unset counts as not given
    suspend fun hasVpnConsent(): Boolean =
        context.userConfigStore.data.map { it[KEY_VPN_CONSENT] == true }.first()

    // Storing false is allowed; hasVpnConsent treats a stored false and an unset key the same way.
    suspend fun setVpnConsent(accepted: Boolean) {
        context.userConfigStore.edit { prefs -> prefs[KEY_VPN_CONSENT] = accepted }
    }

    suspend fun hasDataConsent(): Boolean =
        context.userConfigStore.data.map { it[KEY_DATA_CONSENT] == true }.first()

    suspend fun setDataConsent(accepted: Boolean) {
        context.userConfigStore.edit { prefs -> prefs[KEY_DATA_CONSENT] = accepted }
    }

}
