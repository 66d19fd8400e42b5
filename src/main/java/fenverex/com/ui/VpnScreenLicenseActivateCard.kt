package fenverex.com.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

// Scrolls the license activation card into view.
internal suspend fun BringIntoViewRequester.bringLicenseActivateCardIntoView() {
    // With no rect passed, the card's whole bounds are requested; suspends until done.
    bringIntoView()
}
