package fenverex.com.data

/** Профиль для подключения клиента. */
data class ProvisionedProfile(
    val email: String,
    val shareLink: String,
    val xrayConfig: String,
    val serverName: String,
    val serverHost: String,
    val protocol: String,
)
