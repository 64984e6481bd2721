/*
 * Drives the screen-translation home screen, which gets the user through two permission steps
 * before translation can run: the accessibility service first, then screen capture. The button
 * label and the warning text are recomputed in onResume, because the user may come back from
 * system settings with a permission changed. The capture consent result comes back through a
 * launcher registered as a field, and on success it starts ScreenCaptureService. The language rows
 * read and write TranslationPreferences. They are refreshed only after onCreate or a picker
 * choice, not on resume.
 */
package com.jalnorix.app.home

import android.content.ComponentName
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.databinding.ActivityScreenTranslateBinding
import com.jalnorix.app.service.GlobalTranslateAccessibilityService
import com.jalnorix.app.service.ScreenCaptureService
import com.jalnorix.app.settings.SettingsActivity
import com.jalnorix.app.settings.TranslationServicesActivity
import com.jalnorix.app.translate.TranslationPreferences

class ScreenTranslateActivity : AppCompatActivity() {
    private lateinit var binding: ActivityScreenTranslateBinding
    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires; registering later from a click would throw.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Both checks are needed: start needs the consent Intent, and a cancelled or denied prompt
        // can return without data.
        if (result.resultCode == RESULT_OK && data != null) {
            ScreenCaptureService.start(this, result.resultCode, data)
            Toast.makeText(this, "Screen capture is ready", Toast.LENGTH_SHORT).show()
            // The state is re-read after 500 ms rather than at once, so the just-started service
            // has time to take effect before isReady is checked.
            binding.root.postDelayed({ updateState() }, 500)
        } else {
            Toast.makeText(this, "Screen capture permission was not granted", Toast.LENGTH_SHORT).show()
            // On denial the label is refreshed right away; with accessibility on it stays "Enable
            // screen capture".
            updateState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScreenTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.tvSourceLang.setOnClickListener { showSourceLanguages() }
        binding.tvTargetLang.setOnClickListener { showTargetLanguages() }
        binding.cardSelectService.setOnClickListener {
            startActivity(Intent(this, TranslationServicesActivity::class.java))
        }
        binding.btnFloatingSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("section", "floating_translate"))
        }
        binding.cardSwipeTranslate.setOnClickListener { startOrConfigure() }
        binding.cardInputTranslate.setOnClickListener { showInputTranslationInfo() }
        binding.btnStart.setOnClickListener { startOrConfigure() }
        binding.cardHelp.setOnClickListener { showHelp() }
        updateLanguages()
    }

    override fun onResume() {
        super.onResume()
        updateState()
    }

    /**
     * The true flag passed here and the false flag in the target picker are the only difference
     * between how the two dialogs are opened.
     */
    private fun showSourceLanguages() = LanguagePickerDialog(
        this,
        TranslationPreferences.getSourceLangCode(this),
        true
    ) { code ->
        TranslationPreferences.setSourceLangCode(this, code)
        updateLanguages()
    }.show()

    private fun showTargetLanguages() = LanguagePickerDialog(
        this,
        TranslationPreferences.getTargetLang(this).code,
        false
    ) { code ->
        TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == code }?.let {
            TranslationPreferences.setTargetLang(this, it)
            updateLanguages()
        }
    }.show()

    private fun updateLanguages() {
        val source = TranslationPreferences.getSourceLangCode(this)
        // "auto" and any stored code missing from the supported list both show as Auto Detect, so
        // a stale preference never leaves the row blank.
        binding.tvSourceLang.text = if (source == "auto") "Auto Detect"
        else TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == source }
            ?.let(::displayName) ?: "Auto Detect"
        binding.tvTargetLang.text = displayName(TranslationPreferences.getTargetLang(this))
    }

    /**
     * Known codes get fixed English labels; any other code falls back to the language's own name
     * field.
     */
    private fun displayName(language: TranslationPreferences.TargetLang) = when (language.code) {
        "en" -> "English"
        "zh-CN" -> "Simplified Chinese (简体中文)"
        "zh-TW" -> "Traditional Chinese (繁體中文)"
        "ja" -> "Japanese"
        "ko" -> "Korean"
        "fr" -> "French"
        "de" -> "German"
        "es" -> "Spanish"
        "pt" -> "Portuguese"
        "ru" -> "Russian"
        else -> language.name
    }

    private fun updateState() {
        val accessibilityOn = isAccessibilityEnabled()
        val captureReady = ScreenCaptureService.isReady()
        // INVISIBLE rather than GONE keeps the warning's space, so the layout does not shift when
        // accessibility is toggled.
        binding.tvServiceState.visibility = if (accessibilityOn) View.INVISIBLE else View.VISIBLE
        // Three states mirror the setup order used by startOrConfigure: nothing set up,
        // accessibility only, or both ready.
        binding.tvStartTitle.text = when {
            accessibilityOn && captureReady -> "✓  Running"
            accessibilityOn -> "▶  Enable screen capture"
            else -> "Start"
        }
    }

    /**
     * Each tap advances one step: with both permissions it backgrounds the task; with
     * accessibility only it asks for capture; otherwise it sends the user to accessibility
     * settings.
     */
    private fun startOrConfigure() {
        if (isAccessibilityEnabled() && ScreenCaptureService.isReady()) {
            Toast.makeText(this, "Screen translation is running. Use the floating button in any app.", Toast.LENGTH_LONG).show()
            // Moving the task back instead of calling finish keeps this activity in memory and
            // returns the user to the previous app.
            moveTaskToBack(true)
        } else if (isAccessibilityEnabled()) {
            requestScreenCapture()
        } else {
            AlertDialog.Builder(this)
                .setTitle("Accessibility Services Authorization")
                .setMessage("Screen translation needs Accessibility Service to read visible or selected text in other apps. It is used only for translation and is not stored by this app.")
                .setPositiveButton("Agree and enable") { _, _ ->
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun requestScreenCapture() = AlertDialog.Builder(this)
        .setTitle("Screen capture authorization")
        .setMessage("To translate text that apps do not expose to Accessibility, Nice Translate takes an on-device screen frame and runs OCR locally. The screenshot is not stored or uploaded by this app.")
        .setPositiveButton("Continue") { _, _ ->
            val manager = getSystemService(MediaProjectionManager::class.java)
            // The system consent screen is launched only after the in-app dialog is accepted; the
            // result arrives in screenCaptureLauncher.
            screenCaptureLauncher.launch(manager.createScreenCaptureIntent())
        }
        .setNegativeButton("Cancel", null)
        .show()

    private fun showInputTranslationInfo() = AlertDialog.Builder(this)
        .setTitle("Input box translate")
        .setMessage("After Accessibility Service is enabled, tap the pink translate icon beside a supported input field to replace its text with the translation. Password fields are never read.")
        .setPositiveButton(if (isAccessibilityEnabled()) "OK" else "Set Permissions") { _, _ ->
            if (!isAccessibilityEnabled()) {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        }
        .setNegativeButton("Close", null)
        .show()

    private fun showHelp() = AlertDialog.Builder(this)
        .setTitle("How to use Screen translation")
        .setMessage("1. Tap Start and enable Nice Translate in Accessibility settings.\n\n2. Tap Start again and allow screen capture for local OCR.\n\n3. In another app, tap the floating button to translate visible text.\n\n4. Focus an editable input field and tap its pink icon to translate the input text.")
        .setPositiveButton("Got it", null)
        .show()

    private fun isAccessibilityEnabled(): Boolean {
        // Fast path: if the service reports it is running, the secure settings are not read.
        if (GlobalTranslateAccessibilityService.isRunning) return true
        val component = ComponentName(this, GlobalTranslateAccessibilityService::class.java)
            .flattenToString()
        // The setting holds flattened component names joined by ':', for example "a/.X:b/.Y". A
        // null value becomes an empty string, so no entry matches and the result is false.
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        return enabledServices.split(':').any { it.equals(component, ignoreCase = true) }
    }
}
