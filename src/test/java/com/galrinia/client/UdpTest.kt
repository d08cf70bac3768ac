/*
 * Exercises the UDP side of hostDevice with real sockets on loopback. It covers listening on ports
 * and forwarding datagrams to the page, sending to lists of ports or to a broadcast address,
 * closing ports, reopening them when the network returns, and collecting errors. Listener state
 * lives in top-level properties of UdpInterfaceKt, so it outlives any one activity, and each test
 * closes every port afterwards. Received datagrams reach the page asynchronously, so tests poll
 * with pageGets. Some tests read the private listeners map and lock by reflection so they can
 * break a socket on purpose.
 */
package com.galrinia.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.wifi.WifiManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** All traffic here stays on the loopback range. */
@RunWith(RobolectricTestRunner::class)
class UdpTest {
    private val activity = launchMainActivity()
    private val hostDevice = activity.hostDevice()

    @After
    fun closeAll() = hostDevice.closeUdpPort("")

    /**
     * Binds port 0 to get a port the system has free, then releases it for the test to use.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    private fun send(message: String, port: Int) = DatagramSocket().use {
        // message.length counts characters, which equals the byte count only for ASCII text such
        // as these test messages.
        it.send(DatagramPacket(message.toByteArray(), message.length, InetAddress.getLoopbackAddress(), port))
    }

    /** Waits in short steps, running the main looper, until the page gets the datagram. */
    private fun pageGets(message: String, port: Int, millis: Long = 3000): Boolean {
        // The expected reply carries the text, the loopback sender and the port the datagram was
        // sent to, in the exact JSON form the app is expected to write.
        val expected = deviceMessage("udp", "{\"message\":\"$message\",\"from\":\"127.0.0.1\",\"port\":$port}")
        val end = System.currentTimeMillis() + millis
        // Each pass idles the main looper through lastDeviceMessage, so a posted reply gets
        // delivered. false after millis means the reply never arrived.
        while (System.currentTimeMillis() < end) {
            if (activity.lastDeviceMessage() == expected) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun DatagramSocket.receiveText(): String {
        // Three seconds bounds the wait, so a lost datagram fails the test with a timeout instead
        // of hanging it.
        soTimeout = 3000
        // A 100-byte buffer fits the short test messages; longer datagrams would be cut.
        val packet = DatagramPacket(ByteArray(100), 100)
        receive(packet)
        return String(packet.data, 0, packet.length)
    }

    /**
     * A port counts as free when a new socket can bind it, which shows whether the app still holds
     * the port.
     */
    private fun isFree(port: Int) = runCatching { DatagramSocket(port).close() }.isSuccess

    @Test
    fun listenAndReceive() {
        val port = freePort()
        assertEquals(port, hostDevice.listenOnUdpPort("$port"))
        // Given a new free port first and the already listened port second, the test expects the
        // second one back.
        assertEquals(port, hostDevice.listenOnUdpPort("${freePort()},$port"))
        send("hello", port)
        assertTrue(pageGets("hello", port))
    }

    @Test
    fun sendToEachPort() {
        DatagramSocket(0).use { first ->
            DatagramSocket(0).use { second ->
                assertEquals("127.0.0.1", hostDevice.sendUdpMessage("ping", "127.0.0.1", "${first.localPort},${second.localPort}"))
                assertEquals("ping", first.receiveText())
                assertEquals("ping", second.receiveText())
            }
        }
    }

    @Test
    fun sendingLeavesNoSocketOpen() {
        DatagramSocket(0).use { receiver ->
            val openFiles = File("/proc/self/fd").list()!!.size
            repeat(50) { hostDevice.sendUdpMessage("x", "127.0.0.1", "${receiver.localPort}") }
            assertTrue(File("/proc/self/fd").list()!!.size < openFiles + 10)
        }
    }

    @Test
    fun broadcastFromLinkPropertiesElseDhcpInfo() {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
        DatagramSocket(0).use { receiver ->
            val port = "${receiver.localPort}"
            // The target * asks for a broadcast address. With no link properties set, it is worked
            // out from the DHCP address and netmask.
            shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f; netmask = 0x000000ff })
            assertEquals("127.255.255.255", hostDevice.sendUdpMessage("dhcp", "*", port))
            assertEquals("dhcp", receiver.receiveText())

            // No netmask: the bytes that the gateway shares with the address make it
            shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f; gateway = 0xfe00007f.toInt() })
            assertEquals("127.0.0.255", hostDevice.sendUdpMessage("gateway", "*", port))
            assertEquals("gateway", receiver.receiveText())

            // Once link properties exist they take precedence over DHCP. The broadcast comes from
            // the /16 route prefix, with its last two bytes set to 255, not from the /24 link
            // address.
            shadowOf(connectivityManager).setLinkProperties(connectivityManager.activeNetwork, LinkProperties().apply {
                addRoute(RouteInfo(IpPrefix("127.0.0.0/16")))
                addLinkAddress(LinkAddress("192.0.2.15/24"))
            })
            assertEquals("127.0.255.255", hostDevice.sendUdpMessage("link", "*", port))
            assertEquals("link", receiver.receiveText())
        }
    }

    @Test
    fun closeGivenPortsThenAll() {
        val first = freePort()
        val second = freePort()
        hostDevice.listenOnUdpPort("$first")
        hostDevice.listenOnUdpPort("$second")

        // Closing one port frees only that port; the other stays bound.
        hostDevice.closeUdpPort("$first")
        assertTrue(isFree(first))
        assertFalse(isFree(second))

        hostDevice.closeUdpPort("")
        assertTrue(isFree(second))
        send("late", second)
        // After every port is closed, a datagram to the old port must not reach the page; 400 ms
        // is enough of a wait to show that nothing arrives.
        assertFalse(pageGets("late", second, 400))
    }

    @Test
    fun listenAndCloseWhileThePollRuns() {
        val port = freePort()
        // Opening and closing another port in a tight loop for a second checks that changes to the
        // listener set, made while it is being polled, do not stop the first port from receiving.
        hostDevice.listenOnUdpPort("$port")
        val other = freePort()
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) {
            hostDevice.listenOnUdpPort("$other")
            hostDevice.closeUdpPort("$other")
        }
        send("still", port)
        assertTrue(pageGets("still", port))
    }

    private fun fileLevel(name: String) =
        Class.forName("com.galrinia.client.UdpInterfaceKt").getDeclaredField(name).apply { isAccessible = true }.get(null)

    @Test
    fun portWhoseRecreateFailsReopensWithTheNetwork() {
        val port = freePort()
        hostDevice.listenOnUdpPort("$port")
        // Drains earlier errors so that the loop below sees only new ones.
        hostDevice.getErrors()
        val listener = (fileLevel("listeners") as Map<*, *>)[port]!!
        // The lock is held while the listener's socket is closed and the port is bound here, so
        // the listener cannot recreate its socket in between; its recreate attempt then fails on
        // the taken port.
        val blocker = synchronized(fileLevel("lock")!!) {
            (listener.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(listener) as DatagramSocket).close()
            DatagramSocket(port)
        }
        var errors = ""
        val end = System.currentTimeMillis() + 3000
        // getErrors reports each error only once, so errors are gathered as they come; the loop
        // stops at the first Recreate error or after three seconds.
        while (!errors.contains("Recreate") && System.currentTimeMillis() < end) {
            errors += hostDevice.getErrors()
            Thread.sleep(20)
        }
        assertTrue(errors.contains("Receive: java.net.SocketException"))
        blocker.close()

        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With the blocker released, a network-available callback is expected to reopen the port
        // whose recreate failed.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        send("again", port)
        assertTrue(pageGets("again", port))
    }

    @Test
    fun errorsAreReportedOnceAndKeptToTheLast100() {
        hostDevice.getErrors()
        DatagramSocket(0).use { taken ->
            assertEquals(0, hostDevice.listenOnUdpPort("${taken.localPort}"))
            assertTrue(hostDevice.getErrors().startsWith("Listen ${taken.localPort}: java.net.BindException"))
            assertEquals("", hostDevice.getErrors())
        }

        // The range 65536 to 65700 is 165 invalid ports, each of which fails. Only the last 100
        // errors are kept, so the first kept one ends in 65601 and the last in 65700, and the
        // return value is empty.
        assertEquals("", hostDevice.sendUdpMessage("x", "127.0.0.1", "65536-65700"))
        val errors = hostDevice.getErrors().split("\n")
        assertEquals(100, errors.size)
        assertTrue(errors.first().endsWith(":65601"))
        assertTrue(errors.last().endsWith(":65700"))
    }

    @Test
    fun networkLossClosesAndReturnReopens() {
        val port = freePort()
        hostDevice.listenOnUdpPort("$port")
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork!!
        val callbacks = shadowOf(connectivityManager).networkCallbacks
        // Exactly one callback is registered, so the onLost and onAvailable calls below reach only
        // that handler.
        assertEquals(1, callbacks.size)

        // Losing the network closes the listening socket, which frees the port. When the network
        // is available again the port is rebound, and receiving works once more.
        callbacks.forEach { it.onLost(network) }
        assertTrue(isFree(port))
        callbacks.forEach { it.onAvailable(network) }
        assertFalse(isFree(port))
        send("back", port)
        assertTrue(pageGets("back", port))
    }

    @Test
    fun portsFromStringRules() {
        // Ranges expand inclusively, and duplicates are dropped while first-seen order is kept.
        // Spaces after commas are allowed, and a reversed range gives nothing. A non-number throws
        // NumberFormatException, and a range with two dashes throws IllegalArgumentException.
        assertArrayEquals(arrayOf(5000, 5010, 5011, 5012), portsFromString("5000,5010-5012"))
        assertArrayEquals(arrayOf(5000, 5001), portsFromString("5000, 5000-5001"))
        assertArrayEquals(arrayOf<Int>(), portsFromString("5002-5000"))
        assertThrows(NumberFormatException::class.java) { portsFromString("5000,x") }
        assertThrows(IllegalArgumentException::class.java) { portsFromString("1-2-3") }
    }
}
