/*
 * Draws a settings screen for VPN options: split tunneling, kill switch, a shortcut to the system
 * VPN settings, a language choice and a privacy link. The screen keeps no option state of its own;
 * it takes current values as parameters and reports every change through callbacks. The caller
 * must therefore feed updated values back before a switch or chip visibly changes. LanguagePicker
 * turns two chips into the codes "ru" and "en" and emphasizes the chip whose code equals the
 * current value.
 */
package fenverex.com.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fenverex.com.R
import fenverex.com.ui.components.KryptonChipButton
import fenverex.com.ui.theme.BackgroundDark
import fenverex.com.ui.theme.BrandCyan
import fenverex.com.ui.theme.SurfaceCard
import fenverex.com.ui.theme.TextMuted
import fenverex.com.ui.theme.TextPrimary
import fenverex.com.ui.theme.TextSecondary

/**
 * Both switches are controlled: a toggle only invokes its callback, so if the caller does not
 * update killSwitchEnabled or splitTunnelEnabled, the switch shows the old value again on the next
 * recomposition.
 */
@Composable
fun SettingsScreen(
    killSwitchEnabled: Boolean,
    splitTunnelEnabled: Boolean,
    language: String,
    onKillSwitchChange: (Boolean) -> Unit,
    onSplitTunnelChange: (Boolean) -> Unit,
    onLanguageSelected: (String) -> Unit,
    onOpenPrivacy: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context comes from the composition so the VPN settings intent can be started from it; it
    // is also the key for the remembered click lambda below.
    val context = LocalContext.current
    // Padding is applied before verticalScroll, so the 20 dp and 16 dp insets stay fixed around
    // the scrolling content instead of scrolling with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Because clickable comes before padding, the 12 dp bottom gap is part of the back label's
        // touch area.
        Text(
            text = stringResource(R.string.settings_back),
            color = BrandCyan,
            modifier = Modifier
                .clickable(onClick = onBack)
                .padding(bottom = 12.dp),
        )
        Text(
            text = stringResource(R.string.settings_title),
            color = TextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(20.dp))

        // Split tunneling and kill switch.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceCard)
                .padding(16.dp),
        ) {
            // The weight(1f) label takes all width left over after the switch, which pushes the
            // switch to the row's end.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.settings_split_tunnel),
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The callback is passed straight through, so the caller receives the requested
                // new state, not a flipped copy of splitTunnelEnabled.
                Switch(
                    checked = splitTunnelEnabled,
                    onCheckedChange = onSplitTunnelChange,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = BrandCyan,
                        checkedThumbColor = BackgroundDark,
                    ),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.settings_split_tunnel_body),
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(16.dp))

            // Kill switch.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.settings_kill_switch),
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // This row has the same layout and color scheme as the split-tunnel row; only the
                // state and callback differ.
                Switch(
                    checked = killSwitchEnabled,
                    onCheckedChange = onKillSwitchChange,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = BrandCyan,
                        checkedThumbColor = BackgroundDark,
                    ),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.settings_kill_switch_body),
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))

            // Opens the Android VPN settings; failures to launch are ignored.
            val openVpnSettings = remember(context) {
                {
                    // The action string is the platform's Settings.ACTION_VPN_SETTINGS.
                    // runCatching absorbs exceptions such as a missing handler activity. The
                    // lambda is remembered per context, so it is recreated only when the context
                    // changes.
                    runCatching { context.startActivity(Intent("android.settings.VPN_SETTINGS")) }
                    // The explicit Unit makes the lambda's type () -> Unit, which matches
                    // clickable's onClick instead of returning the Result from runCatching.
                    Unit
                }
            }
            Text(
                text = stringResource(R.string.settings_system_vpn),
                color = BrandCyan,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(onClick = openVpnSettings)
                    .padding(vertical = 4.dp),
            )
            Text(
                text = stringResource(R.string.settings_system_vpn_hint),
                color = TextMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.height(16.dp))

        // Language.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceCard)
                .padding(16.dp),
        ) {
            Text(
                text = stringResource(R.string.settings_language),
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            // The language value is passed through unchanged; a code other than "ru" or "en"
            // leaves both chips unemphasized.
            LanguagePicker(selected = language, onSelected = onLanguageSelected)
        }
        // The privacy link has no handling of its own; all navigation is left to onOpenPrivacy.
        Spacer(Modifier.height(20.dp))

        // Privacy policy link.
        Text(
            text = stringResource(R.string.privacy_link),
            color = BrandCyan,
            fontSize = 14.sp,
            modifier = Modifier
                .clickable(onClick = onOpenPrivacy)
                .padding(vertical = 6.dp),
        )
    }
}

/**
 * Each chip gets equal width through weight(1f), with a 10 dp gap between them; selection is an
 * exact, case-sensitive string comparison.
 */
@Composable
fun LanguagePicker(
    selected: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The click lambda is remembered and keyed on onSelected, so the chip receives the same
        // instance until the caller passes a different callback.
        KryptonChipButton(
            label = stringResource(R.string.lang_russian),
            emphasized = selected == "ru",
            onClick = remember(onSelected) { { onSelected("ru") } },
            modifier = Modifier.weight(1f),
        )
        // This chip mirrors the first one and reports "en"; with selected "en", only this chip is
        // emphasized.
        KryptonChipButton(
            label = stringResource(R.string.lang_english),
            emphasized = selected == "en",
            onClick = remember(onSelected) { { onSelected("en") } },
            modifier = Modifier.weight(1f),
        )
    }
}
