/*
 * Turns each start command into a running or stopped core. The selected server's guid is read from
 * MMKV, and its config becomes a JSON document with one local SOCKS inbound and one proxy
 * outbound. In VPN mode a device tunnel is opened after the core starts. A stop action, a missing
 * selection and a revoked tunnel all end in stopV2Ray, and both paths broadcast the state that
 * MainViewModel follows.
 */
package com.v2ray.ang.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.tencent.mmkv.MMKV
import com.v2ray.ang.util.MmkvManager
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/** Runs the core for the selected server; in VPN mode it also holds the device's tunnel. */
class V2RayVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val point = V2RayServiceManager.v2rayPoint
        val guid = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER")
        val server = guid?.let { MmkvManager.decodeServerConfig(it) }
        // An unset guid, or a guid whose config no longer decodes, stops the service just like
        // ACTION_STOP.
        if (intent?.action == V2RayServiceManager.ACTION_STOP || server == null) {
            stopV2Ray()
            return START_NOT_STICKY
        }
        val outbound = JSONObject().put("protocol", server.configType).put("tag", "proxy")
            .put("settings", JSONObject().put("address", server.address).put("port", server.port).put("link", server.link))
        val inbound = JSONObject().put("protocol", "socks").put("listen", "127.0.0.1").put("port", 10808)
        point.runLoop(JSONObject().put("remarks", server.remarks)
            .put("inbounds", JSONArray().put(inbound)).put("outbounds", JSONArray().put(outbound)).toString())
        // A restart under START_STICKY arrives with a null intent, so the mode falls back to VPN.
        // Any other value, such as Proxy only, skips the tunnel.
        if ((intent?.getStringExtra(V2RayServiceManager.EXTRA_MODE) ?: "VPN") == "VPN") {
            try {
                tunnel = Builder().setSession(server.remarks).addAddress(InetAddress.getByName("26.26.26.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish()
            } catch (e: Exception) {
                Log.w("ru.ixdenia", "tunnel", e)
            }
        }
        sendState(true)
        return START_STICKY
    }

    override fun onRevoke() = stopV2Ray()

    private fun stopV2Ray() {
        V2RayServiceManager.v2rayPoint.stopLoop()
        tunnel?.close()
        tunnel = null
        sendState(false)
        stopSelf()
    }

    /**
     * setPackage limits the broadcast to this app, matching the not-exported receiver in
     * MainViewModel.
     */
    private fun sendState(running: Boolean) = sendBroadcast(
        Intent(V2RayServiceManager.ACTION_STATE).setPackage(packageName).putExtra(V2RayServiceManager.EXTRA_RUNNING, running)
    )
}
