/*
 * Carries the result of provisioning a client: email, share link, server name and protocol.
 */
package fenverex.com.data.remote

data class ProvisionResponse(
    val email: String,
    val shareLink: String,
    val serverName: String,
    val protocol: String,
)
