/*
 * Drives MainActivity and the screens its drawer opens under Robolectric. MMKV and HTTP answers
 * are set up through the AppTest helpers, and each test then checks the views, toasts, started
 * intents and stores. Several tests launch the screen more than once, so state saved by one
 * launch, such as a revealed menu item or a seen message number, is expected to carry into the
 * next.
 */
package ru.ixdenia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import com.v2ray.ang.dto.SubscriptionItem
import com.v2ray.ang.ui.LogcatActivity
import com.v2ray.ang.ui.SettingsActivity
import com.v2ray.ang.ui.SubSettingActivity
import com.v2ray.ang.ui.UserAssetActivity
import com.v2ray.ang.util.AngConfigManager
import com.v2ray.ang.util.MmkvManager
import com.v2ray.ang.util.Utils
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * The battery dialog held by the fragment manager, or null when none is shown.
     */
    private fun MainActivity.battery() = supportFragmentManager.fragments.filterIsInstance<BatteryDialog>().firstOrNull()

    @Test
    fun mainScreenShowsServerExpiryStateAndVersion() {
        seed()
        mainStorage.encode("SELECTED_SERVER", guidOf("Beta"))
        // With Beta selected and nothing running, each text line of the card and the version line
        // is checked against fixed text.
        val main = launchMain()
        assertEquals("Beta", main.text(R.id.server))
        assertEquals("Till 31.12.2026", main.text(R.id.expireTime))
        assertEquals("disconnected", main.text(R.id.conn))
        assertEquals("v1.7.26 (core stand-in 1.0)", main.text(R.id.version))
    }

    @Test
    fun refreshReplacesServersAndWarnsOfAnUnreachableSubscription() {
        Web.serve("https://localhost/sub", "vless://a@127.0.0.1:1#Old")
        // Importing the URL only stores a subscription. The servers appear once the launched
        // screen fetches it, hence the wait.
        AngConfigManager.importBatchConfig("https://localhost/sub", "", true)
        val main = launchMain()
        waitFor { remarks() == listOf("Old") }
        Web.serve("https://localhost/sub", "vless://a@127.0.0.1:1#New1\nvless://a@127.0.0.1:2#New2")
        // A refresh replaces the subscription's servers with the two newly served ones and reports
        // success.
        main.click(R.id.refresh)
        waitFor { remarks() == listOf("New1", "New2") }
        assertEquals(app.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())

        Web.reset()
        // With no answer served, the failure toast names the subscription by its remarks, here the
        // host, and the old servers stay.
        main.click(R.id.refresh)
        waitFor { ShadowToast.getTextOfLatestToast() == "\"localhost\" ${app.getString(R.string.toast_failure)}" }
        assertEquals(listOf("New1", "New2"), remarks())
    }

    @Test
    fun menuAddDropsTheFirstSubscriptionAndOpensStart() {
        seed("sub1")
        // With only seeded servers, menuAdd still leads to StartActivity.
        launchMain().run { click(R.id.menuAdd); assertEquals(StartActivity::class.java.name, nextScreen()) }
        MmkvManager.encodeSubscription("sub1", SubscriptionItem("First", ""))
        seed("sub2", "vless://a@127.0.0.1:1#Other")
        val main = launchMain()
        // With a subscription present, menuAdd drops it and its servers, opens StartActivity with
        // an add extra, and finishes the screen. sub2's server survives.
        main.click(R.id.menuAdd)
        val start = shadowOf(main).nextStartedActivity
        assertEquals(StartActivity::class.java.name to true, start.component!!.className to start.hasExtra("add"))
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
        assertEquals(listOf("Other"), remarks())
        assertTrue(main.isFinishing)

        MmkvManager.removeServerViaSubid("sub2")
        // When StartActivity returns with no servers left, the screen starts it again in a new
        // task with the old task cleared. Request code -1 is what a plain startActivity records.
        shadowOf(main).receiveResult(start, 0, null)
        val again = shadowOf(main).nextStartedActivityForResult
        assertEquals(StartActivity::class.java.name to -1, again.intent.component!!.className to again.requestCode)
        val task = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking with task checks that both flags are set, whatever other flags there are.
        assertEquals(task, again.intent.flags and task)
    }

    @Test
    fun clipboardAndLegacyConfigurationImport() {
        seed("sub1")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("links", "vless://a@127.0.0.1:1#Clip1\ntrojan://b@127.0.0.1:2#Clip2"))
        // Both clipboard links go to sub1, in their clipboard order.
        launchMain().importClipboard("sub1")
        assertEquals(listOf("Clip1", "Clip2"), remarks())

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString("pref_legacy_configs", "vless://a@127.0.0.1:3#Legacy").apply()
        // A launch imports the legacy preference and deletes it.
        launchMain()
        waitFor { remarks().contains("Legacy") }
        assertFalse(prefs.contains("pref_legacy_configs"))
        prefs.edit().putString("pref_legacy_configs", "no links").apply()
        // A legacy value without any link is reported with the migration failure toast.
        launchMain()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.migration_fail) }
    }

    @Test
    fun drawerOpensItsScreensAndPages() {
        seed()
        val main = launchMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        main.click(R.id.menu)
        // the drawer slides only while it is drawn
        val frame = Canvas(Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888))
        // Each check draws the whole window into the bitmap, so the slide can advance between
        // checks until the drawer reports open.
        waitFor { main.window.decorView.draw(frame).let { drawer.isDrawerOpen(GravityCompat.START) } }
        val nav = main.findViewById<NavigationView>(R.id.navView)
        for ((item, screen) in listOf(R.id.logcat to LogcatActivity::class.java, R.id.settings to SettingsActivity::class.java,
            R.id.user_asset_setting to UserAssetActivity::class.java, R.id.sub_setting to SubSettingActivity::class.java)) {
            // Each drawer entry is expected to open its own screen.
            main.onNavigationItemSelected(nav.menu.findItem(item))
            assertEquals(screen.name, main.nextScreen())
        }
        // Feedback opens a view intent, and the promotion link carries a t query parameter.
        main.onNavigationItemSelected(nav.menu.findItem(R.id.feedback))
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        main.onNavigationItemSelected(nav.menu.findItem(R.id.promotion))
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.contains("?t="))
        // Picking an entry closes the drawer.
        waitFor { main.window.decorView.draw(frame).let { !drawer.isDrawerVisible(GravityCompat.START) } }
        // The header and the card's link button each open a page of the same web site.
        nav.getHeaderView(0).findViewById<View>(R.id.header).performClick()
        assertEquals("https://vpn-portal.example", shadowOf(main).nextStartedActivity.dataString)
        main.onUrlButtonClicked(main.findViewById(R.id.card))
        assertEquals("https://vpn-portal.example/#tariffs", shadowOf(main).nextStartedActivity.dataString)

        // Nine taps on the version leave sub_setting hidden. The tenth shows it, and a fresh
        // launch keeps it shown.
        repeat(9) { main.click(R.id.version) }
        assertFalse(nav.menu.findItem(R.id.sub_setting).isVisible)
        main.click(R.id.version)
        assertTrue(nav.menu.findItem(R.id.sub_setting).isVisible)
        assertTrue(launchMain().findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.sub_setting).isVisible)
    }

    @Test
    fun drawerScreensShowTheirLists() {
        seed()
        launchMain()
        // Launching main is expected to place both data files in the user asset folder, and
        // UserAssetActivity lists them sorted by name.
        waitFor { File(Utils.userAssetPath(app), "geosite.dat").exists() && File(Utils.userAssetPath(app), "geoip.dat").exists() }
        val assets = Robolectric.buildActivity(UserAssetActivity::class.java).setup().get()
        assertEquals(listOf("geoip.dat  0 B\ngeosite.dat  0 B"), texts(assets.window.decorView))

        Web.serve("https://localhost/sub", "vless://a@127.0.0.1:1#Served")
        AngConfigManager.importBatchConfig("https://localhost/sub", "", true)
        val subs = Robolectric.buildActivity(SubSettingActivity::class.java).setup().get()
        // Each switch shows the remarks, here the URL's host, above the URL.
        assertEquals(listOf("localhost\nhttps://localhost/sub"), texts(subs.window.decorView))
        // Turning the switch off stores enabled as false, and a later refresh must not request
        // that subscription's URL.
        subs.viewWithText("localhost").performClick()
        assertFalse(MmkvManager.decodeSubscriptions().single().second.enabled)
        launchMain().click(R.id.refresh)
        settle("https://info-service.example/info/android_alert.json")
        assertFalse(Web.asked.contains("localhost/sub"))

        val log = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
        // The log screen fills in asynchronously, with either the log or an error text.
        waitFor { texts(log.window.decorView).single().isNotEmpty() }
    }

    @Test
    fun batteryDialogUntilConfirmed() {
        seed()
        val first = launchMain()
        val dialog = first.battery()!!
        // OK opens the battery optimization settings. Once the main looper idles the dialog is
        // gone, yet the next launch shows it again.
        dialog.requireView().findViewById<View>(R.id.ok).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(first).nextStartedActivity.action)
        idle()
        assertNull(first.battery())

        // Ticking the box saves checkBattery, after which launches show no dialog.
        launchMain().battery()!!.requireView().findViewById<View>(R.id.box).performClick()
        assertTrue(Preferences(app).checkBattery)
        assertNull(launchMain().battery())
    }

    @Test
    fun serverMessageShowsOncePerNumber() {
        seed()
        val alert = "https://info-service.example/info/android_alert.json"
        launchMain()
        settle(alert)
        // With no message served, no message dialog appears.
        assertFalse(dialogTexts().contains("New Message!"))

        // A served message with a number brings up the New Message! dialog with its text.
        Web.serve(alert, """{"info":"Hello","number":2}""")
        launchMain()
        waitFor { dialogTexts().contains("New Message!") }
        assertTrue(dialogTexts().contains("Hello"))
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        Web.asked.clear()
        // Launching again with the same number shows no dialog, so each number is shown only once.
        launchMain()
        settle(alert)
        assertFalse(dialogTexts().contains("New Message!"))
    }
}
