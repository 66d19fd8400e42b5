// Stand-in for the phone's TUN device: a Robolectric shadow of VpnService.Builder (Robolectric ships
// none). The String overloads go through InetAddress.getByName (the framework calls libcore's
// parseNumericAddress, absent on the JVM), and establish() hands back a real descriptor (a temp
// file) in place of the system's TUN device. Registered for every run by `shadows=` in
// robolectric.properties; reading ParcelFileDescriptor.fd needs --add-opens=java.base/java.io=ALL-UNNAMED.
package fenverex.com.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)
    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)
    @Implementation protected fun addDnsServer(address: String): VpnService.Builder =
        real.addDnsServer(InetAddress.getByName(address))
    @Implementation protected fun establish(): ParcelFileDescriptor {
        val f = File.createTempFile("tun", ".bin"); f.deleteOnExit()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
