/*
 * Wraps the base context with LocaleHelper before passing it to Application, then calls
 * V2rayEnv.ensureInitialized once the app is created.
 */
package fenverex.com

import android.app.Application
import android.content.Context
import fenverex.com.locale.LocaleHelper
import fenverex.com.vpn.V2rayEnv

class KryptonApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        V2rayEnv.ensureInitialized(this)
    }
}
