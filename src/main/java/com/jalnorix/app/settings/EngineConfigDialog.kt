package com.jalnorix.app.settings

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineCredentialStore

/*
 * The key (and, for OpenAI, URL and model) dialog of the keyed translation services, shared by
 * SettingsActivity and TranslationServicesActivity.
 */

fun AppCompatActivity.showEngineConfigDialog(engine: TranslationPreferences.Engine, onSaved: () -> Unit = {}) {
    val density = resources.displayMetrics.density
    val keyInput = createConfigInput(
        density,
        if (EngineCredentialStore.get(this, engine.id, "key").isBlank()) "API Key"
        else "API Key（已配置，留空则保持不变）"
    ).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    val extraInputs = mutableListOf<EditText>()
    val container = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
        addView(keyInput)
    }
    when (engine) {
        TranslationPreferences.Engine.OPENAI -> {
            val currentUrl = EngineCredentialStore.get(this, engine.id, "url")
            extraInputs += createConfigInput(
                density,
                "接口地址",
                currentUrl.ifBlank { "https://api.openai.com/v1" }
            )
            val currentModel = EngineCredentialStore.get(this, engine.id, "model")
            extraInputs += createConfigInput(
                density,
                "模型",
                currentModel.ifBlank { "gpt-4o-mini" }
            )
        }
        else -> Unit
    }
    extraInputs.forEach(container::addView)
    AlertDialog.Builder(this)
        .setTitle("配置 ${engine.displayName}")
        .setView(container)
        .setPositiveButton("保存") { _, _ ->
            val previousKey = EngineCredentialStore.get(this, engine.id, "key")
            val enteredKey = keyInput.text.toString().trim()
            val values = mutableMapOf(
                "key" to enteredKey.ifBlank { previousKey }
            )
            when (engine) {
                TranslationPreferences.Engine.OPENAI -> {
                    values["url"] = extraInputs[0].text.toString().trim()
                    values["model"] = extraInputs[1].text.toString().trim()
                }
                TranslationPreferences.Engine.DEEPL -> values["free"] = "true"
                else -> Unit
            }
            EngineCredentialStore.put(this, engine.id, values)
            EngineCredentialStore.configureRegisteredEngines(this)
            TranslationPreferences.setEngine(this, engine)
            Toast.makeText(this, "${engine.displayName} 配置已保存", Toast.LENGTH_SHORT).show()
            onSaved()
        }
        .setNegativeButton("取消", null)
        .show()
}

private fun AppCompatActivity.createConfigInput(
    density: Float,
    hint: String,
    initialText: String = ""
): EditText {
    return EditText(this).apply {
        this.hint = hint
        setText(initialText)
        setPadding(
            (16 * density).toInt(), (8 * density).toInt(),
            (16 * density).toInt(), (8 * density).toInt()
        )
    }
}
