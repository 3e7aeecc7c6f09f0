/*
 * Shows this process's log. logcat -d dumps the entries for the app's pid and then exits. The read
 * runs on the IO dispatcher, and its text, or the exception's text, is set back on the main
 * thread.
 */
package com.v2ray.ang.ui

import android.os.Bundle
import android.os.Process
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's own log: the output of logcat -d, or the error when it can't run. */
class LogcatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val log = TextView(this)
        setContentView(ScrollView(this).apply { addView(log) })
        lifecycleScope.launch {
            log.text = withContext(Dispatchers.IO) {
                try {
                    // readText blocks until logcat closes its output, which -d makes it do once
                    // the dump is done.
                    Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${Process.myPid()}")).inputStream.bufferedReader().readText()
                } catch (e: Exception) {
                    e.toString()
                }
            }
        }
    }
}
