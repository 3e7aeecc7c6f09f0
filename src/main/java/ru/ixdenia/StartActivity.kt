/*
 * Shows an entry screen only to users with no stored servers, and otherwise forwards straight to
 * MainActivity. The server-list and EXTRA_ADD check runs before any view is inflated, so binding
 * is set only on the path that stays on this screen. That path starts a JSON-based update check,
 * whose success callback may show a dialog, and wires buttons that open web pages or import a
 * config from the entered URL.
 */
package ru.ixdenia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.URLUtil
import androidx.appcompat.app.AlertDialog
import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update
import com.tencent.mmkv.MMKV
import com.v2ray.ang.databinding.NewActivityStartBinding
import com.v2ray.ang.extension.toast
import com.v2ray.ang.util.MmkvManager

class StartActivity : BaseActivity() {

    private lateinit var binding: NewActivityStartBinding

    companion object {
        const val EXTRA_ADD = "add"
    }

    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Skip the start screen when servers already exist, unless opened to add one
        if ((intent == null || intent.extras == null || !intent.extras!!.containsKey(EXTRA_ADD)) && MmkvManager.decodeServerList().isNotEmpty()) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            finish()
            // The return is required because binding is lateinit and never set on this path, so
            // any later access would throw.
            return
        }

        binding = NewActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The check runs asynchronously, and a dialog appears only when onSuccess reports
        // isUpdateAvailable as true.
        val appUpdaterUtils = AppUpdaterUtils(this)
            .setUpdateFrom(UpdateFrom.JSON)
            .setUpdateJSON("https://updates.example/info/androidpusher.json")
            .withListener(object : AppUpdaterUtils.UpdateListener {
                override fun onSuccess(update: Update, isUpdateAvailable: Boolean) {
                    if (isUpdateAvailable) {
                        val builder = AlertDialog.Builder(this@StartActivity)
                        builder.setTitle("New update " +update.latestVersion)
                        builder.setMessage("Changelog: " +"\n"+ update.releaseNotes)

                        // UPDATE hands the download URL to whatever app handles ACTION_VIEW and
                        // then closes the dialog.
                        builder.setPositiveButton("UPDATE") { dialogInterface, i ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.urlToDownload.toString())))
                            dialogInterface.dismiss()
                        }

                        builder.setNegativeButton("NOT NOW") { dialogInterface, i ->
                            dialogInterface.dismiss()
                        }

                        builder.show()
                    }
                }

                // A failed check only writes a debug log, so the screen carries on unchanged.
                override fun onFailed(error: AppUpdaterError) {
                    Log.d("AppUpdater Error","Something went wrong")
                }
            })
        appUpdaterUtils.start()

        
        binding.appName.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn.example")))
        }

        binding.question.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn.example/android")))
        }
        
        binding.activate.setOnClickListener {
            try {
                val url: String = binding.input.text.toString()
                if (URLUtil.isValidUrl(url)) {
                    if (importBatchConfig(url)) {
                        // The server list is reloaded and importConfigViaSub is called only when
                        // importBatchConfig returns true.
                        mainViewModel.reloadServerList()
                        importConfigViaSub()
                    }
                } else {
                    toast(R.string.toast_failure)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        binding.trial.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn.example")))
        }
    }

    /**
     * The base setup step does no work here.
     */
    override fun setupViewModel() {

    }
}
