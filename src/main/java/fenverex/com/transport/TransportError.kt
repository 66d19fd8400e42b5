/*
 * Failure categories for transports; NONE stands for no failure.
 */
package fenverex.com.transport

enum class TransportError {
    NONE,
    HANDSHAKE,
    TIMEOUT,
    PROBE_REJECT,
    CORE_STOPPED,
}
