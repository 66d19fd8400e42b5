/*
 * Reaches the libv2ray library only through reflection: the class is loaded lazily on first use,
 * initCoreEnv and newCoreController are invoked as static methods, and a dynamic proxy adapts the
 * library's callback interface to CoreCallbackHandler. Exceptions thrown inside invoked methods
 * are unwrapped so callers see the library's own error.
 */
package fenverex.com.xray

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal object Libv2ray {

    /**
     * Loaded on first access, so a missing class makes Class.forName throw at that point.
     */
    private val libClass: Class<*> by lazy { Class.forName("libv2ray.Libv2ray") }

    fun initCoreEnv(envPath: String, xudpBaseKey: String) {
        try {
            libClass.getMethod("initCoreEnv", String::class.java, String::class.java)
                .invoke(null, envPath, xudpBaseKey)
        } catch (e: InvocationTargetException) {
            throw e.targetException ?: e
        }
    }

    /** Returns a CoreController wrapping libv2ray.CoreController. */
    fun newCoreController(handler: CoreCallbackHandler): CoreController {
        val callbackClass = Class.forName("libv2ray.CoreCallbackHandler")
        val proxy = Proxy.newProxyInstance(
            callbackClass.classLoader,
            arrayOf(callbackClass),
        ) { _, method, args -> handleCallback(handler, method, args) }
        val controller = try {
            libClass.getMethod("newCoreController", callbackClass).invoke(null, proxy)
        } catch (e: InvocationTargetException) {
            throw e.targetException ?: e
        }
        return CoreController(controller ?: error("Libv2ray.newCoreController вернул null"))
    }

    private fun handleCallback(handler: CoreCallbackHandler, method: Method, args: Array<Any?>?): Any {
        // Any other method name yields 0L; a missing or non-numeric status code becomes 0 and a
        // non-string message becomes null.
        return when (method.name) {
            "startup" -> handler.startup()
            "shutdown" -> handler.shutdown()
            "onEmitStatus" -> handler.onEmitStatus(
                (args?.getOrNull(0) as? Number)?.toLong() ?: 0L,
                args?.getOrNull(1) as? String,
            )
            else -> 0L
        }
    }
}
