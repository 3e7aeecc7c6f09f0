/*
 * Holds the single core object and the action and extra names shared by the service, its callers
 * and the state receiver. startV2Ray reads the stored mode, which defaults to VPN when unset, and
 * hands it to the service as an extra.
 */
package com.v2ray.ang.service

import android.content.Context
import android.content.Intent
import com.tencent.mmkv.MMKV
import libv2ray.V2RayPoint

object V2RayServiceManager {
    const val ACTION_STOP = "ru.ixdenia.action.STOP"
    const val ACTION_STATE = "ru.ixdenia.action.STATE"
    const val EXTRA_RUNNING = "running"
    const val EXTRA_MODE = "mode"

    /** The core, one per process. */
    val v2rayPoint = V2RayPoint()

    fun serviceIntent(context: Context) = Intent(context, V2RayVpnService::class.java)

    /** Starts the service for the selected server in the mode of pref_mode (unset: VPN). */
    fun startV2Ray(context: Context) {
        val mode = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).decodeString("pref_mode") ?: "VPN"
        context.startService(serviceIntent(context).putExtra(EXTRA_MODE, mode))
    }
}
