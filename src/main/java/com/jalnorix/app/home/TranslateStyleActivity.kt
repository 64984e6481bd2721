/*
 * Shows the stored translation style and auto-translate setting in editable widgets and restyles a
 * sample text to match. Font size and opacity are written to TranslateStyleManager on every slider
 * move, while color and theme are written only in onPause, which then sends the style JSON to the
 * extension. onCreate must fill the spinner and controls before the first updatePreview, because
 * the preview reads its values from the widgets rather than from storage.
 */
package com.jalnorix.app.home

import android.graphics.Color
import android.os.Bundle
import android.widget.ArrayAdapter
import com.jalnorix.app.databinding.ActivityTranslateStyleBinding
import com.jalnorix.app.engine.AutoTranslateManager
import com.jalnorix.app.engine.NativeMessagingBridge
import com.jalnorix.app.engine.TranslateStyleManager
import androidx.appcompat.app.AppCompatActivity

/**
 * 翻译样式设置 Activity
 * 
 * 配置翻译主题的：颜色、字号、透明度、样式风格，以及自动翻译开关。
 * 
 * 离开页面时保存设置，并通过 NativeMessagingBridge 推送到插件。
 */
class TranslateStyleActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method reads it.
     */
    private lateinit var binding: ActivityTranslateStyleBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTranslateStyleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Toolbar 返回
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 设置主题风格下拉框
        setupThemeSpinner()

        // 设置控件初始值和监听
        setupControls()

        // 更新预览
        updatePreview()
    }

    /**
     * 设置主题风格下拉框选项
     */
    private fun setupThemeSpinner() {
        val themes = TranslateStyleManager.Theme.entries
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            themes.map { it.displayName })
        binding.spinnerTheme.adapter = adapter

        // 设置当前选中项
        val currentTheme = TranslateStyleManager.getTheme(this)
        // The adapter labels were mapped from this same entries list, so a list index is also the
        // spinner position.
        val currentIndex = themes.indexOf(currentTheme)
        binding.spinnerTheme.setSelection(currentIndex)
    }

    /**
     * 设置控件的初始值和监听器
     * 
     * 调整字号和透明度时会同步更新预览效果
     */
    private fun setupControls() {
        // 颜色编辑框初始值
        binding.etColor.setText(TranslateStyleManager.getColor(this))

        // 字号滑块初始值
        binding.sliderFontSize.value = TranslateStyleManager.getFontSizeDelta(this).toFloat()

        // 透明度滑块初始值
        binding.sliderOpacity.value = TranslateStyleManager.getOpacity(this)

        // 自动翻译开关
        binding.switchAutoTranslate.isChecked = AutoTranslateManager.isEnabled(this)
        // The listener is attached after isChecked is set, so loading the stored value does not
        // write it back; the same holds for the slider listeners below.
        binding.switchAutoTranslate.setOnCheckedChangeListener { _, checked ->
            AutoTranslateManager.setEnabled(this, checked)
        }

        // 字号变化监听：实时更新预览并保存
        binding.sliderFontSize.addOnChangeListener { _, value, _ ->
            TranslateStyleManager.setFontSizeDelta(this, value.toInt())
            // The color field has no listener, so a typed color reaches the preview only when a
            // slider moves.
            updatePreview()
        }

        // 透明度变化监听：实时更新预览并保存
        binding.sliderOpacity.addOnChangeListener { _, value, _ ->
            TranslateStyleManager.setOpacity(this, value)
            updatePreview()
        }
    }

    /**
     * 更新预览文本的样式
     * 
     * 将当前配置（颜色、透明度、字号）应用到预览 TextView
     */
    private fun updatePreview() {
        // The stored color is used only when the text is null; a blank field gives "", which
        // parseColor rejects.
        val color = binding.etColor.text?.toString()?.trim() ?: TranslateStyleManager.getColor(this)
        val opacity = binding.sliderOpacity.value
        val fontSize = binding.sliderFontSize.value.toInt()

        binding.tvPreview.apply {
            // An unparsable color is ignored, and the text keeps its previous color.
            try { setTextColor(Color.parseColor(color)) } catch (_: Exception) {}
            alpha = opacity
            // This setter takes sp, so a delta of 2 gives 16sp and -4 gives 10sp.
            textSize = fontSize + 14f  // 基准 14sp + 字号偏移
        }
    }

    /**
     * 页面离开时保存颜色和主题设置并推送到插件
     * 
     * 通过 NativeMessagingBridge.sendToExtension 把新样式配置推送到插件。
     * 
     * 注意：字号/透明度通过滑块监听实时保存，颜色和主题在 onPause 时保存
     */
    override fun onPause() {
        super.onPause()
        // 保存颜色
        val color = binding.etColor.text?.toString()?.trim() ?: ""
        // An empty field keeps the stored color instead of clearing it.
        if (color.isNotEmpty()) TranslateStyleManager.setColor(this, color)
        // 保存主题选择
        val selectedTheme = TranslateStyleManager.Theme.entries[binding.spinnerTheme.selectedItemPosition]
        // The spinner position maps back through entries in the same order the labels were built.
        TranslateStyleManager.setTheme(this, selectedTheme)

        // 将最新样式推送到插件
        pushStyleToExtension()
    }

    private fun pushStyleToExtension() {
        // toJSON reads the stored settings, so it has to run after the setColor and setTheme calls
        // in onPause.
        val json = TranslateStyleManager.toJSON(this)
        NativeMessagingBridge.sendToExtension("updateTranslationThemeConfig", json)
    }
}
