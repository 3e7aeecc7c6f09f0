/*
 * Drives the app's main screen: it inflates the layout, wires the drawer, power button, refresh
 * and server card, and keeps the power icon, status text, server name and expiry label in step
 * with mainViewModel's LiveData. Starting a connection goes through tryStartV2Ray, which asks for
 * VPN consent in VPN mode, then startV2Ray, which needs a stored SELECTED_SERVER. startActivity is
 * overridden to use startActivityForResult, so child screens report back to onActivityResult. That
 * method sends the user to StartActivity when no servers are stored, and restarts the connection
 * when the list screen returns RESULT_OK. Two remote JSON files feed an update dialog and a
 * one-time message dialog.
 */
package ru.ixdenia

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import com.google.android.material.navigation.NavigationView
import com.tencent.mmkv.MMKV
import com.v2ray.ang.databinding.NavHeaderBinding
import com.v2ray.ang.databinding.NewActivityMainBinding
import com.v2ray.ang.dto.SubscriptionItem
import com.v2ray.ang.extension.toast
import com.v2ray.ang.service.V2RayServiceManager
import com.v2ray.ang.ui.LogcatActivity
import com.v2ray.ang.ui.SettingsActivity
import com.v2ray.ang.ui.SubSettingActivity
import com.v2ray.ang.ui.UserAssetActivity
import com.v2ray.ang.util.AngConfigManager
import com.v2ray.ang.util.MmkvManager
import com.v2ray.ang.util.SpeedtestUtil
import com.v2ray.ang.util.Utils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var binding: NewActivityMainBinding
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * Only RESULT_OK from the system consent screen continues to startV2Ray; a refusal does
     * nothing.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            startV2Ray()
        }
    }
    private lateinit var sharedPref: SharedPreferences
    /**
     * Built on first use; it holds the tap counter and the battery-dialog flag read in onCreate.
     */
    private val preferences: Preferences by lazy { Preferences(applicationContext) }
    /**
     * The stores are opened by ID in multi-process mode, so the same data can be shared across the
     * app's processes.
     */
    private val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    /**
     * Each pair is a subscription id and its item; the add button uses only the first pair's id.
     */
    var subscriptions: List<Pair<String, SubscriptionItem>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NewActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The listener is attached before start() so the result has somewhere to go. When a newer
        // version exists, a dialog's UPDATE button opens the download link through the overridden
        // startActivity.
        val appUpdaterUtils = AppUpdaterUtils(this)
            .setUpdateFrom(UpdateFrom.JSON)
            .setUpdateJSON("https://info-service.example/info/androidpusher.json")

            appUpdaterUtils.withListener(object : AppUpdaterUtils.UpdateListener {
                override fun onSuccess(update: Update, isUpdateAvailable: Boolean) {
                    if (isUpdateAvailable) {
                        val builder = AlertDialog.Builder(this@MainActivity)
                        builder.setTitle("New update ${update.latestVersion}")
                        builder.setMessage("Changelog: \n${update.releaseNotes}")
                        builder.setPositiveButton("UPDATE") { dialog, which ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.urlToDownload.toString())))
                            dialog.dismiss()
                        }
                        builder.setNegativeButton("NOT NOW") { dialog, which ->
                            dialog.dismiss()
                        }
                        builder.show()
                    }
                }

                // Failures are only logged, so the screen loads normally when the check cannot
                // complete.
                override fun onFailed(error: AppUpdaterError) {
                    Log.d("AppUpdater Error", "Something went wrong")
                }
            })

        appUpdaterUtils.start()

        binding.menu.setOnClickListener {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }

        val header = binding.navView.getHeaderView(0)
        val bindingHeader = NavHeaderBinding.bind(header)

        bindingHeader.header.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-portal.example")))
        }

        binding.navView.setNavigationItemSelectedListener(this)

        // The label joins a fixed app version string with the core library version reported by
        // SpeedtestUtil.
        binding.version.text = "v1.7.26 (${SpeedtestUtil.getLibVersion()})"
        // Each tap counts towards revealing the hidden subscription settings item
        binding.version.setOnClickListener {
            // The counter is incremented before showNavItemFromEgg checks it, so the tap that
            // reaches MIN_EGG_CLICKS (the tenth) reveals the item, and later taps keep it shown.
            preferences.menuEggClicks++
            showNavItemFromEgg()
        }

        // Refresh calls importConfigViaSub with its default argument, unlike onResume and the
        // resumed coroutine, which pass false.
        binding.refresh.setOnClickListener {
            importConfigViaSub()
        }
        subscriptions =  MmkvManager.decodeSubscriptions()

        // Replace the current subscription: open the add screen and drop the first subscription
        binding.menuAdd.setOnClickListener {
            // The subscription list is read once in onCreate; with none stored, only the add screen
            // opens. StartActivity is started before deleteSubscription, because deleteSubscription
            // finishes this activity.
            val editSubId = subscriptions.firstOrNull()?.first.orEmpty()
            val intent = Intent(this, StartActivity::class.java)
            intent.putExtra(StartActivity.EXTRA_ADD, true)
            startActivity(intent)
            deleteSubscription(editSubId)

            mainViewModel.reloadServerList()
        }

        // The running state decides the action: true stops the service, while false or a value not
        // yet set goes through the permission check.
        binding.power.setOnClickListener {
            if (mainViewModel.isRunning().value == true) {
                Utils.stopVService(this)
            } else {
                tryStartV2Ray()
            }
        }

        // Uses REQUEST_LIST directly instead of the overridden startActivity, so a RESULT_OK from
        // the list restarts the connection rather than running the empty-server check.
        binding.card.setOnClickListener {
            val intent = Intent(applicationContext, ListActivity::class.java)
            startActivityForResult(intent, REQUEST_LIST)
        }

        // Must be assigned before setupViewModel, whose observer reads it on every list update.
        sharedPref = getSharedPreferences("userdetails", MODE_PRIVATE)

        // Observers are registered before copyAssets and migrateLegacy launch their background
        // work, so a reload triggered by migration reaches the bound views.
        setupViewModel()
        copyAssets()
        migrateLegacy()

        showNavItemFromEgg()

        // The battery dialog appears on every onCreate while checkBattery is false.
        if (!preferences.checkBattery) {
            BatteryDialog().show(supportFragmentManager,null)
        }

        // The coroutine runs when the activity first reaches the resumed state, in addition to the
        // call made in onResume.
        lifecycleScope.launchWhenResumed {
            importConfigViaSub(false)
        }

        showInfoDialog()

    }

    /**
     * Only a non-empty id removes anything, and then the activity finishes itself. The result is
     * true in every case, so callers cannot tell whether a removal happened.
     */
    private fun deleteSubscription(subid: String): Boolean {
        if (subid.isNotEmpty()) {
            MmkvManager.removeSubscription(subid)
            finish()
        }
        return true
    }

    /**
     * The clipboard is read first, so if that throws nothing is removed. Otherwise the old
     * subscription is removed before the batch import, and an exception during the import returns
     * false after the removal has already happened.
     */
    fun importClipboard(subid: String): Boolean {
        try {
            val clipboard = Utils.getClipboard(this)
            deleteSubscription(subid)
            importBatchConfig(clipboard)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    // Shows a server-provided message once per new message number
    fun showInfoDialog() {
        // sp and ed point at the same default preferences. The stored "number" is the last message
        // number shown, read as 0 when absent.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val ed = PreferenceManager.getDefaultSharedPreferences(this).edit()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://info-service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(InfoService::class.java)
        val request = service.getText()

        request.enqueue(object : Callback<RequestText> {
            override fun onResponse(call: Call<RequestText>, response: Response<RequestText>) {
                if (response.code() == 200) {
                    Log.d("planeta", "onResponse: ${sp.getInt("number", 0)}")

                    // A message shows only when the server number is higher than the stored one.
                    // For example, stored 0 and server 3 shows it and stores 3, while stored 3 and
                    // server 3 shows nothing. A missing body counts as number 1.
                    if (sp.getInt("number", 0) < (response.body()?.number ?: 1)) {

                        // An empty info string skips the dialog and leaves the stored number
                        // unchanged, so a later non-empty message with the same number still
                        // shows.
                        if (!response.body()?.info.equals("")) {
                            val builder = AlertDialog.Builder(this@MainActivity)
                            builder.setTitle("New Message!")
                            builder.setMessage(
                                response.body()?.info ?: ""
                            )
                            builder.setPositiveButton("Ok") { dialog, which ->
                                dialog.dismiss()
                            }
                            builder.show()

                            ed.putInt("number", (response.body()?.number ?: 1)).apply()
                        }
                    }
                }
            }

            // Network failures are ignored; the check runs again on the next onCreate.
            override fun onFailure(call: Call<RequestText>, t: Throwable) {

            }
        })

    }

    override fun setupViewModel() {
        // Each list update recomputes the expiry and server labels from serversCache.
        mainViewModel.updateListAction.observe(this) {
            val serversCacheList = mainViewModel.serversCache
            val selectedServer = mainStorage?.decodeString("SELECTED_SERVER")
            Log.i("WW", selectedServer.toString())
            Log.i("WW", sharedPref.getString("key", "").toString())

            // Shows the remarks of the first server whose remarks fully match dateRegex, or clears
            // the label when none does. Servers without a config never match.
            binding.expireTime.text = serversCacheList.firstOrNull { it.config?.remarks?.matches(dateRegex) ?: false }?.config?.remarks
            // A saved key/value pair selects the server by its remarks and stores its guid under that key
            if (sharedPref.getString("key", "") != ""  && sharedPref.getString("value", "") != "") {
                Log.i("WW", serversCacheList.firstOrNull { it.config?.remarks == sharedPref.getString("value", "")}?.config?.remarks.toString())
                binding.server.text = serversCacheList.firstOrNull { it.config?.remarks == sharedPref.getString("value", "")}?.config?.remarks
                // The lookup by remarks is repeated for each use. If no server has the saved
                // remarks, the label is cleared and the guid passed to encode is null.
                mainStorage?.encode(sharedPref.getString("key", ""), serversCacheList.firstOrNull { it.config?.remarks == sharedPref.getString("value", "")}?.guid)
            } else {
                Log.i("WW", serversCacheList.firstOrNull { it.config?.remarks == sharedPref.getString("value", "")}?.config?.remarks.toString())
                // Without a saved pair, the label follows the guid stored as SELECTED_SERVER, the
                // same value startV2Ray requires.
                binding.server.text = serversCacheList.firstOrNull { it.guid  == selectedServer}?.config?.remarks
            }

        }

        mainViewModel.isRunning().observe(this){ isRunning ->
            if (isRunning) {
                binding.power.setImageResource(R.drawable.power_green)
                binding.conn.text = "connected"
            } else {
                binding.power.setImageResource(R.drawable.power_orange)
                binding.conn.text = "disconnected"
            }
        }


        // Called last, after both observers are attached.
        mainViewModel.startListenBroadcast()
    }

    // Copies bundled geo data files to the user asset folder if they are missing there
    private fun copyAssets() {
        val extFolder = Utils.userAssetPath(this)
        // Runs on the IO dispatcher because asset reads and file writes block. Any error stops the
        // remaining copies and is only printed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val geo = arrayOf("geosite.dat", "geoip.dat")
                // Lists the asset root; a null listing skips everything through the safe calls.
                // Only the two geo names pass the first filter, and existing target files are
                // never overwritten.
                assets.list("")
                    ?.filter { geo.contains(it) }
                    ?.filter { !File(extFolder, it).exists() }
                    ?.forEach {
                        val target = File(extFolder, it)
                        assets.open(it).use { input ->
                            FileOutputStream(target).use { output ->
                                input.copyTo(output)
                            }
                        }
                        println("Copied from apk assets folder to ${target.absolutePath}")
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun migrateLegacy() {
        // migrateLegacyConfig runs off the main thread. A null result does nothing, true reloads
        // the server list, and false shows a toast; the UI work switches back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = AngConfigManager.migrateLegacyConfig(this@MainActivity)
            if (result != null) {
                launch(Dispatchers.Main) {
                    if (result) {
                        mainViewModel.reloadServerList()
                    } else {
                        toast(getString(R.string.migration_fail))
                    }
                }
            }
        }
    }

    private fun showNavItemFromEgg() {
        val menu = binding.navView.menu
        // Visibility is recomputed from the stored count, so the item is hidden below
        // MIN_EGG_CLICKS and shown from then on.
        menu.findItem(R.id.sub_setting).isVisible = preferences.menuEggClicks >= MIN_EGG_CLICKS
    }

    override fun onResume() {
        super.onResume()
        // Each resume, including returns from child screens, imports subscriptions with false and
        // reloads the server list.
        importConfigViaSub(false)
        mainViewModel.reloadServerList()
    }

    /**
     * tries to start Vpn
     */
    private fun tryStartV2Ray() {
       // A missing mode setting counts as VPN. Only VPN mode needs consent: VpnService.prepare
       // returns null when consent is already granted, and otherwise returns an intent for the
       // system dialog, whose outcome arrives in requestVpnPermission.
       val vpnMode = settingsStorage?.decodeString("pref_mode") ?: "VPN"
       if (vpnMode == "VPN") {
           val intent = VpnService.prepare(this)
           if (intent == null) {
               startV2Ray()
           } else {
               requestVpnPermission.launch(intent)
           }
       } else {
           startV2Ray()
       }
    }

    /**
     * start v2ray
     */
    private fun startV2Ray() {
        // With no selected server, null or blank, the start request is dropped without any
        // message.
        if (mainStorage?.decodeString("SELECTED_SERVER").isNullOrBlank()) {
            return
        }

        V2RayServiceManager.startV2Ray(this)
    }

    /**
     * restarts V2Ray
     */
    private fun restartV2Ray() {
        // A running value of false or null skips the stop. The start attempt then waits 500 ms in
        // a coroutine tied to the activity lifecycle, so it does not run if the activity is
        // destroyed first.
        if (mainViewModel.isRunning().value == true) {
            Utils.stopVService(this)
        }
        lifecycleScope.launch {
            delay(500)
            tryStartV2Ray()
        }
    }


    // Every launched activity reports back so the server list can be checked on return
    override fun startActivity(intent: Intent) {
        // Because every launch is routed through here, onActivityResult sees REQUEST_OTHER after
        // each return, even for browser and update links.
        startActivityForResult(intent, REQUEST_OTHER)
    }

    /**
     * Every item, including ids not listed, closes the drawer and returns true. Settings receives
     * the current running state as an extra.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.promotion -> Utils.openUri(this, "${Utils.decode("aHR0cHM6Ly85LjIzNDQ1Ni54eXovYWJjLmh0bWw=")}?t=${System.currentTimeMillis()}")
            R.id.logcat -> startActivity(Intent(this, LogcatActivity::class.java))
            R.id.settings -> startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra("isRunning", mainViewModel.isRunning().value == true)
            )
            R.id.user_asset_setting -> startActivity(Intent(this, UserAssetActivity::class.java))
            R.id.feedback -> Utils.openUri(this, "https://github.com/2dust/v2rayNG/issues")
            R.id.sub_setting -> startActivity(Intent(this, SubSettingActivity::class.java))
        }

        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_OTHER -> {
                val configs = MmkvManager.decodeServerList()
                // Whenever a child screen returns and no servers are stored, the user is sent to
                // StartActivity in a cleared task, which reports no result back here.
                if (configs.isEmpty()) {
                    val intent = Intent(this, StartActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    super.startActivity(intent)
                }
            }
            REQUEST_LIST -> {
                // Only an OK result from the list restarts; any other result leaves the connection
                // as it is.
                if (resultCode == RESULT_OK) {
                    restartV2Ray()
                }
            }
        }
    }


    /**
     * event handler if user clicked
     */
    fun onUrlButtonClicked(view: View) {
        // The clicked view is not read; every caller opens the same tariffs page.
        Utils.openUri(this, "https://vpn-portal.example/#tariffs")
    }

    companion object {
        /**
         * REQUEST_OTHER marks launches made through the overridden startActivity and REQUEST_LIST
         * marks the server list screen. MIN_EGG_CLICKS is the tap count that reveals the
         * subscription settings item.
         */
        private const val REQUEST_OTHER = 100
        private const val REQUEST_LIST = 101
        private const val MIN_EGG_CLICKS = 10
    }


    /**
     * Gson fills these from the alert JSON. info is the message text, and number is compared with
     * the stored "number".
     */
    data class RequestText (val info:String, val number:Int )

    /**
     * Retrofit implements this interface against the base URL set in showInfoDialog, so the
     * relative path resolves under it.
     */
    interface InfoService {
        @GET("info/android_alert.json")
        fun getText() : Call<RequestText>
    }

}
