/*
 * Starts LocalDohStub with two DoH URLs on loopback: the first answers 500, and the second answers
 * with a canned DNS packet. The test sends UDP queries to the port that start() returns. It checks
 * that the reply is the upstream body carrying the asker's query id, that the failing endpoint is
 * skipped, and that a repeated question is answered without any further HTTP request.
 */
package fenverex.com

import fenverex.com.vpn.LocalDohStub
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DNS over UDP on loopback, answered through DoH endpoints on this machine. */
@RunWith(RobolectricTestRunner::class)
class LocalDohStubTest {
    /**
     * start() binds each mock server to a port at construction, before the stub needs their URLs.
     * stop() shuts both down.
     */
    private val failing = MockWebServer().apply { start() }
    private val doh = MockWebServer().apply { start() }
    /**
     * The order of the list matters: the failing endpoint is tried first.
     */
    private val stub = LocalDohStub(null, listOf(failing, doh).map { "http://127.0.0.1:${it.port}/dns-query" })

    // A query for example.com, A, with the given id; the answer holds one more byte as its "record".
    private fun query(id: Int) = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
        "\u0007example\u0003com\u0000".toByteArray() + byteArrayOf(0, 1, 0, 1)
    /**
     * The upstream reply carries id 0x7777 and one extra byte, 42. This lets the test see that the
     * stub returns the upstream body with only the first two bytes replaced.
     */
    private val upstream = query(0x7777) + byteArrayOf(42)

    @After
    fun stop() {
        stub.stop()
        failing.shutdown()
        doh.shutdown()
    }

    /**
     * Sends one query from an ephemeral socket and waits up to 10 seconds for the reply.
     */
    private fun ask(port: Int, id: Int): ByteArray = DatagramSocket().use { socket ->
        socket.soTimeout = 10_000
        // The id is written big-endian, so 0x1234 becomes the bytes 0x12, 0x34.
        val q = query(id)
        socket.send(DatagramPacket(q, q.size, InetSocketAddress("127.0.0.1", port)))
        val reply = DatagramPacket(ByteArray(512), 512)
        socket.receive(reply)
        // Trims the 512-byte buffer to the length actually received.
        reply.data.copyOf(reply.length)
    }

    @Test
    fun answersUnderTheQueryIdFromTheFirstWorkingEndpointThenFromCache() {
        failing.enqueue(MockResponse().setResponseCode(500))
        doh.enqueue(MockResponse().setHeader("Content-Type", "application/dns-message").setBody(Buffer().write(upstream)))
        // start() returns the UDP port it bound.
        val port = stub.start()

        val first = ask(port, 0x1234)
        // The expected reply is the asker's id followed by upstream from index 2 onward.
        assertArrayEquals(byteArrayOf(0x12, 0x34) + upstream.copyOfRange(2, upstream.size), first)
        val request = doh.takeRequest()
        // substringBefore(';') accepts a Content-Type that carries parameters.
        assertEquals("application/dns-message", request.getHeader("Content-Type")?.substringBefore(';'))
        // The stub forwards the query exactly as it was asked, including the asker's id.
        assertArrayEquals(query(0x1234), request.body.readByteArray())

        // The same question under another id: from the cache, no second request.
        val second = ask(port, 0x0a0b)
        assertArrayEquals(byteArrayOf(0x0a, 0x0b) + upstream.copyOfRange(2, upstream.size), second)
        // Both counts stay at 1: the cached answer is served without trying either endpoint again.
        assertEquals(1, doh.requestCount)
        assertEquals(1, failing.requestCount)
    }
}
