package com.jalnorix.app.settings

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch
import com.jalnorix.app.account.LoginActivity
import com.jalnorix.app.databinding.ActivityTranslationServicesBinding
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry

/**
 * Lists the translation services: each can be switched on or off for the pickers, and a tap sets
 * up one that needs a key (DeepL, OpenAI) or, for the account's services, the sign-in.
 */
class TranslationServicesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTranslationServicesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTranslationServicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnGoBack.setOnClickListener { finish() }
    }

    // Rebuilt on every return, so a key saved or a sign-in made elsewhere shows at once.
    override fun onResume() {
        super.onResume()
        showServices()
    }

    private fun showServices() {
        binding.servicesContainer.removeAllViews()
        val enabledIds = TranslationPreferences.getEnabledServiceIds(this)
        val density = resources.displayMetrics.density
        TranslationPreferences.Engine.entries.forEach { engine ->
            val configured = EngineRegistry.isConfigured(this, engine)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (10 * density).toInt(), 0, (10 * density).toInt())
                setOnClickListener { setUp(engine) }
            }
            row.addView(TextView(this).apply {
                text = "${engine.displayName}\n${if (configured) "可用" else "未配置"}"
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(MaterialSwitch(this).apply {
                isChecked = enabledIds?.contains(engine.id) ?: true
                setOnCheckedChangeListener { _, checked ->
                    TranslationPreferences.setServiceEnabled(this@TranslationServicesActivity, engine.id, checked)
                }
            })
            binding.servicesContainer.addView(row)
        }
    }

    private fun setUp(engine: TranslationPreferences.Engine) {
        when {
            engine == TranslationPreferences.Engine.DEEPL || engine == TranslationPreferences.Engine.OPENAI ->
                showEngineConfigDialog(engine) { showServices() }
            engine.id.startsWith("imt_") && !EngineRegistry.isConfigured(this, engine) ->
                startActivity(Intent(this, LoginActivity::class.java))
            engine == TranslationPreferences.Engine.BAIDU || engine == TranslationPreferences.Engine.TENCENT ->
                Toast.makeText(this, "${engine.displayName}尚未接入，请选择其他翻译服务", Toast.LENGTH_SHORT).show()
        }
    }
}
