/*
 * Turns pasted or fetched text into stored data. A lone http(s) URL becomes a subscription, while
 * other text is parsed line by line into ServerConfig values and handed to MmkvManager. The legacy
 * preference goes through the same import once, with no subscription id.
 */
package com.v2ray.ang.util

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import com.v2ray.ang.dto.ServerConfig
import com.v2ray.ang.dto.SubscriptionItem
import java.util.UUID
import org.json.JSONObject

object AngConfigManager {
    /** Share links that earlier versions kept in the default shared preferences. */
    private const val KEY_LEGACY_CONFIGS = "pref_legacy_configs"

    /**
     * An http(s) URL becomes a new enabled subscription; otherwise each share link line becomes a server of subid,
     * replacing that subscription's servers unless append. Returns how many came in.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        if (server.isNullOrBlank()) return 0
        val text = server.trim()
        if (Utils.isValidUrl(text)) {
            // The id is the current time in ms plus eight characters of a random UUID, so two
            // imports in the same millisecond still differ. Nothing is fetched here.
            val id = "${System.currentTimeMillis()}${UUID.randomUUID().toString().take(8)}"
            // When the URL has no host, the remarks fall back to the whole URL.
            MmkvManager.encodeSubscription(id, SubscriptionItem(Uri.parse(text).host ?: text, text))
            return 1
        }
        val configs = text.lines().mapNotNull { parseLink(it.trim(), subid) }
        // This check comes before removal, so text without any usable link leaves the
        // subscription's servers as they were.
        if (configs.isEmpty()) return 0
        if (!append) MmkvManager.removeServerViaSubid(subid)
        MmkvManager.addServerConfigs(configs)
        return configs.size
    }

    private fun parseLink(link: String, subid: String): ServerConfig? = try {
        // A line without "://" yields "", which falls to the else branch and is skipped.
        val scheme = link.substringBefore("://", "")
        when (scheme) {
            "vmess" -> {
                // A body that isn't base64 decodes to "", and JSONObject then throws. A missing
                // add or port also throws, and the catch turns either case into a skipped line.
                val json = JSONObject(Utils.decode(link.substringAfter("://")))
                ServerConfig(scheme, json.optString("ps"), json.getString("add"), json.getInt("port"), subid, link)
            }
            "vless", "trojan", "ss" -> {
                val uri = Uri.parse(link)
                // A missing port reads as -1. Uri returns the fragment percent-decoded, so %20
                // becomes a space in the remarks.
                if (uri.host.isNullOrEmpty() || uri.port < 0) null
                else ServerConfig(scheme, uri.fragment ?: "", uri.host!!, uri.port, subid, link)
            }
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    /** null when there is no legacy configuration; otherwise imports it once and tells whether any server came in. */
    fun migrateLegacyConfig(context: Context): Boolean? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val legacy = prefs.getString(KEY_LEGACY_CONFIGS, null) ?: return null
        val count = importBatchConfig(legacy, "", true)
        // The key is removed even when nothing parsed, so a bad legacy value is tried once and
        // then reported as false.
        prefs.edit().remove(KEY_LEGACY_CONFIGS).apply()
        return count > 0
    }
}
