/*
 * Stores translation display settings in a private SharedPreferences file and turns them into CSS
 * for translated content. Each setter writes one key with apply(), and each getter reads it back
 * with a fixed default. generateCSS reads all five settings to build a whitespace rule, one
 * wrapper rule holding the base and theme declarations, and a hover rule for the mask theme only.
 * toJSON bundles the stored values with that generated CSS.
 */
package com.jalnorix.app.engine

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Translation style manager.
 *
 * Stores theme, color, bgColor, fontSizeDelta, opacity to SharedPreferences,
 * and generates CSS for translated content.
 */
object TranslateStyleManager {

    private const val PREFS_NAME = "translate_style_prefs"
    private const val KEY_THEME = "translation_theme"
    private const val KEY_COLOR = "translation_color"
    private const val KEY_BG_COLOR = "translation_bg_color"
    private const val KEY_FONT_SIZE_DELTA = "font_size_delta"
    private const val KEY_OPACITY = "opacity"
    private const val KEY_UNDERLINE = "underline"
    private const val KEY_ITALIC = "italic"

    /**
     * id is the value stored in prefs and exported by toJSON; getTheme matches on it, not on the
     * enum name.
     */
    enum class Theme(val id: String, val displayName: String) {
        NONE("none", "无样式"),
        DASHED("dashed", "虚线下划线"),
        DOTTED("dotted", "点状下划线"),
        UNDERLINE("underline", "实线下划线"),
        HIGHLIGHT("highlight", "荧光笔高亮"),
        WEAKENING("weakening", "弱化原文"),
        MASK("mask", "模糊遮盖"),
        BLOCKQUOTE("blockquote", "引用样式"),
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getTheme(context: Context): Theme {
        val id = prefs(context).getString(KEY_THEME, Theme.DASHED.id)
        // A missing or unrecognized stored id falls back to DASHED, the same as the default.
        return Theme.entries.firstOrNull { it.id == id } ?: Theme.DASHED
    }

    fun setTheme(context: Context, theme: Theme) {
        prefs(context).edit().putString(KEY_THEME, theme.id).apply()
    }

    /**
     * Falls back to "#8F8F8F" when nothing is stored.
     */
    fun getColor(context: Context): String =
        prefs(context).getString(KEY_COLOR, "#8F8F8F") ?: "#8F8F8F"

    fun setColor(context: Context, color: String) {
        prefs(context).edit().putString(KEY_COLOR, color).apply()
    }

    /**
     * An empty string means no background is chosen, and generateCSS then uses yellow for
     * HIGHLIGHT.
     */
    fun getBgColor(context: Context): String =
        prefs(context).getString(KEY_BG_COLOR, "") ?: ""

    fun setBgColor(context: Context, color: String) {
        prefs(context).edit().putString(KEY_BG_COLOR, color).apply()
    }

    fun getFontSizeDelta(context: Context): Int =
        prefs(context).getInt(KEY_FONT_SIZE_DELTA, 0)

    fun setFontSizeDelta(context: Context, delta: Int) {
        prefs(context).edit().putInt(KEY_FONT_SIZE_DELTA, delta).apply()
    }

    /**
     * The 0.8 default is written into the base rule without !important.
     */
    fun getOpacity(context: Context): Float =
        prefs(context).getFloat(KEY_OPACITY, 0.8f)

    fun setOpacity(context: Context, opacity: Float) {
        prefs(context).edit().putFloat(KEY_OPACITY, opacity).apply()
    }

    /**
     * Generate CSS string from current style settings.
     */
    fun generateCSS(context: Context): String {
        val theme = getTheme(context)
        val color = getColor(context)
        val bgColor = getBgColor(context)
        val fontSizeDelta = getFontSizeDelta(context)
        val opacity = getOpacity(context)

        val lines = mutableListOf<String>()

        // Preserve whitespace
        lines.add(".immersive-translate-target-translation-pre-whitespace { white-space: pre-wrap !important; }")

        // Base style
        val base = StringBuilder(".immersive-translate-target-wrapper { ")
        // Only the color declaration checks for an empty color; the theme borders below insert
        // $color as it is.
        if (color.isNotEmpty()) base.append("color: $color !important; ")
        // A zero delta leaves font-size alone, while a delta of 3 gives calc(1em + 3px).
        if (fontSizeDelta != 0) base.append("font-size: calc(1em + ${fontSizeDelta}px) !important; ")
        base.append("opacity: $opacity; ")

        // Theme-specific styles, in the same rule as the base style
        val themeCSS = when (theme) {
            Theme.NONE -> ""
            Theme.DASHED -> "border-bottom: 1px dashed $color;"
            Theme.DOTTED -> "border-bottom: 1px dotted $color;"
            Theme.UNDERLINE -> "text-decoration: underline; text-decoration-color: $color;"
            // "40" is appended to the hex color as an alpha suffix, so an empty bgColor gives
            // background #FFFF0040.
            Theme.HIGHLIGHT -> "background: ${if (bgColor.isEmpty()) "#FFFF00" else bgColor}40; padding: 2px 4px; border-radius: 2px;"
            // This comes after the base opacity in the same rule, so it replaces the stored
            // opacity for this theme.
            Theme.WEAKENING -> "opacity: 0.6;"
            Theme.MASK -> "filter: blur(3px); transition: filter 0.3s;"
            Theme.BLOCKQUOTE -> "border-left: 3px solid $color; padding-left: 8px; margin: 4px 0;"
        }

        lines.add("$base$themeCSS }")

        // Hover removes mask effect
        if (theme == Theme.MASK) {
            // !important overrides the blur from the wrapper rule, so hovering shows the text
            // clearly.
            lines.add(".immersive-translate-target-wrapper:hover { filter: none !important; }")
        }

        // Puts each rule on its own line and ends the stylesheet with a newline.
        return lines.joinToString("\n", postfix = "\n")
    }

    /**
     * Export all style config as a JSON object.
     */
    fun toJSON(context: Context): JSONObject {
        // Each getter reads prefs again, and css is built from the same stored settings exported
        // here.
        return JSONObject().apply {
            put("theme", getTheme(context).id)
            put("color", getColor(context))
            put("bgColor", getBgColor(context))
            put("fontSizeDelta", getFontSizeDelta(context))
            put("opacity", getOpacity(context))
            put("css", generateCSS(context))
        }
    }
}
