/*
 * Builds a Compose screen for entering and activating a license key, with a back link, a title, an
 * optional validity card and a scrolling area that holds the key card. The two top-level helpers
 * turn a TrafficStatus expiry timestamp into a rounded-up day count and a localized date, and
 * LicenseValidityCard shows both. The busy and clearing flags together lock every action. A
 * success result paired with a non-blank key switches the screen to saved-key mode, which freezes
 * the key field and offers deletion.
 */
package fenverex.com.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import fenverex.com.R
import fenverex.com.data.TrafficStatus
import fenverex.com.ui.components.KryptonChipButton
import fenverex.com.ui.theme.BackgroundDark
import fenverex.com.ui.theme.BrandCyan
import fenverex.com.ui.theme.SurfaceCard
import fenverex.com.ui.theme.TextPrimary
import fenverex.com.ui.theme.TextSecondary

/**
 * Also reused as the gap above the validity card, so the card sits one top inset below the title.
 */
private val ActivateTopInset = 16.dp
private val ActivateSideInset = 20.dp

/**
 * Gives whole days left, 0 for a premium license already past expiry, or null when no count should
 * be shown.
 */
internal fun remainingLicenseDays(
    traffic: TrafficStatus,
): Int? {
    // A zero or negative expiry means no expiry is known.
    if (traffic.expiryTime <= 0L) return null
    val now = System.currentTimeMillis()
    // Once expired, premium users still see "0 days" while others get no day line.
    if (traffic.expiryTime <= now) return if (traffic.isPremium) 0 else null
    val millis = traffic.expiryTime - now
    // Partial days count as a full day.
    val days = (millis + 86_399_999L) / 86_400_000L
    // Adding one millisecond short of a day before dividing rounds up, so 1 ms left gives 1 day
    // and one day plus 1 ms gives 2.
    return days.toInt().coerceAtLeast(1)
}

/**
 * Returns null for a non-positive time. Otherwise it gives the day number, full month name and
 * four-digit year in the given locale and the default time zone.
 */
internal fun formatLicenseExpiry(
    expiryTime: Long,
    locale: Locale = Locale.getDefault(),
): String? {
    if (expiryTime <= 0L) return null
    val pattern = "d MMMM yyyy"
    return SimpleDateFormat(pattern, locale).format(Date(expiryTime))
}

/**
 * Decides whether the validity card appears: only for premium users or for an expiry still in the
 * future.
 */
private fun TrafficStatus.hasLicenseInfo(): Boolean =
    isPremium || expiryTime > System.currentTimeMillis()

@Composable
fun ActivateLicenseScreen(
    key: String,
    busy: Boolean,
    clearing: Boolean = false,
    message: String?,
    success: Boolean,
    traffic: TrafficStatus,
    onKeyChange: (String) -> Unit,
    onActivate: () -> Unit,
    onClearLicense: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A successful result only counts as saved while the key text is non-blank.
    val keySaved = success && key.isNotBlank()
    val showValidityDetails = traffic.hasLicenseInfo()
    // Activation and clearing each lock navigation, the key card and the delete button.
    val actionsLocked = busy || clearing
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(horizontal = ActivateSideInset, vertical = ActivateTopInset),
    ) {
        // Going back is blocked while an operation is running.
        Text(
            text = stringResource(R.string.settings_back),
            modifier = Modifier
                .clickable(enabled = !actionsLocked, onClick = onBack)
                .padding(bottom = 12.dp),
            color = BrandCyan,
        )

        Text(
            text = stringResource(R.string.activate_section_title),
            color = TextPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        if (showValidityDetails) {
            Spacer(Modifier.height(ActivateTopInset))
            LicenseValidityCard(traffic = traffic)
        }

        // The weight gives this area the remaining height, and imePadding keeps its contents above
        // the on-screen keyboard.
        Column(
            modifier = Modifier
                .weight(1f)
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.settings_license_body),
                color = TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(20.dp))
            // The card's clearing flag receives the combined lock. activateBusy is true only while
            // activating, not while clearing, and the field stays editable only until a key is
            // saved.
            LicenseActivateCard(
                key = key,
                clearing = actionsLocked,
                message = message,
                success = success,
                onKeyChange = onKeyChange,
                onActivate = onActivate,
                keyFieldEnabled = !keySaved,
                activateBusy = busy && !clearing,
                showDeleteAction = keySaved,
            )
            if (keySaved) {
                Spacer(Modifier.height(24.dp))
                // The button shows loading while clearing and is disabled during either operation.
                KryptonChipButton(
                    label = stringResource(R.string.delete_key),
                    onClick = onClearLicense,
                    modifier = Modifier.fillMaxWidth(),
                    destructive = true,
                    enabled = !actionsLocked,
                    loading = clearing,
                    height = 48.dp,
                )
            }
            // Trailing space lets the last item scroll clear of the bottom edge.
            Spacer(Modifier.height(72.dp))
        }
    }
}

@Composable
internal fun LicenseValidityCard(
    traffic: TrafficStatus,
    modifier: Modifier = Modifier,
) {
    // Either helper may return null, and each line below is then omitted on its own.
    val daysLeft = remainingLicenseDays(traffic)
    val expiryLabel = formatLicenseExpiry(traffic.expiryTime)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(12.dp))
            .background(SurfaceCard)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            text = stringResource(R.string.license_active_title),
            color = BrandCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (daysLeft != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(
                    R.string.license_valid_for,
                    daysLeft,
                ),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (expiryLabel != null) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.license_valid_until, expiryLabel),
                color = TextSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
