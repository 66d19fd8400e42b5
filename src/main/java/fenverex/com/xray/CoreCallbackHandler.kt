/*
 * Receives startup, shutdown and status callbacks forwarded by Libv2ray's reflective proxy.
 */
package fenverex.com.xray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String?): Long
}
