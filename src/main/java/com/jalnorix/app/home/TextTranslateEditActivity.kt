/*
 * Runs a full-screen editor that opens with the text passed in EXTRA_TEXT, offers clear and paste,
 * and on translate returns the trimmed text under the same key with RESULT_OK. The back button
 * finishes without setting a result. The input card's stroke and shadow colors follow the field's
 * focus through updateInputCard, which runs from the focus listener and after the delayed focus
 * request.
 */
package com.jalnorix.app.home

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.databinding.ActivityTextTranslateEditBinding

class TextTranslateEditActivity : AppCompatActivity() {
  companion object {
    const val EXTRA_TEXT = "text"
  }

  private lateinit var binding: ActivityTextTranslateEditBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityTextTranslateEditBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.etInput.setText(intent.getStringExtra(EXTRA_TEXT) ?: "")
    // The cursor is placed at the end so typing continues the given text.
    binding.etInput.setSelection(binding.etInput.text?.length ?: 0)
    binding.etInput.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> updateInputCard() }

    binding.btnGoBack.setOnClickListener { finish() }
    binding.btnClear.setOnClickListener { binding.etInput.text?.clear() }
    binding.btnPaste.setOnClickListener {
      val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
      val clip = clipboard.primaryClip
      if (clip != null && clip.itemCount > 0) {
        // coerceToText turns non-text clip items into text, and paste replaces the whole input
        // rather than inserting at the cursor.
        binding.etInput.setText(clip.getItemAt(0).coerceToText(this))
        binding.etInput.setSelection(binding.etInput.text?.length ?: 0)
      }
    }
    binding.btnTranslate.setOnClickListener {
      // Blank or missing input is returned as an empty string, never null.
      setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT, binding.etInput.text?.toString()?.trim().orEmpty()))
      finish()
    }

    // Focus the input after a short delay and open the soft keyboard.
    binding.etInput.postDelayed({
      // The callback runs 500 ms later, possibly after the activity has finished, so it stops once
      // the activity is destroyed.
      if (isDestroyed) return@postDelayed
      binding.etInput.requestFocus()
      updateInputCard()
      val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(binding.etInput, InputMethodManager.SHOW_IMPLICIT)
    }, 500)
  }

  private fun updateInputCard() {
    val focused = binding.etInput.isFocused
    binding.cardInput.strokeColor = if (focused) 0xFFEA4C89.toInt() else 0xFFE6E6E6.toInt()
    val shadowColor = if (focused) 0xFFFACCCE.toInt() else 0xFFE6E6E6.toInt()
    binding.cardInput.outlineAmbientShadowColor = shadowColor
    binding.cardInput.outlineSpotShadowColor = shadowColor
  }
}
