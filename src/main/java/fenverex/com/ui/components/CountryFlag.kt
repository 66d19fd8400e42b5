/*
 * Draws a small rounded flag for a country code on a Compose canvas, and resolves a host to a
 * ServerLocation carrying the code "NL", which is the only code the flag drawing recognises.
 */
package fenverex.com.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fenverex.com.R

// Every host currently maps to the Amsterdam location.
fun locationForHost(host: String): ServerLocation {
    return ServerLocation("NL", R.string.country_netherlands, R.string.city_amsterdam)
}

@Composable
fun CountryFlag(
    countryCode: String,
    modifier: Modifier = Modifier,
    width: Dp = 40.dp,
    height: Dp = 28.dp
) {
    // Uppercasing makes the match case-insensitive, so "nl" also draws the Dutch stripes.
    val code = countryCode.uppercase()
    Canvas(
        modifier = modifier
            .size(width = width, height = height)
            .clip(RoundedCornerShape(6.dp))
    ) {
        when (code) {
            "NL" -> {
                // There are three equal horizontal bands. At the default 28 dp height each band is
                // about 9.33 dp, placed at offsets of 0, 1 and 2 band heights.
                val stripeHeight = size.height / 3f
                drawRect(color = Color(0xFFAE1C28), size = Size(size.width, stripeHeight))
                drawRect(color = Color.White, topLeft = Offset(0f, stripeHeight), size = Size(size.width, stripeHeight))
                drawRect(color = Color(0xFF21468B), topLeft = Offset(0f, stripeHeight * 2f), size = Size(size.width, stripeHeight))
            }
            else -> {
                // Any other code gets a plain dark fill over the whole canvas instead of a flag.
                drawRect(color = Color(0xFF2A3344), size = Size(size.width, size.height))
            }
        }
    }
}
