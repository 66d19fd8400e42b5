// Stand-in for the app's provisioning and licence server, which can't be had here: a small HTTP
// server on 127.0.0.1 with the four calls KryptonProvisionApi makes. It provisions one user per
// device for its one node (nothing passes through it, so none of the free plan is used); as a
// licence server it refuses every key.
package fenverex.com.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ProvisionServer {
    private class User(val email: String, val uuid: String, val usedBytes: Long = 0L)

    private val users = ConcurrentHashMap<String, User>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL to give the app (the `krypton.api.url` setting). */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ProvisionServer = apply {
        server.createContext("/v1/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = runCatching {
            JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        }.getOrNull() ?: return reply(exchange, 400, error("bad request"))
        val deviceId = body["deviceId"]?.asString.orEmpty()
        if (deviceId.isBlank()) return reply(exchange, 400, error("deviceId required"))
        when (exchange.requestURI.path) {
            "/v1/provision" -> {
                // Once per device: a second call answers the same user.
                val user = users.computeIfAbsent(deviceId) {
                    val uuid = UUID.randomUUID().toString()
                    User("user-${uuid.take(8)}@$NODE", uuid)
                }
                reply(exchange, 200, JsonObject().apply {
                    addProperty("email", user.email)
                    addProperty(
                        "shareLink",
                        "vless://${user.uuid}@$NODE:443?encryption=none&type=ws&security=tls" +
                            "&sni=$NODE&host=$NODE&path=%2Fws#$SERVER_NAME",
                    )
                    addProperty("serverName", SERVER_NAME)
                    addProperty("protocol", "VLESS")
                })
            }
            "/v1/status", "/v1/deactivate" -> {
                val user = users[deviceId] ?: return reply(exchange, 404, error("unknown device"))
                reply(exchange, 200, freeStatus(user))
            }
            "/v1/activate" -> reply(exchange, 400, error("invalid key").apply { addProperty("code", "invalid") })
            else -> reply(exchange, 404, error("not found"))
        }
    }

    private fun freeStatus(user: User) = JsonObject().apply {
        addProperty("plan", "free")
        addProperty("needsPayment", false)
        addProperty("usedBytes", user.usedBytes)
        addProperty("limitBytes", FREE_LIMIT_BYTES)
        addProperty("remainingBytes", (FREE_LIMIT_BYTES - user.usedBytes).coerceAtLeast(0L))
        addProperty("expiryTime", 0L)
        addProperty("enabled", true)
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val NODE = "nl-ams.vpn-service.example"
        const val SERVER_NAME = "Amsterdam"
        const val FREE_LIMIT_BYTES = 3L * 1024 * 1024 * 1024
    }
}
