/*
 * Pairs a country code with string resource ids for the country and city names.
 */
package fenverex.com.ui.components

data class ServerLocation(
    val code: String,
    val countryNameRes: Int,
    val cityNameRes: Int
)
