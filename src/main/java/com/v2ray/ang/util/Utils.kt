/*
 * Small helpers shared by the app: base64 for share links, URL checks and fetching for
 * subscriptions, clipboard and browser access, the user asset folder, and the stop request to the
 * service.
 */
package com.v2ray.ang.util

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.v2ray.ang.service.V2RayServiceManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

object Utils {
    /** Base64, standard or URL-safe, padded or not; "" when the text is not base64. */
    fun decode(text: String): String = try {
        // Line breaks and every trailing '=' are dropped, and URL-safe characters are mapped to
        // standard ones. Padding is then recomputed: a length of 18 gets two '=', and a length of
        // 16 gets none.
        val clean = text.trim().replace("\n", "").replace("\r", "").replace('-', '+').replace('_', '/').trimEnd('=')
        String(Base64.getDecoder().decode(clean + "=".repeat((4 - clean.length % 4) % 4)))
    } catch (e: IllegalArgumentException) {
        ""
    }

    /**
     * matches needs the whole string, so multi-line text or text containing a space is never a
     * URL.
     */
    fun isValidUrl(url: String?): Boolean = url != null && Regex("https?://[^\\s/]+\\S*").matches(url)

    /** HTTP GET with the app's own User-Agent; throws when the server can't be reached or answers an error. */
    fun getUrlContentWithCustomUserAgent(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "ru.ixdenia/1.7.26")
        try {
            // An HTTP error status makes inputStream throw, and disconnect still runs.
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    fun getClipboard(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
    }

    fun openUri(context: Context, uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    fun userAssetPath(context: Context): String = File(context.filesDir, "assets").apply { mkdirs() }.absolutePath

    fun stopVService(context: Context) {
        // Sent as a start command rather than stopService, so the service's own stop path closes
        // the core and tunnel and broadcasts the state.
        context.startService(V2RayServiceManager.serviceIntent(context).setAction(V2RayServiceManager.ACTION_STOP))
    }
}
