/*
 * Stand-in for the device's TUN (not a real network interface): Robolectric's
 * VpnService.Builder.establish gives no descriptor, so this shadow hands back one end of a real
 * pipe. The builder's address, MTU, DNS and route calls still run in the real Builder, which
 * is kept in lastBuilder for a look at what the service configured; their String forms parse with
 * the JVM's InetAddress, which lacks Android's parseNumericAddress.
 */
package dev.chirp.vpn.stub

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastBuilder = builder
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        return pipe[0]
    }

    companion object {
        @Volatile
        @JvmStatic
        var lastBuilder: VpnService.Builder? = null
    }
}
