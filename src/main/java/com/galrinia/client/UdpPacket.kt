/*
 * Holds one received datagram's text, its sender and the local port it arrived on.
 */
package com.galrinia.client

data class UdpPacket(val message: String, val from: String, val port: Int)
