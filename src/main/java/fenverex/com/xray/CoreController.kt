package fenverex.com.xray

import java.lang.reflect.InvocationTargetException

/**
 * Reflective wrapper over libv2ray.CoreController; the library's methods are looked up by name.
 */
class CoreController internal constructor(private val impl: Any) {

    fun startLoop(config: String, tunFd: Int) {
        call("startLoop", arrayOf(String::class.java, Int::class.java), config, tunFd)
    }

    fun stopLoop() {
        call("stopLoop", arrayOf())
    }

    /**
     * Any reflection failure or non-Boolean result reads as false.
     */
    val isRunning: Boolean
        get() = runCatching {
            impl.javaClass.getMethod("getIsRunning").invoke(impl) as? Boolean
        }.getOrNull() == true

    fun queryStats(tag: String, direction: String): Long? {
        // Try per-tag first; fall back to the library's queryAllOutboundTrafficStats(direction)
        // only when the per-tag query fails. A zero is this tag's own idle interval.
        val perTag = runCatching {
            (impl.javaClass.getMethod("queryStats", String::class.java, String::class.java)
                .invoke(impl, tag, direction) as? Number)?.toLong()
        }.getOrNull()
        // If the fallback also fails or is non-positive, 0 is returned, so the result is never null.
        if (perTag != null) return perTag
        return runCatching {
            (impl.javaClass.getMethod("queryAllOutboundTrafficStats", String::class.java)
                .invoke(impl, direction) as? Number)?.toLong()
        }.getOrNull()?.takeIf { it > 0 } ?: 0L
    }

    private fun call(name: String, types: Array<Class<*>>, vararg args: Any?) {
        try {
            impl.javaClass.getMethod(name, *types).invoke(impl, *args)
        } catch (e: InvocationTargetException) {
            // Rethrows the library's own exception instead of the reflection wrapper.
            throw e.targetException ?: e
        }
    }
}
