package fenverex.com.legal

object LegalCopy {
    /** Telegram channel. */
    const val TELEGRAM_URL = "https://t.me/example_channel"

    /** Deep-link into the Telegram app (works when it's installed). */
    const val TELEGRAM_APP = "tg://resolve?domain=example_channel"

    /** Official site. */
    const val BUY_URL = "https://shop.example"

    /** Privacy Policy URL. */
    const val PRIVACY_URL = "https://shop.example/privacy.html"
}
