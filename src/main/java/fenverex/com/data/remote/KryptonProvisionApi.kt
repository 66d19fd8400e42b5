/*
 * Client for the provisioning backend: each public call posts a small hand-built JSON body to a
 * /v1 endpoint, and post() turns HTTP failures into IllegalStateException messages taken from
 * string resources or from the server's error field. provision returns the share link and profile
 * labels, while status, activate and deactivate map the reply into a TrafficStatus. Calls block on
 * execute(), so callers must run them off the main thread. The default client resolves hosts
 * through DohDns.
 */
package fenverex.com.data.remote

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import fenverex.com.BuildConfig
import fenverex.com.R
import fenverex.com.data.LicenseKeyFormat
import fenverex.com.data.TrafficStatus

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class KryptonProvisionApi(
    context: Context,
    private val client: OkHttpClient = createClient(),
    // The system property points runs and tests at a server on this machine.
    private val baseUrl: String = (System.getProperty("krypton.api.url") ?: BuildConfig.KRYPTON_API_URL).trimEnd('/')
) {
    private val appContext = context.applicationContext

    fun provision(deviceId: String): ProvisionResponse {
        val json = post("/v1/provision", """{"deviceId":${jsonString(deviceId)}}""")
        val link = json["shareLink"]?.asString.orEmpty()
        // A link without a scheme separator counts as no subscription; for example, an empty value
        // or "abc" fails here.
        if (!link.contains("://")) {
            error(appContext.getString(R.string.error_empty_subscription))
        }

        // Blank or missing server names and protocols fall back to "KRYPTON" and "VLESS".
        return ProvisionResponse(
            json["email"]?.asString.orEmpty(),
            link,
            json["serverName"]?.asString?.ifBlank { null } ?: "KRYPTON",
            json["protocol"]?.asString?.ifBlank { null } ?: "VLESS"
        )
    }

    fun status(deviceId: String, locale: String): TrafficStatus {
        val json = post(
            "/v1/status",
            """{"deviceId":${jsonString(deviceId)},"locale":${jsonString(locale)}}"""
        )
        val expiry = json.long("expiryTime")
        // The device clock decides whether the plan is active: a future expiry gives premium even
        // if the backend reports the plan as free.
        val active = expiry > System.currentTimeMillis()
        val backendPremium = json.str("plan", "free") == "premium"
        val plan = if (active || backendPremium) "premium" else "free"
        // Payment is flagged only when there is no active expiry; for example, an expiry of 0 with
        // needsPayment true gives pay = true.
        val pay = !active && json["needsPayment"]?.asBoolean == true
        return TrafficStatus(
            plan           = plan,
            needsPayment   = pay,
            usedBytes      = json.long("usedBytes"),
            limitBytes     = json.long("limitBytes"),
            remainingBytes = json.long("remainingBytes"),
            expiryTime     = expiry,
            enabled        = json["enabled"]?.asBoolean ?: true
        )
    }

    fun activate(deviceId: String, key: String): TrafficStatus {
        val deviceJson = jsonString(deviceId)
        // Sends the normalized key, or the raw input if normalizing leaves nothing.
        val cleanKey = LicenseKeyFormat.normalize(key)
        val json = post(
            "/v1/activate",
            """{"deviceId":$deviceJson,"key":${jsonString(cleanKey.ifBlank { key })}}""",
            keyError = true
        )
        val days = json.int("days")
        val backendExpiry = json.long("expiryTime")
        val now = System.currentTimeMillis()
        // Without a future expiry from the backend, derive it from the granted days.
        val expiry = if (backendExpiry > now || days <= 0) backendExpiry else now + days * 86_400_000L
        // Usage and limit fields are left to the TrafficStatus constructor defaults.
        return TrafficStatus(
            plan           = "premium",
            needsPayment   = false,
            expiryTime     = expiry,
            enabled        = true
        )
    }

    fun deactivate(deviceId: String, locale: String): TrafficStatus {
        val json = post(
            "/v1/deactivate",
            """{"deviceId":${jsonString(deviceId)},"locale":${jsonString(locale)}}"""
        )
        // The reply is read exactly as in status().
        val expiry = json.long("expiryTime")
        val active = expiry > System.currentTimeMillis()
        val backendPremium = json.str("plan", "free") == "premium"
        val plan = if (active || backendPremium) "premium" else "free"
        val pay = !active && json["needsPayment"]?.asBoolean == true
        return TrafficStatus(
            plan           = plan,
            needsPayment   = pay,
            usedBytes      = json.long("usedBytes"),
            limitBytes     = json.long("limitBytes"),
            remainingBytes = json.long("remainingBytes"),
            expiryTime     = expiry,
            enabled        = json["enabled"]?.asBoolean ?: true
        )
    }

    private fun post(path: String, json: String, keyError: Boolean = false): JsonObject {
        // A blank base URL fails before any network call is made.
        if (baseUrl.isBlank()) error(appContext.getString(R.string.error_api_missing))

        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(json.toRequestBody(JSON))
            .header("Accept", "application/json")
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A 429 response is checked first and overrides any error text from the server.
            if (response.code == 429) error(appContext.getString(R.string.error_rate_limit))
            if (!response.isSuccessful) {
                // Uses the server's error text if it has any, otherwise the generic provisioning
                // message.
                error(parseError(body, keyError) ?: appContext.getString(R.string.error_provision))
            }
            // A malformed body makes Gson throw, and a body that is valid JSON but not an object
            // makes asJsonObject throw.
            return JsonParser.parseString(body).asJsonObject
        }
    }

    private fun JsonObject.str(name: String, default: String = ""): String =
        this[name]?.asString?.ifBlank { null } ?: default

    /**
     * Missing, null or unparseable values become 0 instead of throwing.
     */
    private fun JsonObject.int(name: String): Int =
        runCatching { this[name]?.asInt ?: 0 }.getOrDefault(0)

    private fun JsonObject.long(name: String): Long =
        runCatching { this[name]?.asLong ?: 0L }.getOrDefault(0L)

    private fun parseError(raw: String, keyError: Boolean = false): String? {
        // A non-JSON error body yields null, so the caller falls back to its generic message.
        val json = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
        if (keyError) {
            // Unknown codes fall through to the error field.
            when (json?.get("code")?.asString) {
                "invalid" -> return appContext.getString(R.string.error_key_invalid)
                "used" -> return appContext.getString(R.string.error_key_used)
                "expired" -> return appContext.getString(R.string.error_key_expired)
            }
        }
        return json?.get("error")?.asString
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
     * for example, a"b becomes "a\"b".
     */
    private fun jsonString(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * The default client allows 45 seconds for reads and 20 seconds for connecting and
         * writing.
         */
        private fun createClient(): OkHttpClient =
            OkHttpClient.Builder()
                .dns(DohDns.create())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()
    }
}
