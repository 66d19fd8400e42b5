/*
 * Draws the main VPN screen from one VpnScreenState, plus the license key card used by the
 * activation screen. VpnScreen maps the UI state to a status word, colour and hint, and drives the
 * round ConnectButton. Below the button it adds a loading, error or speed row, the server
 * location, the traffic card, the license card and the legal links. Every action is a caller
 * callback except the Telegram and buy links, which the screen opens itself through openUrl.
 * speedLabel and bytesLabel turn raw bit and byte counts into localized strings, and Modifier.card
 * gives each card the same rounded surface.
 */
package fenverex.com.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import fenverex.com.R
import fenverex.com.data.TrafficStatus
import fenverex.com.data.licenseKeyReady
import fenverex.com.legal.LegalCopy
import fenverex.com.ui.components.CountryFlag
import fenverex.com.ui.components.KryptonChipButton
import fenverex.com.ui.components.locationForHost
import fenverex.com.ui.theme.BackgroundDark
import fenverex.com.ui.theme.BrandCyan
import fenverex.com.ui.theme.BrandCyanDim
import fenverex.com.ui.theme.ConnectButtonMid
import fenverex.com.ui.theme.ConnectGlowCyan
import fenverex.com.ui.theme.ConnectRingOuter
import fenverex.com.ui.theme.ErrorPink
import fenverex.com.ui.theme.ServerOrange
import fenverex.com.ui.theme.StatusDisconnected
import fenverex.com.ui.theme.SurfaceCard
import fenverex.com.ui.theme.TextMuted
import fenverex.com.ui.theme.TextPrimary
import fenverex.com.ui.theme.TextSecondary

/**
 * Binary units: MIB is 1,048,576 bytes and GIB is 1,073,741,824 bytes. Only bytesLabel uses them.
 */
private const val MIB = 1024.0 * 1024.0
private const val GIB = MIB * 1024.0

/**
 * The main screen for Loading, Ready, Connecting, Connected, Blocked and Error.
 */
@Composable
fun VpnScreen(
    uiState: VpnScreenState,
    onPrimaryAction: () -> Unit,
    onRetry: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenEula: () -> Unit,
    onActivateLicense: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition so the click handlers below, which run outside composition, can
    // still start activities for the links.
    val context = LocalContext.current
    val ui = uiState.uiState
    // Connected and Blocked both hold a tunnel, so the button disconnects.
    val tunnelUp = ui == VpnUiState.Connected || ui == VpnUiState.Blocked
    // A pair of string resource and colour, destructured into two values. Loading, Ready and Error
    // all fall through to the disconnected look.
    val (status, statusColor) = when (ui) {
        VpnUiState.Connecting -> R.string.status_connecting to ServerOrange
        VpnUiState.Connected -> R.string.status_connected to BrandCyan
        VpnUiState.Blocked -> R.string.status_blocked to ErrorPink
        else -> R.string.status_disconnected to StatusDisconnected
    }
    // The Connected hint depends on the split tunnel flag. Every state without a hint of its own,
    // Error included, asks the user to connect.
    val hint = when (ui) {
        VpnUiState.Connecting -> R.string.hint_connecting
        VpnUiState.Connected ->
            if (uiState.splitTunnelEnabled) R.string.hint_split_connected else R.string.hint_disconnect
        VpnUiState.Blocked -> R.string.hint_blocked
        else -> R.string.hint_connect
    }
    // The same padded, scrolling column as the legal screens, centred so the status texts and the
    // round button line up.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Tries the Telegram app link before the web page; see openTelegram.
            TopIconButton(Icons.Filled.Send, stringResource(R.string.cd_telegram)) { openTelegram(context) }
            // Weight 1 lets the title take all the width left between the two icons, which keeps
            // it centred.
            Text(
                text = stringResource(R.string.app_name),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            TopIconButton(Icons.Filled.Settings, stringResource(R.string.cd_settings), onOpenSettings)
        }
        Spacer(Modifier.height(20.dp))
        Text(text = stringResource(status), color = statusColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(text = stringResource(hint), color = TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // busy covers Loading as well as Connecting, so a spinner replaces the lock until
        // provisioning ends. The button stays clickable in every state, and onPrimaryAction
        // decides what a tap does.
        ConnectButton(
            active = tunnelUp,
            busy = ui == VpnUiState.Connecting || ui == VpnUiState.Loading,
            onClick = onPrimaryAction,
        )
        Spacer(Modifier.height(16.dp))
        // Only Loading, Error and Connected add a row here. Ready, Connecting and Blocked show
        // nothing between the button and the cards.
        when (ui) {
            VpnUiState.Loading -> Text(text = stringResource(R.string.provisioning), color = TextSecondary)
            VpnUiState.Error -> {
                // With no errorMessage the generic error string is shown instead; the retry chip
                // sits under it.
                Text(
                    text = uiState.errorMessage ?: stringResource(R.string.error_generic),
                    color = ErrorPink,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                KryptonChipButton(label = stringResource(R.string.retry), onClick = onRetry, emphasized = true)
            }
            VpnUiState.Connected -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Speeds arrive in bits per second. For example, downloadBps = 2,500,000 goes to
                // speed_mbps as 2.5, while 800 goes to speed_kbps as 0.8.
                Text(text = "↓ " + speedLabel(uiState.downloadBps), color = TextPrimary)
                Text(text = "↑ " + speedLabel(uiState.uploadBps), color = TextPrimary)
            }
            else -> Unit
        }
        // The location card appears only once a profile exists.
        uiState.profile?.let { profile ->
            Spacer(Modifier.height(16.dp))
            // locationForHost derives the location from the profile's serverHost and supplies the
            // flag code and the country and city name resources.
            val location = locationForHost(profile.serverHost)
            Row(modifier = Modifier.card(), verticalAlignment = Alignment.CenterVertically) {
                CountryFlag(countryCode = location.code)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(text = stringResource(location.countryNameRes), color = TextPrimary, fontWeight = FontWeight.SemiBold)
                    Text(text = stringResource(location.cityNameRes), color = TextSecondary, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Drawn in every connection state.
        TrafficCard(uiState.traffic)
        Spacer(Modifier.height(12.dp))
        Column(modifier = Modifier.card()) {
            Text(text = stringResource(R.string.settings_license_title), color = TextPrimary, fontWeight = FontWeight.SemiBold)
            Text(text = stringResource(R.string.license_card_hint), color = TextSecondary, fontSize = 13.sp)
            // The days row needs both a successful license and a non-null count from
            // remainingLicenseDays; if either is missing, the row is hidden.
            val days = remainingLicenseDays(uiState.traffic)
            if (uiState.licenseSuccess && days != null) {
                LabelValue(stringResource(R.string.license_days_left_label), stringResource(R.string.license_days_value, days))
            }
            Spacer(Modifier.height(12.dp))
            // Weight 1 on both chips splits the row evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                KryptonChipButton(
                    label = stringResource(R.string.activate_key),
                    onClick = onActivateLicense,
                    modifier = Modifier.weight(1f),
                    emphasized = true,
                )
                // Opens the buy page in whatever app handles it. With no such app, openUrl fails
                // quietly and the tap does nothing.
                KryptonChipButton(
                    label = stringResource(R.string.buy_key),
                    onClick = { openUrl(context, LegalCopy.BUY_URL) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // SpaceBetween puts the privacy link at the left edge and the EULA link at the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = stringResource(R.string.privacy_link),
                color = BrandCyan,
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onOpenPrivacy).padding(vertical = 6.dp),
            )
            Text(
                text = stringResource(R.string.eula),
                color = BrandCyan,
                fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onOpenEula).padding(vertical = 6.dp),
            )
        }
    }
}

/** The rounded surface of the app's cards. */
internal fun Modifier.card(): Modifier =
    fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(SurfaceCard).padding(16.dp)

@Composable
private fun TopIconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(imageVector = icon, contentDescription = description, tint = TextPrimary)
    }
}

/** The round button: a cyan core while a tunnel is up, a spinner while busy. */
@Composable
private fun ConnectButton(active: Boolean, busy: Boolean, onClick: () -> Unit) {
    // The spoken label flips with active, since the same tap either connects or disconnects.
    val description = stringResource(if (active) R.string.cd_disconnect else R.string.cd_connect)
    // clip comes before background and clickable, so the outer ring and its ripple stay circular.
    // The semantics modifier supplies the only description, because the inner icon has none.
    Box(
        modifier = Modifier
            .size(168.dp)
            .clip(CircleShape)
            .background(ConnectRingOuter)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // A 136 dp core inside the 168 dp ring leaves a 16 dp band on each side. The core turns
        // ConnectGlowCyan while active.
        Box(
            modifier = Modifier
                .size(136.dp)
                .clip(CircleShape)
                .background(if (active) ConnectGlowCyan else ConnectButtonMid),
            contentAlignment = Alignment.Center,
        ) {
            // busy takes priority over active: whenever busy is true the spinner shows instead of
            // the lock.
            if (busy) {
                CircularProgressIndicator(color = BrandCyan)
            } else {
                // The lock is dark on the cyan core and light on the idle one, so it stays visible
                // on both.
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    tint = if (active) BackgroundDark else TextPrimary,
                    modifier = Modifier.size(48.dp),
                )
            }
        }
    }
}

/** The free plan shows its used-of-limit meter; the unlimited plan its term. */
@Composable
private fun TrafficCard(traffic: TrafficStatus) {
    // showFreeMeter chooses between the free-plan meter and the unlimited layout.
    Column(modifier = Modifier.card()) {
        if (traffic.showFreeMeter) {
            LabelValue(stringResource(R.string.traffic_plan_title), stringResource(R.string.free_plan))
            // The limit row and the used-of-limit row both use effectiveLimit, so the two figures
            // agree.
            LabelValue(stringResource(R.string.label_limit), bytesLabel(traffic.effectiveLimit))
            LabelValue(
                stringResource(R.string.traffic_used_title),
                stringResource(R.string.traffic_used_of, bytesLabel(traffic.usedBytes), bytesLabel(traffic.effectiveLimit)),
            )
            Spacer(Modifier.height(8.dp))
            // A 6 dp track in BrandCyanDim, clipped to 3 dp corners, holds the fill bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(BrandCyanDim),
            ) {
                // The bar takes usedFraction of the track width; for example, 0.25 fills a
                // quarter. The track's clip also rounds the ends of the bar.
                Box(Modifier.fillMaxWidth(traffic.usedFraction).fillMaxHeight().background(BrandCyan))
            }
        } else {
            LabelValue(stringResource(R.string.traffic_plan_title), stringResource(R.string.value_unlimited))
            Text(text = stringResource(R.string.hint_unlimited), color = TextSecondary, fontSize = 13.sp)
            // The term row appears only when remainingLicenseDays returns a count.
            remainingLicenseDays(traffic)?.let { days ->
                LabelValue(stringResource(R.string.label_term), stringResource(R.string.days_left, days))
            }
        }
    }
}

@Composable
private fun LabelValue(label: String, value: String) {
    // The label's weight 1 pushes the value to the right edge.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(text = label, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(text = value, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Rates arrive in bits per second. */
@Composable
private fun speedLabel(bps: Long): String = when {
    // The thresholds are decimal. 1,000,000 bps and up shows Mbps (1,500,000 gives 1.5). 1 to
    // 999,999 shows kbps (999,999 gives 999.999). Zero or a negative value shows the zero string.
    bps >= 1_000_000L -> stringResource(R.string.speed_mbps, bps / 1_000_000.0)
    bps > 0L -> stringResource(R.string.speed_kbps, bps / 1_000.0)
    else -> stringResource(R.string.speed_zero)
}

/**
 * At or above one GIB the value goes out in GB, otherwise in MB. For example, 1,200,000,000 bytes
 * gives about 1.12 GB, and 500,000,000 bytes about 476.8 MB.
 */
@Composable
private fun bytesLabel(bytes: Long): String =
    if (bytes >= GIB) stringResource(R.string.traffic_gb, bytes / GIB) else stringResource(R.string.traffic_mb, bytes / MIB)

/** The Telegram app link when the app is installed, the web page otherwise. */
private fun openTelegram(context: Context) {
    // openUrl returns false when no app handled the app link, and only then is the web page tried.
    if (!openUrl(context, LegalCopy.TELEGRAM_APP)) openUrl(context, LegalCopy.TELEGRAM_URL)
}

/** With no app to handle the link, the tap does nothing; the result tells whether one opened it. */
private fun openUrl(context: Context, url: String): Boolean =
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess

/**
 * The key card of ActivateLicenseScreen. The field shows [key] as given; the keyboard's Done
 * activates like the button, which is enabled only for a complete key.
 */
@Composable
fun LicenseActivateCard(
    key: String,
    clearing: Boolean,
    message: String?,
    success: Boolean,
    onKeyChange: (String) -> Unit,
    onActivate: () -> Unit,
    keyFieldEnabled: Boolean,
    activateBusy: Boolean,
    showDeleteAction: Boolean,
) {
    // The requester is attached to the whole card, so focusing the field scrolls the entire card
    // into view, button included, rather than just the field.
    val requester = remember { BringIntoViewRequester() }
    // Bringing content into view is a suspend call, so the focus callback launches it in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.card().bringIntoViewRequester(requester)) {
        Text(text = stringResource(R.string.settings_license_title), color = TextPrimary, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // The field shows the caller's key, so onKeyChange must feed edits back or typing shows no
        // change. The field is disabled while clearing or when keyFieldEnabled is false.
        BasicTextField(
            value = key,
            onValueChange = onKeyChange,
            enabled = keyFieldEnabled && !clearing,
            singleLine = true,
            textStyle = TextStyle(color = TextPrimary, fontSize = 18.sp, letterSpacing = 2.sp),
            cursorBrush = SolidColor(BrandCyan),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onActivate() }),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BackgroundDark)
                .padding(14.dp)
                .onFocusEvent { if (it.isFocused) scope.launch { requester.bringLicenseActivateCardIntoView() } },
            decorationBox = { field ->
                if (key.isEmpty()) {
                    // Placeholder drawn only while the key is empty, placed beneath the inner
                    // field in the same decoration box.
                    Text(text = stringResource(R.string.settings_license_hint), color = TextMuted, fontSize = 18.sp)
                }
                field()
            },
        )
        // With the key saved, the screen offers deletion in place of activation.
        if (!showDeleteAction) {
            Spacer(Modifier.height(12.dp))
            // Enabled only when licenseKeyReady accepts the key and no clearing is under way.
            // activateBusy switches the chip to its loading state.
            KryptonChipButton(
                label = stringResource(R.string.settings_license_activate),
                onClick = onActivate,
                modifier = Modifier.fillMaxWidth(),
                emphasized = true,
                enabled = licenseKeyReady(key) && !clearing,
                loading = activateBusy,
            )
        }
        // The message shows in cyan on success and in pink otherwise.
        if (message != null) {
            Spacer(Modifier.height(10.dp))
            Text(text = message, color = if (success) BrandCyan else ErrorPink, fontSize = 13.sp)
        }
    }
}
