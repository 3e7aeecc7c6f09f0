/*
 * Plain data classes that Gson stores as JSON in MMKV: subscriptions, servers parsed from share
 * links, a server paired with its guid, and ping results.
 */
package com.v2ray.ang.dto

data class SubscriptionItem(val remarks: String = "", val url: String = "", val enabled: Boolean = true)

/** One server, as imported from its share link. */
data class ServerConfig(
    val configType: String,
    val remarks: String,
    val address: String,
    val port: Int,
    val subscriptionId: String,
    val link: String,
)

data class ServersCache(val guid: String, val config: ServerConfig)

/** The TCP ping result in ms, -1 when it failed. */
data class ServerAffiliationInfo(val testDelay: Long) {
    /**
     * A failed ping reads as "-1ms".
     */
    val testDelayString get() = "${testDelay}ms"
}
