// Stand-in for AppUpdater (com.github.javiersantos.appupdater), which no registry here serves. Off the main thread
// it reads the update JSON (latestVersion, releaseNotes, url), compares latestVersion with the app's versionName and
// answers the listener on the main thread.
package com.github.javiersantos.appupdater

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import java.io.IOException
import java.net.URL
import org.json.JSONObject

class AppUpdaterUtils(private val context: Context) {
    private var jsonUrl = ""
    private var listener: UpdateListener? = null

    interface UpdateListener {
        fun onSuccess(update: Update, isUpdateAvailable: Boolean)
        fun onFailed(error: AppUpdaterError)
    }

    /**
     * Ignores the argument and always reads JSON, whereas the library's AppUpdaterUtils reads from
     * GitHub, XML, JSON or an app store as this says.
     */
    fun setUpdateFrom(updateFrom: UpdateFrom) = this

    fun setUpdateJSON(url: String) = apply { jsonUrl = url }

    fun withListener(listener: UpdateListener) = apply { this.listener = listener }

    fun start() {
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        Thread {
            val answer: (UpdateListener) -> Unit = try {
                val json = JSONObject(URL(jsonUrl).readText())
                val update = Update(json.getString("latestVersion"), json.optString("releaseNotes"), URL(json.getString("url")))
                ({ it.onSuccess(update, isNewer(update.latestVersion, installed)) })
            } catch (e: IOException) {
                ({ it.onFailed(AppUpdaterError.NETWORK_NOT_AVAILABLE) })
            } catch (e: Exception) {
                ({ it.onFailed(AppUpdaterError.JSON_ERROR) })
            }
            Handler(Looper.getMainLooper()).post { listener?.let(answer) }
        }.start()
    }

    private fun isNewer(latest: String, installed: String): Boolean {
        val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
        val b = installed.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
