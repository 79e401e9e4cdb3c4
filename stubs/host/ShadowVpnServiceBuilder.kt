/*
 * Host stand-in for the system side of VpnService.Builder (a Robolectric shadow, registered in
 * robolectric.properties). Robolectric's builder can't parse addresses given as strings and its
 * establish() hands back nothing; here the builder records the interface it is given and establish()
 * hands back a file descriptor, as the system does. Not app code.
 */
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val parts = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record("dns $address")

    @Implementation
    fun addSearchDomain(domain: String): VpnService.Builder = record("search $domain")

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = record("mtu $mtu")

    @Implementation
    fun setSession(session: String): VpnService.Builder = record("session $session")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established += parts.joinToString(", ")
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun record(part: String): VpnService.Builder {
        parts += part
        return builder
    }

    companion object {
        /** Each interface established so far, as "address .., route .., dns .., mtu .., session ..". */
        val established = CopyOnWriteArrayList<String>()
    }
}

/**
 * Host stand-in for handing a descriptor over: Robolectric's ParcelFileDescriptor can't detach its
 * descriptor on the JVM, so detachFd() here hands back its number as the system would.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableFileDescriptor : org.robolectric.shadows.ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = fd
}
