/*
 * Shows a dialog that points the user to the system battery-optimization settings and records a
 * checkbox choice in Preferences. The binding is assigned in onCreateView, so the listeners wired
 * in onViewCreated rely on that lifecycle order.
 */
package ru.ixdenia

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.v2ray.ang.databinding.NewDialogBatteryBinding

class BatteryDialog : DialogFragment() {

    private lateinit var binding: NewDialogBatteryBinding

    override fun getTheme(): Int {
        return R.style.DialogStyle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = NewDialogBatteryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each toggle writes straight to checkBattery through a fresh Preferences instance, so the
        // stored value follows the box with no separate save step.
        binding.box.setOnCheckedChangeListener { _, isChecked ->
            val preferences = Preferences(requireContext())
            preferences.checkBattery = isChecked
        }
        binding.cancel.setOnClickListener {
            dismiss()
        }
        binding.ok.setOnClickListener {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            startActivity(intent)
            dismiss()
        }
    }
}
