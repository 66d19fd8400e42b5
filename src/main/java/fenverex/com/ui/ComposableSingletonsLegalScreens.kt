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
object `ComposableSingletons$LegalScreensKt` {

    /**
     * Accept label: bold text in BackgroundDark. Same content as lambda$36090682, so both accept
     * buttons look alike.
     */
    internal val `lambda$1120404288`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda$1352670402`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.decline),
            color = TextPrimary
        )
    }

    /**
     * Same accept label as lambda$1120404288.
     */
    internal val `lambda$36090682`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.accept),
            color = BackgroundDark,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same decline label as lambda$1352670402.
     */
    internal val `lambda$-1632963464`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.decline),
            color = TextPrimary
        )
    }
}
