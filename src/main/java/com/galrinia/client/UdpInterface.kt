/*
 * Receives and sends UDP text datagrams, polling every open port from one shared Timer thread. The
 * timer, listener map, pending-port set, error set and lock are top-level, so every UdpInterface
 * instance in the process shares them. listenOn adds a UdpListener and starts the timer with the
 * first one, and each tick drains the listeners into the callback. closePort stops the timer when
 * the map empties. Default-network callbacks close ports on loss and reopen them through
 * pendingListenPorts. Most failures are not thrown to callers; they are recorded as text and
 * drained by getErrors.
 */
package com.galrinia.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.LinkedList
import java.util.Timer
import kotlin.concurrent.timerTask

private var timer: Timer? = null
/**
 * Open sockets keyed by local port. They are written only under lock, and onHit iterates them on
 * the timer thread while holding it.
 */
private val listeners: MutableMap<Int, UdpListener> = mutableMapOf<Int, UdpListener>()
/**
 * Ports that should be open but are not, either because a network loss closed them or because
 * reopening failed. onNetworkAvailable retries them when a network appears.
 */
private val pendingListenPorts: MutableSet<Int> = mutableSetOf()

private val errors = LimitedSizeSet<String>(100)
/**
 * Guards listeners, pendingListenPorts, errors and the per-tick poll. JVM monitors are reentrant,
 * so code that already holds it can call listenOn and closePort.
 */
private val lock = Any()

/**
 * Manages UDP (de)multiplexing with a single thread
 */
class UdpInterface(
    private val applicationContext: Context,
    private val callback: (port: Int, from: String, message: String) -> Unit
) {
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            onNetworkAvailable(true)
        }

        override fun onLost(network: Network) {
            onNetworkAvailable(false)
        }
    }

    init {
        (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(networkCallback)
    }

    // On availability, each pending port is reopened on its own. If listenOn returns 0 or throws,
    // the port goes back into pendingListenPorts for the next event. On loss, every open port is
    // closed and marked pending, even if closing threw, so the same ports return with the network.
    private fun onNetworkAvailable(available: Boolean) {
        synchronized(lock) {
            if (available) {
                // The ports are copied before clearing, because listenOn and the catch block write
                // to pendingListenPorts inside this loop.
                val ports = pendingListenPorts.toTypedArray()
                pendingListenPorts.clear()
                for (port in ports) {
                    try {
                        if (listenOn(arrayOf(port)) == 0) throw IllegalStateException("No socket")
                    } catch (ex: Exception) {
                        errors.add("Listen on $port: $ex")
                        pendingListenPorts.add(port)
                    }
                }
            } else {
                // The keys are copied because closePort removes entries from listeners while this
                // loop runs.
                val ports = listeners.keys.toTypedArray()
                for (port in ports) {
                    try {
                        closePort(arrayOf(port))
                    } catch (ex: Exception) {
                        errors.add("Close $port: $ex")
                    }
                    pendingListenPorts.add(port)
                }
            }
        }
    }

    // One datagram's sender address and text. As a data class, equal sender and text compare
    // equal, and onHit relies on that to drop duplicates within a tick.
    data class ReceivedData(
        val from: String,
        val message: String
    )

    // Replaces any existing timer, then runs onHit under the lock at once and again with a 100 ms
    // delay between runs, on the Timer's background thread.
    private fun start() {
        if (timer != null) {
            stop()
        }
        timer = Timer()
        timer!!.schedule(timerTask {
            synchronized(lock) {
                onHit()
            }
        }, 0, 100)
    }

    // Cancelling stops later runs, and any error is ignored, so the field is cleared in every
    // case.
    private fun stop() {
        if (timer != null) {
            try {
                timer!!.cancel()
            } catch (_: Exception) {
            }
            timer = null
        }
    }

    // Each tick reads up to 100 datagrams per port. The 1 ms socket timeout makes receive return
    // null almost at once on an idle port, which ends that port's batch. Ports whose receive threw
    // are recreated after the loop, because closing and reopening inside it would change listeners
    // during iteration.
    private fun onHit() {
        val failed = mutableMapOf<Int, String>()
        for ((port, listener) in listeners) {
            val received = LinkedList<ReceivedData>()
            for (i in 1..100) {
                try {
                    val data = listener.receive()
                    if (data != null) {
                        // A repeat of the same sender and text within one batch is dropped, so
                        // three identical packets in one tick reach the callback once.
                        if (!received.contains(data)) {
                            received.addLast(data)
                        }
                    } else {
                        break
                    }
                } catch (ex: Exception) {
                    failed[port] = "Receive: $ex"
                    break
                }
            }
            // Datagrams are delivered in arrival order, and the callback runs on the timer thread
            // with the lock held.
            while (true) {
                val data = received.pollFirst()
                if (data != null) {
                    callback(port, data.from, data.message)
                } else {
                    break
                }
            }
        }
        for ((port, error) in failed) {
            try {
                // If this was the only port, closePort stops the timer and listenOn starts a new
                // one, as the map size goes from one to zero and back to one.
                closePort(arrayOf(port))
                if (listenOn(arrayOf(port)) == 0) throw IllegalStateException("No socket")
            } catch (ex: Exception) {
                // Both the receive error and the recreate error are kept, and the port waits in
                // pendingListenPorts for the next network availability.
                errors.add(error)
                errors.add("Recreate: $ex")
                pendingListenPorts.add(port)
            }
        }
    }

    // Reads the active network's link properties and takes the broadcast address from the first
    // IPv4 route with a non-zero prefix. Returns null when there are no properties, when no
    // non-loopback address exists, or when any step throws. Gateway and broadcast may each be null
    // in the result.
    fun networkInfo(): NetworkInfo? {
        try {
            val connectivityManager = applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val properties = connectivityManager.getLinkProperties(network)
            if (properties != null) {
                var broadcast: InetAddress? = null
                var ip: InetAddress? = null
                for (route in properties.routes) {
                    // A zero prefix marks a default route rather than a subnet, and
                    // calculateBroadcastAddress needs a prefix of at least 1.
                    if (route.destination.prefixLength != 0 &&
                        route.destination.address is Inet4Address
                    ) {
                        broadcast = calculateBroadcastAddress(
                            route.destination.address as Inet4Address,
                            route.destination.prefixLength
                        )
                        break
                    }
                }
                // The default route's next hop is the gateway
                val gateway = properties.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway
                // First pass (only with an IPv4 subnet route) accepts IPv4 only, later passes any non-loopback address
                loop@ for (f in if (broadcast != null) 0..2 else 1..2) {
                    for (address in properties.linkAddresses) {
                        if (!address.address.isLoopbackAddress &&
                            (f > 0 || address.address is Inet4Address)
                        ) {
                            ip = address.address
                            break@loop
                        }
                    }
                }
                if (ip != null) {
                    return NetworkInfo(
                        ip,
                        gateway,
                        broadcast
                    )
                }
            }
        } catch (ex: Exception) {
            errors.add("NetInfo: $ex")
        }
        return null
    }

    private fun calculateBroadcastAddress(ipAddress: Inet4Address, prefixLength: Int): InetAddress {
        val ip = ipAddress.address
        val mask = -1 shl (32 - prefixLength) // 255.255.255.0 for /24
        // Each byte is masked with 0xFF before the shift, so a signed byte such as 0xC0 does not
        // spread sign bits into the higher octets.
        var ipInt = (ip[0].toInt() and 0xFF shl 24) or (ip[1].toInt() and 0xFF shl 16) or
                (ip[2].toInt() and 0xFF shl 8) or (ip[3].toInt() and 0xFF)
        ipInt = ipInt or (mask.inv())
        val broadcastBytes = byteArrayOf(
            ((ipInt shr 24) and 0xFF).toByte(),
            ((ipInt shr 16) and 0xFF).toByte(),
            ((ipInt shr 8) and 0xFF).toByte(),
            (ipInt and 0xFF).toByte()
        )
        return InetAddress.getByAddress(broadcastBytes)
    }

    // Prefers the broadcast found in the link properties. Otherwise it falls back to Wi-Fi DHCP
    // info, whose ints hold the first octet in the lowest byte, so octets are read by shifting i*8
    // from low to high.
    private fun getBroadcastAddress(): InetAddress {
        networkInfo()?.broadcastAddress?.let { return it }
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcpInfo = wifiManager.dhcpInfo
        var netmask = dhcpInfo.netmask
        if (netmask == 0) {
            val gateway = dhcpInfo.gateway
            val ip = dhcpInfo.ipAddress
            for (i in 0..3) {
                netmask += (if (((gateway shr (i * 8)) and 0xff).toByte() == ((ip shr (i * 8)) and 0xff).toByte()) 255 else 0) shl (i * 8)
            }
        }
        // Keeps the network bits of the address and sets all host bits. With the example above,
        // the result is 192.168.1.255.
        val broadcast = (dhcpInfo.ipAddress and netmask) or netmask.inv()
        val broadcastBytes = ByteArray(4)
        for (i in 0..3) {
            broadcastBytes[i] = ((broadcast shr (i * 8)) and 0xff).toByte()
        }
        return InetAddress.getByAddress(broadcastBytes)
    }

    // Returns the first given port that is already open. Otherwise it opens the first port that
    // binds and returns it, or returns 0 if none could. For [5000, 5001] with 5000 held by another
    // socket, 5001 is bound and returned.
    fun listenOn(ports: Array<Int>): Int {
        synchronized(lock) {
            try {
                for (port in ports) {
                    if (listeners[port] != null) return port
                }
                for (port in ports) {
                    if (listeners[port] == null) {
                        val listener = try {
                            UdpListener(port)
                        } catch (ex: Exception) {
                            errors.add("Listen $port: $ex")
                            null
                        }
                        if (listener != null) {
                            listeners[port] = listener
                            // Only the change from empty to one listener starts the timer; the
                            // running poll picks up later ports.
                            if (listeners.size == 1) {
                                start()
                            }
                            return port
                        }
                    }
                }
            } catch (ex: Exception) {
                errors.add("Listen: $ex")
            }
            return 0
        }
    }

    // Closes the given ports, or every open port when ports is null, and also forgets them as
    // pending so no network event reopens them. Close errors are ignored, and the entry is removed
    // anyway.
    fun closePort(ports: Array<Int>?) {
        synchronized(lock) {
            for (port in ports ?: listeners.keys.toTypedArray()) {
                val listener = listeners[port]
                if (listener != null) {
                    try {
                        listener.close()
                    } catch (_: Exception) {
                    }
                    listeners.remove(port)
                }
                // Checked after each port, so the timer stops as soon as the last listener is
                // removed. Ports that were not open are skipped.
                if (listeners.isEmpty()) {
                    stop()
                }
            }
            if (ports == null) {
                pendingListenPorts.clear()
            } else {
                pendingListenPorts.removeAll(ports)
            }
        }
    }

    // Send the message over UDP
    fun sendUdpMessage(messageStr: String, host: String, ports: Array<Int>): String {
        // Host "*" means the subnet broadcast address; any other host is resolved by name. Each
        // port gets its own send. The result is the target's numeric address if at least one send
        // succeeded, and an empty string if all sends failed or the address could not be found.
        try {
            var broadcast = false
            val address: InetAddress
            if (host == "*") {
                // Broadcast UDP packet
                broadcast = true
                address = getBroadcastAddress()
            } else {
                address = InetAddress.getByName(host)
            }
            var sent = false
            for (port in ports) {
                try {
                    // A new socket per port, bound to an ephemeral local port and closed after the send.
                    DatagramSocket().use { socket ->
                        // Convert the message to a byte array
                        val sendData = messageStr.toByteArray()
                        // Sending to a broadcast address needs SO_BROADCAST enabled on the socket.
                        socket.broadcast = broadcast
                        // Create a datagram packet to send as UDP
                        val sendPacket = DatagramPacket(sendData, sendData.size, address, port)
                        socket.send(sendPacket)
                    }
                    sent = true
                } catch (ex: Exception) {
                    errors.add("Broadcast: $ex")
                }
            }
            return if (sent) address.hostAddress ?: host else ""
        } catch (ex: Exception) {
            errors.add("Send UDP: $ex")
            return ""
        }
    }

    // Each message is returned once, because the set is emptied under the same lock that copied
    // it.
    fun getErrors(): Array<String> {
        val arr: Array<String>
        synchronized(lock) {
            arr = errors.toTypedArray()
            errors.clear()
        }
        return arr
    }

    // Stops polling and closes every port, which also clears the pending ports.
    fun close() {
        stop()
        closePort(null)
    }
}
