/*
 * Wraps content in MaterialTheme with a fixed dark color scheme and the Typography from Type.kt,
 * and also paints the host window's status and navigation bars in BackgroundDark.
 */
package fenverex.com.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val KryptonColorScheme = darkColorScheme(
    primary = BrandCyan,
    background = BackgroundDark,
    onBackground = TextPrimary,
    surface = SurfaceCard,
    onSurface = TextPrimary,
    error = ErrorPink
)

@Composable
fun FENVEREXTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors are reapplied each
        // time; the block is skipped when the view is in edit mode, such as a layout preview.
        SideEffect {
            // as? gives null when the context is not an Activity, and then the window is left
            // unchanged.
            val w = (view.context as? Activity)?.window
            if (w != null) {
                w.statusBarColor = BackgroundDark.toArgb()
                w.navigationBarColor = BackgroundDark.toArgb()
                val controller = WindowCompat.getInsetsController(w, view)
                // False asks for light status bar icons so they stay readable on the dark bar
                // color.
                controller.isAppearanceLightStatusBars = false
            }
        }
    }

    MaterialTheme(
        colorScheme = KryptonColorScheme,
        typography = Typography,
        content = content
    )
}
