/*
 * Renders a rounded, bordered chip button in one of three styles: destructive, emphasized or
 * plain. The style flags choose the border, background and text colours and the font weight up
 * front. A Box then draws them and holds either a small spinner or the centred label, and it
 * receives the clicks itself.
 */
package fenverex.com.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fenverex.com.ui.theme.BackgroundDark
import fenverex.com.ui.theme.BrandCyan
import fenverex.com.ui.theme.ErrorPink
import fenverex.com.ui.theme.TextMuted
import fenverex.com.ui.theme.TextPrimary

@Composable
fun KryptonChipButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 48.dp,
    fontSize: TextUnit = 14.sp
) {
    // A loading button ignores clicks even when enabled, so taps do nothing while it is loading.
    val clickableEnabled = enabled && !loading
    // Destructive is checked first, so it wins when both flags are true. The background and text
    // colours follow the same priority.
    val borderColor = when {
        destructive -> ErrorPink
        emphasized -> BrandCyan
        else -> TextMuted.copy(alpha = 0.4f)
    }
    val backgroundColor = when {
        destructive -> ErrorPink.copy(alpha = 0.12f)
        emphasized -> BrandCyan.copy(alpha = 0.12f)
        else -> BackgroundDark
    }
    val textColor = when {
        destructive -> ErrorPink
        emphasized -> BrandCyan
        else -> TextPrimary
    }
    val fontWeight = if (emphasized || destructive) FontWeight.Bold else FontWeight.Medium

    // Clipping before the background keeps the fill inside the rounded corners. The border reuses
    // the same 12 dp shape, so the outline and the fill line up.
    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(enabled = clickableEnabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the label instead of overlaying it. Its colour depends only on
        // destructive, so emphasized and plain buttons both show a cyan spinner.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = if (destructive) ErrorPink else BrandCyan,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = label,
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight,
                textAlign = TextAlign.Center
            )
        }
    }
}
