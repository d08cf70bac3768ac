/*
 * Wraps one bound UDP socket that is polled rather than blocked on. A 1 ms read timeout turns an
 * idle socket into a null result, and one buffer and packet are reused for every read.
 */
package com.galrinia.client

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

internal class UdpListener(
    port: Int
) {
    private val socket = DatagramSocket(port)
    private val buffer = ByteArray(64 * 1000)
    private val packet: DatagramPacket = DatagramPacket(buffer, buffer.size)

    init {
        socket.setSoTimeout(1)
    }

    fun close() {
        socket.close()
    }

    fun receive(): UdpInterface.ReceivedData? {
        try {
            socket.receive(packet)
            // Decodes only the received length, because the shared buffer may still hold bytes
            // from an earlier, longer datagram.
            val receivedMessage = String(packet.data, 0, packet.length)
            return UdpInterface.ReceivedData(
                packet.address.hostAddress ?: "",
                receivedMessage
            )
        } catch (_: SocketTimeoutException) {
            return null
        }
    }
}
