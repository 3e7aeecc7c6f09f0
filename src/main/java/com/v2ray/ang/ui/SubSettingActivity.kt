/*
 * Lists every stored subscription as a switch and saves each toggle to MMKV immediately.
 */
package com.v2ray.ang.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.v2ray.ang.util.MmkvManager

/** The subscriptions, each with a switch for enabled, stored at once. */
class SubSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        MmkvManager.decodeSubscriptions().forEach { (subid, item) ->
            list.addView(SwitchCompat(this).apply {
                text = "${item.remarks}\n${item.url}"
                isChecked = item.enabled
                // The copy keeps remarks and url as read when the screen opened and changes only
                // enabled.
                setOnCheckedChangeListener { _, checked -> MmkvManager.encodeSubscription(subid, item.copy(enabled = checked)) }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
