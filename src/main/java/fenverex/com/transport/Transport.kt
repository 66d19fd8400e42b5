/*
 * Lifecycle contract for a tunnel backend bound to one transport kind.
 */
package fenverex.com.transport

interface Transport {
    val kind: TransportKind
    fun buildConfig(profile: NodeProfile): String
    fun connect(profile: NodeProfile)
    fun startTunnel()
    fun stop()
    fun health(): HealthSnapshot
}
