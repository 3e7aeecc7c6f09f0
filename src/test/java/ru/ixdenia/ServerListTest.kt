/*
 * Robolectric tests of ListActivity, the server list screen, run against servers that seed()
 * imports into storage. The first test opens real local sockets so the list's own pings either
 * succeed or fail. It waits until every row shows a delay, checks the order, the checked radio
 * button and what a click stores, then re-imports and opens MainActivity. The others drive the
 * options menu and check that sortItems and MmkvManager.sortByTestResults agree on one order.
 */
package ru.ixdenia

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.v2ray.ang.dto.ServersCache
import com.v2ray.ang.util.MmkvManager
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerListTest : AppTest() {
    /**
     * Turns each attached RecyclerView child, in child order, into (name text, delay text,
     * checked), so an index into the result is also a child index, which the click below relies
     * on.
     */
    private fun rows(list: ListActivity) = list.findViewById<RecyclerView>(R.id.rv).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            val name = it.findViewById<ProgramRadioButton>(R.id.name)
            Triple(name.text.toString(), it.findViewById<TextView>(R.id.ms).text.toString(), name.isChecked)
        }
    }

    @Test
    fun listPingsOrdersAndPicks() {
        ServerSocket(0).use { fast1 ->
            ServerSocket(0).use { fast2 ->
                val closed = ServerSocket(0).run { close(); localPort }
                // Only Dead, Fast1 and Fast2 are expected as rows; the fourth link, whose remark
                // has %20 turned into a space, is not among the three.
                seed(links = "vless://a@127.0.0.1:$closed#Dead\nvless://a@127.0.0.1:${fast1.localPort}#Fast1\n" +
                    "vless://a@127.0.0.1:${fast2.localPort}#Fast2\nvless://a@127.0.0.1:1#Till%2001.01.2027")
                mainStorage.encode("SELECTED_SERVER", guidOf("Fast2"))
                val list = Robolectric.buildActivity(ListActivity::class.java).setup().get()
                // Pings finish off the main thread, so this polls until all three rows carry a
                // delay text.
                waitFor { rows(list).size == 3 && rows(list).none { it.second.isEmpty() } }
                val rows = rows(list)
                assertEquals(setOf("Fast1", "Fast2"), rows.take(2).map { it.first }.toSet())
                assertTrue(rows.take(2).all { it.second.matches(Regex("\\d+ms")) })
                assertEquals(Triple("Dead", "-1ms", false), rows[2])
                assertEquals(listOf("Fast2"), rows.filter { it.third }.map { it.first })

                val rv = list.findViewById<RecyclerView>(R.id.rv)
                // A click is expected to store the pick in MMKV and in the userdetails
                // preferences, report RESULT_OK and close the list.
                rv.getChildAt(rows.indexOfFirst { it.first == "Fast1" }).performClick()
                assertEquals(guidOf("Fast1"), mainStorage.decodeString("SELECTED_SERVER"))
                assertEquals("Fast1", app.getSharedPreferences("userdetails", 0).getString("value", ""))
                assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
                assertTrue(list.isFinishing)
            }
        }
        // Re-imports every stored server's link under sub1, then checks that the pick made in the
        // list still names Fast1, both in MainActivity and in storage.
        seed(links = MmkvManager.decodeServerList().joinToString("\n") { MmkvManager.decodeServerConfig(it)!!.link })
        val main = launchMain()
        assertEquals("Fast1", main.text(R.id.server))
        assertEquals(guidOf("Fast1"), mainStorage.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun listMenu() {
        seed()
        val list = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        list.onOptionsItemSelected(RoboMenuItem(R.id.item1))
        assertEquals(app.getString(R.string.title_sub_update), ShadowToast.getTextOfLatestToast())
        list.onOptionsItemSelected(RoboMenuItem(R.id.item2))
        assertEquals(app.getString(R.string.connection_test_testing), ShadowToast.getTextOfLatestToast())
        list.onOptionsItemSelected(RoboMenuItem(R.id.item3))
        val start = shadowOf(list).nextStartedActivity
        // Compares the started class and the presence of the "add" extra together, as one pair.
        assertEquals(StartActivity::class.java.name to true, start.component!!.className to start.hasExtra("add"))
        list.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(list.isFinishing)
    }

    @Test
    fun unpingedServersGoLast() {
        seed(links = (1..5).joinToString("\n") { "vless://a@127.0.0.1:$it#S$it" })
        val delays = mapOf("S1" to 120L, "S2" to -1L, "S3" to 45L, "S5" to 0L)
        delays.forEach { (remarks, delay) -> MmkvManager.encodeServerTestDelayMillis(guidOf(remarks), delay) }
        val items = MmkvManager.decodeServerList().map { ServersCache(it, MmkvManager.decodeServerConfig(it)!!) }
        // get() without setup() runs none of the activity's lifecycle. Example: S5 (0), S3 (45)
        // and S1 (120) sort ascending, S2 with -1 follows them, and S4, which has no stored delay,
        // ends the list.
        val sorted = Robolectric.buildActivity(ListActivity::class.java).get().sortItems(items)
        assertEquals(listOf("S5", "S3", "S1", "S2", "S4"), sorted.map { it.config.remarks })
        MmkvManager.sortByTestResults()
        assertEquals(listOf("S5", "S3", "S1", "S2", "S4"), remarks())
    }
}
