/*
 * Holds the main screen's state. serversCache mirrors the stored server list, updateListAction is
 * set to -1 after each reload or ping round, and running follows the service through its state
 * broadcasts. The receiver is registered on the application context and is unregistered in
 * onCleared only if startListenBroadcast ran.
 */
package com.v2ray.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.v2ray.ang.dto.ServersCache
import com.v2ray.ang.extension.toast
import com.v2ray.ang.service.V2RayServiceManager
import com.v2ray.ang.util.MmkvManager
import com.v2ray.ang.util.SpeedtestUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ixdenia.R

class MainViewModel(application: Application) : AndroidViewModel(application) {
    var subscriptionId = ""
    val serversCache = mutableListOf<ServersCache>()
    val updateListAction = MutableLiveData<Int>()
    private val running = MutableLiveData<Boolean>()
    private var listening = false
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver is registered without a handler, so this runs on the main thread and
            // can set value directly.
            running.value = intent.getBooleanExtra(V2RayServiceManager.EXTRA_RUNNING, false)
        }
    }

    fun isRunning(): LiveData<Boolean> = running

    /** Follows the service's state broadcasts; a second call only refreshes the current state. */
    fun startListenBroadcast() {
        if (!listening) {
            listening = true
            getApplication<Application>().registerReceiver(
                stateReceiver, IntentFilter(V2RayServiceManager.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED
            )
        }
        // Read on every call, so a broadcast missed before listening began is made up for.
        running.value = V2RayServiceManager.v2rayPoint.isRunning
    }

    fun reloadServerList() {
        serversCache.clear()
        // Guids whose config no longer decodes are left out of the cache.
        MmkvManager.decodeServerList().forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { serversCache.add(ServersCache(guid, it)) }
        }
        updateListAction.value = -1
    }

    fun testAllTcping(context: Context) {
        context.toast(R.string.connection_test_testing)
        // Copied first, so a reload during the pings doesn't change what gets pinged. Pings run
        // one at a time, each taking up to 3 s, and the list refreshes once at the end.
        val servers = serversCache.toList()
        viewModelScope.launch(Dispatchers.IO) {
            servers.forEach {
                MmkvManager.encodeServerTestDelayMillis(it.guid, SpeedtestUtil.tcping(it.config.address, it.config.port))
            }
            withContext(Dispatchers.Main) { updateListAction.value = -1 }
        }
    }

    override fun onCleared() {
        if (listening) getApplication<Application>().unregisterReceiver(stateReceiver)
        super.onCleared()
    }
}
