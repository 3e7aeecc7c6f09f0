/*
 * Builds the mode picker in code from MODES and writes each choice straight to MMKV, where
 * startV2Ray reads it.
 */
package com.v2ray.ang.ui

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mmkv.MMKV

/** The connection mode, pref_mode in MMKV "SETTING": VPN or proxy only. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        val group = RadioGroup(this)
        // Button ids are index + 1, so the listener maps an id back into MODES by subtracting one.
        MODES.forEachIndexed { i, mode -> group.addView(RadioButton(this).apply { id = i + 1; text = mode }) }
        // The stored mode is checked before the listener is attached, so showing it writes nothing
        // back. An unset mode shows VPN.
        group.check(MODES.indexOf(settings.decodeString("pref_mode") ?: MODES[0]) + 1)
        group.setOnCheckedChangeListener { _, id -> settings.encode("pref_mode", MODES[id - 1]) }
        setContentView(group)
    }

    companion object {
        val MODES = arrayOf("VPN", "Proxy only")
    }
}
