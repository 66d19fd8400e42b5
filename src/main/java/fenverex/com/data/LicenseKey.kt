/*
 * Top-level shortcuts that delegate license-key display formatting and completeness checks to
 * LicenseKeyFormat.
 */
package fenverex.com.data

fun formatLicenseInput(raw: String): String = LicenseKeyFormat.display(raw)
fun licenseKeyReady(raw: String): Boolean = LicenseKeyFormat.isComplete(raw)
