/*
 * Checks the power button's path from the main screen to V2RayVpnService: the start intent and its
 * mode extra, and the label and icon once the service runs. It also covers the VPN consent round
 * trip, the proxy-only mode, and the restart after picking another server.
 * ShadowVpnService.setPrepareResult sets what VpnService.prepare returns, so each test decides
 * whether consent must be asked.
 */
package ru.ixdenia

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.v2ray.ang.service.V2RayServiceManager
import com.v2ray.ang.ui.SettingsActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppTest() {
    /**
     * Pairs the conn label's text with the resource id the power icon's drawable came from, so one
     * equality check covers both.
     */
    private fun state(main: MainActivity) = main.text(R.id.conn) to shadowOf(main.findViewById<ImageView>(R.id.power).drawable).createdFromResId

    private fun power(main: MainActivity) = main.click(R.id.power)

    @Before
    fun consentHeld() = ShadowVpnService.setPrepareResult(null)

    private fun launchSelected(): MainActivity {
        seed()
        mainStorage.encode("SELECTED_SERVER", guidOf("Alpha"))
        return launchMain()
    }

    @Test
    fun powerStartsAndStopsTheService() {
        val main = launchSelected()
        power(main)
        // peek leaves the intent queued, so runStartedServices still delivers it to the service.
        val started = shadowOf(app).peekNextStartedService()
        assertEquals("VPN", started.getStringExtra(V2RayServiceManager.EXTRA_MODE))
        runStartedServices()
        assertEquals("connected" to R.drawable.power_green, state(main))
        // The selected server's share link reaches the core inside the JSON config that the
        // service builds.
        assertTrue(V2RayServiceManager.v2rayPoint.configureFileContent.contains("id@127.0.0.1:1001#Alpha"))

        // A second press sends the stop, after which the core no longer runs.
        power(main)
        runStartedServices()
        assertEquals("disconnected" to R.drawable.power_orange, state(main))
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun consentAndModeDecideTheStart() {
        seed()
        val unselected = launchMain()
        // With no selected server, power starts nothing.
        power(unselected)
        assertNull(shadowOf(app).nextStartedService)

        val main = launchSelected()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        power(main)
        val consent = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", consent.intent.action)
        // Cancelling the consent screen starts nothing. Accepting it on the next press starts the
        // service in VPN mode.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        power(main)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("VPN", shadowOf(app).nextStartedService.getStringExtra(V2RayServiceManager.EXTRA_MODE))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // After Proxy only is chosen, power skips the consent screen and the mode extra carries
        // the new value.
        settings.viewWithText("Proxy only").performClick()
        power(main)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals("Proxy only", shadowOf(app).nextStartedService.getStringExtra(V2RayServiceManager.EXTRA_MODE))
    }

    @Test
    fun pickingAServerRestartsARunningService() {
        val main = launchSelected()
        power(main)
        runStartedServices()
        main.click(R.id.card)
        // Returning OK from ListActivity while connected first sends ACTION_STOP and then a new
        // start in VPN mode. The start comes later, so the test waits for it.
        shadowOf(main).receiveResult(Intent(app, ListActivity::class.java), Activity.RESULT_OK, null)
        assertEquals(V2RayServiceManager.ACTION_STOP, shadowOf(app).nextStartedService.action)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals("VPN", shadowOf(app).nextStartedService.getStringExtra(V2RayServiceManager.EXTRA_MODE))
    }
}
