/*
 * Top-level Compose Color constants written as 0xAARRGGBB with alpha FF, so every one is fully
 * opaque; KryptonColorScheme in Theme.kt maps five of them into Material roles.
 */
package fenverex.com.ui.theme

import androidx.compose.ui.graphics.Color

// Krypton VPN — dark surfaces with a cyan accent.
val BackgroundDark = Color(0xFF0B111B)
val SurfaceCard = Color(0xFF1C222E)
val BrandCyan = Color(0xFF00BCD4)
/** Dim accent, a dark teal. */
val BrandCyanDim = Color(0xFF1A3A4A)

val TextPrimary = Color(0xFFE8EDF5)
val TextSecondary = Color(0xFF8B95A8)
val TextMuted = Color(0xFF5C6575)

val StatusDisconnected = Color(0xFFB8C4D4)
val ErrorPink = Color(0xFFF87171)
val ServerOrange = Color(0xFFFB923C)

val ConnectRingGlow = Color(0xFF1E3A5F)
val ConnectRingBlue = Color(0xFF2563EB)
val ConnectButtonInner = Color(0xFF151C28)
val ConnectButtonMid = Color(0xFF1A2332)
val ConnectRingOuter = Color(0xFF313B4A)
val ConnectRingDeep = Color(0xFF1E2634)
val ConnectCoreDark = Color(0xFF121820)
/**
 * Same ARGB value as BrandCyan but a separate constant, so changing one leaves the other
 * unchanged.
 */
val ConnectGlowCyan = Color(0xFF00BCD4)
