/*
 * Hosts TextTranslateFragment in the layout's fragment container.
 */
package com.jalnorix.app.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.databinding.ActivityTextTranslateBinding

class TextTranslateActivity : AppCompatActivity() {
  private lateinit var binding: ActivityTextTranslateBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityTextTranslateBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // The fragment is added only on first creation, because after recreation the fragment manager
    // restores the existing one.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .replace(binding.fragmentContainer.id, TextTranslateFragment())
        .commit()
    }
  }
}
