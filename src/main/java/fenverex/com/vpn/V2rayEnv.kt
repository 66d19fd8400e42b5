package fenverex.com.vpn

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.io.File
import fenverex.com.xray.Libv2ray

/**
 * Seeds the Xray core's environment once per process: copies the geo data files into
 * the core's asset dir and passes that dir plus an XUDP base key to initCoreEnv.
 */
object V2rayEnv {

    @Volatile private var initialized = false

    fun ensureInitialized(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val app = context.applicationContext
            val dir = File(app.filesDir, "xray").apply { if (!exists()) mkdirs() }
            for (name in ASSETS) copyAssetIfNeeded(app, name, dir)
            Libv2ray.initCoreEnv(dir.absolutePath, xudpBaseKey(app))
            // Set only after initCoreEnv returns, so if it throws, the next call retries the whole
            // setup.
            initialized = true
        }
    }

    /** Stable per-device XUDP base key: ANDROID_ID (or a fixed fallback when blank) padded/
     *  truncated to exactly 32 bytes, URL-safe base64 without padding or line wraps. */
    private fun xudpBaseKey(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: "fenverex"
        // copyOf pads with zero bytes or cuts to 32, e.g. a 16-char id gives 16 id bytes plus 16
        // zeros; 32 bytes encode to 43 unpadded base64 chars.
        val key = androidId.toByteArray().copyOf(32)
        return Base64.encodeToString(key, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    /** Copies an asset into the core's asset dir only if absent or zero-length.
     *  Never overwrites filled dats. */
    private fun copyAssetIfNeeded(context: Context, name: String, dir: File) {
        val target = File(dir, name)
        // A zero-length file counts as absent; a failed copy is deleted, so the file is tried
        // again in a later process.
        if (target.exists() && target.length() > 0) return
        runCatching {
            context.assets.open(name).use { input ->
                target.outputStream().use { out -> input.copyTo(out) }
            }
        }.onFailure { target.delete() }
    }

    private val ASSETS = listOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")
}
