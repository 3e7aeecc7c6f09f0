/*
 * Base class for activities that import server configurations, either from a batch of text or by
 * downloading every enabled subscription. Subclasses supply setupViewModel, which runs from
 * onPostCreate. importConfigViaSub downloads subscriptions concurrently and passes each text to
 * importBatchConfig, which stores servers through AngConfigManager and reloads the view model's
 * server list. When the running subclass is StartActivity, a wait dialog covers the download and a
 * successful import ends in a prompt that leads to MainActivity; other subclasses get toasts
 * instead.
 */
package ru.ixdenia

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.v2ray.ang.extension.toast
import com.v2ray.ang.util.AngConfigManager
import com.v2ray.ang.util.MmkvManager
import com.v2ray.ang.util.Utils
import com.v2ray.ang.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseActivity : AppCompatActivity() {
    companion object {
        /**
         * Matches any text containing a dd.dd.dddd pattern anywhere, for example "valid till
         * 05.11.2024", because of the leading and trailing wildcards.
         */
        val dateRegex = Regex(".*[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}.*")
    }

    /**
     * Holds the running subscription import, so a new call cancels the previous one before
     * starting.
     */
    private var importSubJob: Job? = null

    protected val mainViewModel: MainViewModel by viewModels()

    /**
     * The runtime subclass, compared with StartActivity to pick between wait-dialog and toast
     * behaviour.
     */
    private val mJavaClass: Class<BaseActivity>
        get() = javaClass

    // Kept as a separate Lazy so onDestroy can check whether the dialog was ever created
    private val waitDialogDelegate = lazy {
        ProgressDialog.show(this, "Loading", "Please, wait...", true)
    }

    private val waitDialog: ProgressDialog by waitDialogDelegate

    abstract fun setupViewModel()

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setupViewModel()
    }

    /**
     * Returns true when at least one server was imported; the raw text is tried first and, if
     * nothing is imported, its decoded form is tried with the same subscription and append flag.
     */
    protected fun importBatchConfig(server: String?, subid: String = "", showToast: Boolean = true): Boolean {
        // An empty subid means the current subscription is used and servers are appended
        val targetSubid = if (subid.isEmpty()) mainViewModel.subscriptionId else subid
        // Checks the caller's subid, not targetSubid, so an explicit subscription id never appends.
        val append = subid.isEmpty()
        var count = AngConfigManager.importBatchConfig(server, targetSubid, append)
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(server!!), targetSubid, append)
        }
        return if (count > 0) {
            // StartActivity never shows the success toast, though failures still toast when
            // showToast is set.
            if (showToast && mJavaClass != StartActivity::class.java) toast(R.string.toast_success)
            mainViewModel.reloadServerList()
            true
        } else {
            if (showToast) {
                toast(R.string.toast_failure)
            }
            false
        }
    }

    protected fun importConfigViaSub(showToast: Boolean = true)
    {
        importSubJob?.cancel()
        importSubJob = lifecycleScope.launch {
            var isProcess = false
            var warningText: String? = null

            try {
                if (mJavaClass == StartActivity::class.java) {
                    waitDialog.show()
                } else if (showToast) {
                    toast(R.string.title_sub_update)
                }

                val subscriptions = MmkvManager.decodeSubscriptions()
                // Each subscription gets its own async child of lifecycleScope; only the download
                // is moved to Dispatchers.IO.
                val tasks = subscriptions.map { subscription ->
                    async {
                        // A subscription with an empty id, remarks or URL, a disabled one, or one
                        // with an invalid URL is skipped without any warning.
                        if (TextUtils.isEmpty(subscription.first)
                            || TextUtils.isEmpty(subscription.second.remarks)
                            || TextUtils.isEmpty(subscription.second.url)
                        ) {
                            return@async
                        }
                        if (!subscription.second.enabled) {
                            return@async
                        }
                        val url = subscription.second.url
                        if (!Utils.isValidUrl(url)) {
                            return@async
                        }

                        Log.d("ru.ixdenia", url)

                        try {
                            val configText = withContext(Dispatchers.IO) {
                                Utils.getUrlContentWithCustomUserAgent(url)
                            }
                            // Passing the subscription's own id makes importBatchConfig use append
                            // = false for it.
                            if (importBatchConfig(configText, subscription.first, showToast)) {
                                isProcess = true
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Only one warning is kept, so a later failure overwrites an earlier
                            // subscription's message.
                            warningText = "\"${subscription.second.remarks}\" ${getString(R.string.toast_failure)}"
                        }
                    }
                }
                tasks.awaitAll()
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }

            try {
                if (mJavaClass == StartActivity::class.java) {
                    waitDialog.dismiss()
                }

                // The prompt appears only if at least one subscription imported servers. Either
                // button dismisses it, and the dismiss listener then opens MainActivity and
                // finishes this activity.
                if (mJavaClass == StartActivity::class.java && isProcess) {
                    val dlg = AlertDialog.Builder(this@BaseActivity)
                        .setMessage("Do you want to see how to use app?")
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("https://app-guide.example/android")
                            })
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .setOnDismissListener {
                            startActivity(Intent(this@BaseActivity, MainActivity::class.java))
                            finish()
                        }
                        .create()
                    dlg.show()
                } else if (warningText != null) {
                    toast(warningText!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        // Checking the delegate avoids creating a dialog just to dismiss it when none was ever
        // shown.
        if (waitDialogDelegate.isInitialized()) {
            waitDialog.dismiss()
        }
        super.onDestroy()
    }
}
