/*
 * Device IP address with optional gateway and broadcast addresses.
 */
package com.galrinia.client

import java.net.InetAddress

data class NetworkInfo(val ipAddress: InetAddress, val gateway: InetAddress?, val broadcastAddress: InetAddress?)
