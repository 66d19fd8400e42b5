/*
 * Lays out the two consent screens and the privacy policy page. VpnDisclosureScreen and
 * DataDisclosureScreen differ only in the strings, button labels and privacy callback they hand to
 * the private DisclosureScreen. DisclosureScreen draws the language picker, title, subtitle, body
 * card, an optional privacy link, an optional declined notice and the decline/accept row. None of
 * these composables holds state of its own. The declined flag and the language come from the
 * caller, and every tap goes back out through a callback, so the caller decides what accepting or
 * declining does and re-renders with new values.
 */
package fenverex.com.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fenverex.com.R
import fenverex.com.ui.theme.BackgroundDark
import fenverex.com.ui.theme.BrandCyan
import fenverex.com.ui.theme.ErrorPink
import fenverex.com.ui.theme.TextPrimary
import fenverex.com.ui.theme.TextSecondary

/**
 * Consent screen for the VPN disclosure. It passes a null privacy callback, so no privacy link is
 * drawn on it.
 */
@Composable
fun VpnDisclosureScreen(
    declined: Boolean,
    language: String,
    onLanguageChange: (String) -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // takeIf turns the declined notice into null unless declined is true, and DisclosureScreen
    // skips the notice row on null. For example, declined = false gives declinedText = null and no
    // pink text.
    DisclosureScreen(
        title = stringResource(R.string.vpn_disclosure_title),
        subtitle = stringResource(R.string.vpn_disclosure_subtitle),
        body = stringResource(R.string.vpn_disclosure_body),
        declinedText = stringResource(R.string.vpn_disclosure_declined).takeIf { declined },
        language = language,
        onLanguageChange = onLanguageChange,
        onAccept = onAccept,
        onDecline = onDecline,
        acceptLabel = LegalButtonLabels.vpnAccept,
        declineLabel = LegalButtonLabels.vpnDecline,
        onOpenPrivacy = null,
        modifier = modifier,
    )
}

/**
 * Consent screen for data collection. Unlike the VPN screen it passes onOpenPrivacy on, so the
 * privacy link appears under the body.
 */
@Composable
fun DataDisclosureScreen(
    declined: Boolean,
    language: String,
    onLanguageChange: (String) -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onOpenPrivacy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DisclosureScreen(
        title = stringResource(R.string.data_disclosure_title),
        subtitle = stringResource(R.string.data_disclosure_subtitle),
        body = stringResource(R.string.data_disclosure_body),
        declinedText = stringResource(R.string.data_disclosure_declined).takeIf { declined },
        language = language,
        onLanguageChange = onLanguageChange,
        onAccept = onAccept,
        onDecline = onDecline,
        acceptLabel = LegalButtonLabels.dataAccept,
        declineLabel = LegalButtonLabels.dataDecline,
        onOpenPrivacy = onOpenPrivacy,
        modifier = modifier,
    )
}

/** The privacy link shows only when [onOpenPrivacy] is given. */
@Composable
private fun DisclosureScreen(
    title: String,
    subtitle: String,
    body: String,
    declinedText: String?,
    language: String,
    onLanguageChange: (String) -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    acceptLabel: @Composable RowScope.() -> Unit,
    declineLabel: @Composable RowScope.() -> Unit,
    onOpenPrivacy: (() -> Unit)?,
    modifier: Modifier,
) {
    // The caller's modifier comes first, then fill, background and padding, with verticalScroll
    // last. That keeps the 20/16 dp padding fixed around the scrolling content, and long bodies
    // can scroll on small screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // The picker only reports the chosen language through onLanguageChange; the screen shows
        // whatever language the caller passes back.
        LanguagePicker(selected = language, onSelected = onLanguageChange)
        Spacer(Modifier.height(24.dp))
        Text(text = title, color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(text = subtitle, color = TextSecondary, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        // The body sits on the shared card surface. The 20 sp line height on 14 sp text spaces out
        // long legal copy.
        Text(
            text = body,
            color = TextPrimary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.card(),
        )
        // Drawn only for a non-null callback. The vertical padding comes after clickable, so it
        // lies inside the tap area and enlarges it.
        if (onOpenPrivacy != null) {
            Text(
                text = stringResource(R.string.privacy_link),
                color = BrandCyan,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(onClick = onOpenPrivacy)
                    .padding(vertical = 12.dp),
            )
        }
        // Shown only after a decline, in ErrorPink, just above the buttons.
        if (declinedText != null) {
            Spacer(Modifier.height(12.dp))
            Text(text = declinedText, color = ErrorPink, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
        // Both buttons take weight 1, so they split the width evenly around the 10 dp gap. Decline
        // is outlined on the left and accept is filled BrandCyan on the right; each takes its
        // label lambda from LegalButtonLabels as content.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f), content = declineLabel)
            Button(
                onClick = onAccept,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = BrandCyan),
                content = acceptLabel,
            )
        }
    }
}

/**
 * Static policy page with a back link. It keeps no state and only reports the back tap.
 */
@Composable
fun PrivacyPolicyScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // The back control is a clickable text rather than a button, and its bottom padding lies
        // inside the clickable area.
        Text(
            text = stringResource(R.string.settings_back),
            color = BrandCyan,
            modifier = Modifier
                .clickable(onClick = onBack)
                .padding(bottom = 12.dp),
        )
        Text(
            text = stringResource(R.string.privacy_title),
            color = TextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))
        // The whole policy is one string resource, scrolled by the column's verticalScroll.
        Text(text = stringResource(R.string.privacy_body), color = TextSecondary, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
