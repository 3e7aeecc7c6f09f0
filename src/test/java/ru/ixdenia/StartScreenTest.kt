/*
 * Robolectric tests of StartActivity, the entry screen. With empty storage it stays put, opens its
 * links in a browser and rejects bad input. With servers stored it forwards to MainActivity,
 * unless it was launched with the "add" extra. Subscriptions and the update JSON come from the Web
 * fake server, and waitFor or settle pump the main looper until the background answers land.
 */
package ru.ixdenia

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.v2ray.ang.util.MmkvManager
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartScreenTest : AppTest() {
    /**
     * Puts the "add" extra only when asked; it is the same extra that ListActivity's add item
     * sends.
     */
    private fun launchStart(add: Boolean = false) = Robolectric.buildActivity(
        StartActivity::class.java, Intent(app, StartActivity::class.java).apply { if (add) putExtra("add", true) }
    ).setup().get()

    @Test
    fun startScreenLinksFailureOrForwardToMain() {
        val empty = launchStart()
        assertEquals(app.getString(R.string.app_name), empty.text(R.id.appName))
        assertNull(shadowOf(empty).nextStartedActivity)
        for ((id, url) in listOf(R.id.appName to "https://vpn.example", R.id.question to "https://vpn.example/android",
            R.id.trial to "https://vpn.example")) {
            empty.findViewById<View>(id).performClick()
            // nextStartedActivity pops the queue, so each round sees only the intent its own click
            // started.
            val page = shadowOf(empty).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, page.action to page.dataString)
        }
        empty.findViewById<EditText>(R.id.input).setText("not a url")
        empty.click(R.id.activate)
        assertEquals(app.getString(R.string.toast_failure), ShadowToast.getTextOfLatestToast())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())

        seed()
        val forwarding = launchStart()
        assertEquals(MainActivity::class.java.name, forwarding.nextScreen())
        assertTrue(forwarding.isFinishing)
        // With "add" set, the screen stays and shows the input even though servers exist.
        val adding = launchStart(add = true)
        assertNull(shadowOf(adding).nextStartedActivity)
        assertTrue(adding.findViewById<View>(R.id.input).isShown)
    }

    @Test
    fun activateImportsTheSubscriptionThenOpensMain() {
        // The subscription body is the Base64 of LINKS, one link per line.
        Web.serve("https://localhost/sub", Base64.getEncoder().encodeToString(LINKS.toByteArray()))
        val start = launchStart()
        start.findViewById<EditText>(R.id.input).setText("https://localhost/sub")
        start.click(R.id.activate)
        waitFor { dialogTexts().contains("Do you want to see how to use app?") }
        // Stored order follows the body, and the third remark arrives with %20 turned into a
        // space; the subscription itself is named after the URL's host.
        assertEquals(listOf("Alpha", "Beta", "Till 31.12.2026", "Gamma"), remarks())
        assertEquals("localhost", MmkvManager.decodeSubscriptions().single().second.remarks)

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, start.nextScreen())
        val main = launchMain()
        assertEquals("Till 31.12.2026", main.text(R.id.expireTime))
    }

    @Test
    fun updateCheckOffersANewerVersion() {
        val json = """{"latestVersion":"%s","releaseNotes":"Fixes","url":"https://vpn.example/app.apk"}"""
        // Serving 1.7.26 must raise no dialog while 1.8.0 does, so the app's versionName compares
        // at least 1.7.26 and below 1.8.0; 1.8.0 wins at its second number, 8 against 7.
        Web.serve("https://updates.example/info/androidpusher.json", json.format("1.7.26"))
        launchStart()
        // No dialog is expected, so settle waits for the request and its answer rather than for a
        // visible change.
        settle("https://updates.example/info/androidpusher.json")
        assertTrue(dialogTexts().isEmpty())

        Web.serve("https://updates.example/info/androidpusher.json", json.format("1.8.0"))
        val start = launchStart()
        waitFor { dialogTexts().contains("New update 1.8.0") }
        assertTrue(dialogTexts().contains("Changelog: \nFixes"))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://vpn.example/app.apk", shadowOf(start).nextStartedActivity.dataString)
    }
}
