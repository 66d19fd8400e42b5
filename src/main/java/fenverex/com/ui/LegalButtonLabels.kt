package fenverex.com.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import fenverex.com.R
import fenverex.com.ui.theme.BackgroundDark
import fenverex.com.ui.theme.TextPrimary

// Shared button contents for the accept / decline buttons of the legal screens.
object LegalButtonLabels {

    /**
     * Accept label: bold text in BackgroundDark. Same content as dataAccept, so both accept
     * buttons look alike.
     */
    internal val vpnAccept: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accept),
            color = BackgroundDark,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Decline label: regular weight in TextPrimary, kept unbolded so it reads as the secondary
     * choice.
     */
    internal val vpnDecline: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.decline),
            color = TextPrimary
        )
    }

    /**
     * Same accept label as vpnAccept.
     */
    internal val dataAccept: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accept),
            color = BackgroundDark,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same decline label as vpnDecline.
     */
    internal val dataDecline: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.decline),
            color = TextPrimary
        )
    }
}
