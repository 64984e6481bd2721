/*
 * Settings screen with one option, large homepage icons, saved through HomeUiPreferences whenever
 * the switch changes.
 */
package com.jalnorix.app.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.databinding.ActivityHomepageSettingsBinding

class HomepageSettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHomepageSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomepageSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnGoBack.setOnClickListener { finish() }
        // The switch is set before its listener is attached, so loading the stored value doesn't
        // write it back.
        binding.switchLargeIcons.isChecked = HomeUiPreferences.useLargeIcons(this)
        binding.switchLargeIcons.setOnCheckedChangeListener { _, isChecked ->
            HomeUiPreferences.setUseLargeIcons(this, isChecked)
        }
        // Tapping anywhere on the row toggles the switch, which fires the listener and saves the
        // new value.
        binding.rowLargeIcons.setOnClickListener {
            binding.switchLargeIcons.toggle()
        }
    }
}
