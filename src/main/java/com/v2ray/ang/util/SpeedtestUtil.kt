/*
 * Reports the core library's version and times a plain TCP connect. The clock starts before the
 * host lookup, so DNS time counts too, and the 3000 ms timeout caps each attempt.
 */
package com.v2ray.ang.util

import java.net.InetSocketAddress
import java.net.Socket
import libv2ray.Libv2ray

object SpeedtestUtil {
    fun getLibVersion(): String = Libv2ray.checkVersionX()

    /** The time to open a TCP connection in ms, -1 when it fails or times out. */
    fun tcping(address: String, port: Int): Long = try {
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(address, port), 3000) }
        System.currentTimeMillis() - start
    } catch (e: Exception) {
        -1L
    }
}
