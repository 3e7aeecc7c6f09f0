/*
 * Shared scaffolding for the screen tests. Web is a fake HTTPS server that each test scripts.
 * Web.serve starts it on first use and maps host plus path to a body, and its handler logs each
 * request in asked and answers 200 with that body or 404. AppTest clears Web before each test and
 * stops the core loop after it. Its helpers seed servers into storage, launch activities and pump
 * the main looper while background threads finish.
 */
package ru.ixdenia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.tencent.mmkv.MMKV
import com.v2ray.ang.service.V2RayServiceManager
import com.v2ray.ang.service.V2RayVpnService
import com.v2ray.ang.util.AngConfigManager
import com.v2ray.ang.util.MmkvManager
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** HTTPS on 127.0.0.1:443 for the hosts of src/test/resources/hosts: each test says what a URL answers; others get 404. */
object Web {
    /**
     * Keyed by host and path, without scheme, port or query, e.g. "localhost/sub".
     */
    private val responses = ConcurrentHashMap<String, String>()
    /**
     * Copy-on-write because handler threads add to it while the test thread reads it.
     */
    val asked: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * Started once per JVM on the first serve() and kept running for later tests; binding fails if
     * port 443 is taken or not allowed.
     */
    private val server by lazy {
        val password = "testpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { Web::class.java.getResourceAsStream("/test.p12").use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/") { exchange ->
                val url = exchange.requestHeaders.getFirst("Host").substringBefore(':') + exchange.requestURI.path
                asked.add(url)
                val body = responses[url]?.toByteArray()
                // A length of -1 sends the 404 with no body, while a 200 declares the exact byte
                // count.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { if (body != null) it.write(body) }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun serve(url: String, body: String) {
        server
        responses[url.substringAfter("://")] = body
    }

    fun reset() {
        responses.clear()
        asked.clear()
    }
}

abstract class AppTest {
    init {
        // The host's VM name: Retrofit answers on the main thread only where it finds it
        System.setProperty("java.vm.name", "Dalvik")
    }

    val app get() = RuntimeEnvironment.getApplication()
    /**
     * mmkvWithID hands back the instance kept for "MAIN", so the tests see the same
     * SELECTED_SERVER value that the app writes.
     */
    val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)

    @Before
    fun resetServer() = Web.reset()

    @After
    fun stopCore() = V2RayServiceManager.v2rayPoint.stopLoop()

    fun seed(subid: String = "sub1", links: String = LINKS) = AngConfigManager.importBatchConfig(links, subid, false)

    /**
     * Returns the first server whose remark matches and throws NoSuchElementException when none
     * does.
     */
    fun guidOf(remarks: String) = MmkvManager.decodeServerList().first { MmkvManager.decodeServerConfig(it)?.remarks == remarks }

    fun remarks() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks }

    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The host's part: creates the service for each intent that the app started. */
    fun runStartedServices() {
        // Drains the queue of service intents, builds one V2RayVpnService per intent and delivers
        // it as start id 1, then runs whatever the services posted.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        }
        idle()
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.nextScreen() = shadowOf(this).nextStartedActivity?.component?.className

    fun Activity.viewWithText(text: String) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }.single()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(check: () -> Boolean) {
        // Runs up to 400 rounds, each advancing the main looper's clock by 20 ms and then sleeping
        // 20 ms of real time for background threads, so it allows about 8 s of each before it
        // fails.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Waits until the app asked for the URL, then lets its answer arrive. */
    fun settle(url: String) {
        waitFor { Web.asked.contains(url.substringAfter("://")) }
        // Gives the HTTP thread time to read the answer and post to the main looper, which idle()
        // then runs.
        Thread.sleep(300)
        idle()
    }

    fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    companion object {
        const val VMESS = "eyJwcyI6IkdhbW1hIiwiYWRkIjoiMTI3LjAuMC4xIiwicG9ydCI6IjEwMDQifQ"
        const val LINKS = "vless://id@127.0.0.1:1001#Alpha\ntrojan://pw@127.0.0.1:1002#Beta\n" +
            "ss://YWVzOnB3@127.0.0.1:1003#Till%2031.12.2026\nvmess://$VMESS"

        /**
         * Walks the views depth-first in child order; views that are neither TextViews nor groups
         * add nothing.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
