/*
 * All storage goes through three MMKV stores opened in MULTI_PROCESS_MODE on every access. MAIN
 * holds the ordered guid list plus each server's Gson JSON, SUB holds subscriptions, and
 * SERVER_AFF holds ping results keyed by guid. Servers reach their subscription only through
 * subscriptionId, so removing a subscription walks the whole list.
 */
package com.v2ray.ang.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.v2ray.ang.dto.ServerAffiliationInfo
import com.v2ray.ang.dto.ServerConfig
import com.v2ray.ang.dto.SubscriptionItem
import java.util.UUID

/** Servers in MMKV "MAIN" (their order under KEY_SERVERS, each config under its guid), subscriptions in "SUB". */
object MmkvManager {
    private const val KEY_SERVERS = "ANG_CONFIGS"
    private val gson = Gson()
    private val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE)
    private val affStorage get() = MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE)

    /**
     * An unset list decodes to an empty mutable list.
     */
    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_SERVERS)?.let { gson.fromJson(it, Array<String>::class.java).toMutableList() } ?: mutableListOf()

    private fun encodeServerList(list: List<String>) = mainStorage.encode(KEY_SERVERS, gson.toJson(list))

    fun decodeServerConfig(guid: String): ServerConfig? =
        mainStorage.decodeString(guid)?.let { gson.fromJson(it, ServerConfig::class.java) }

    /** Stores each config under a new guid and appends them to the server list, written once. */
    fun addServerConfigs(configs: List<ServerConfig>) {
        // Guids are random UUIDs without dashes. Each config is written before the list names it.
        val guids = configs.map { config ->
            UUID.randomUUID().toString().replace("-", "").also { mainStorage.encode(it, gson.toJson(config)) }
        }
        encodeServerList(decodeServerList() + guids)
    }

    fun removeServerViaSubid(subid: String) {
        val list = decodeServerList()
        // filter builds its own list, so removing from list inside forEach doesn't disturb the
        // loop. Guids whose config won't decode are kept, and their ping results are deleted with
        // them.
        list.filter { decodeServerConfig(it)?.subscriptionId == subid }.forEach {
            mainStorage.removeValueForKey(it)
            affStorage.removeValueForKey(it)
            list.remove(it)
        }
        encodeServerList(list)
    }

    /**
     * One pair per key in SUB: the subscription id and its decoded item.
     */
    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        subStorage.allKeys().orEmpty().map { it to gson.fromJson(subStorage.decodeString(it), SubscriptionItem::class.java) }

    fun encodeSubscription(subid: String, item: SubscriptionItem) = subStorage.encode(subid, gson.toJson(item))

    /** Drops the subscription and its servers. */
    fun removeSubscription(subid: String) {
        subStorage.removeValueForKey(subid)
        removeServerViaSubid(subid)
    }

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        affStorage.decodeString(guid)?.let { gson.fromJson(it, ServerAffiliationInfo::class.java) }

    fun encodeServerTestDelayMillis(guid: String, testDelay: Long) =
        affStorage.encode(guid, gson.toJson(ServerAffiliationInfo(testDelay)))

    /** Orders the stored servers by ping, unpinged and failed last. */
    fun sortByTestResults() = encodeServerList(
        decodeServerList().sortedBy { guid -> decodeServerAffiliationInfo(guid)?.testDelay?.takeIf { it >= 0 } ?: Long.MAX_VALUE }
    )
}
