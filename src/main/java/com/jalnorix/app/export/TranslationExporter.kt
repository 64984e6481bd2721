package com.jalnorix.app.export

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the translation history as HTML, plain text or an Anki TSV under the cache's shared/export
 * folder and hands it out through the FileProvider. Every export is checked by ExportSafety first.
 */
object TranslationExporter {

    fun exportAsHtml(context: Context, pairs: List<TranslationPair>): Uri {
        ExportSafety.validate(pairs)
        val rows = pairs.joinToString("\n") {
            "<tr><td>${ExportSafety.escapeHtml(it.source)}</td><td>${ExportSafety.escapeHtml(it.translated)}</td>" +
                "<td>${formatTime(it.timestamp)}</td></tr>"
        }
        val html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>翻译记录</title></head><body>\n" +
            "<table border=\"1\">\n<tr><th>原文</th><th>译文</th><th>时间</th></tr>\n$rows\n</table>\n</body></html>\n"
        return write(context, "translations.html", html)
    }

    fun exportAsTxt(context: Context, pairs: List<TranslationPair>): Uri {
        ExportSafety.validate(pairs)
        val text = pairs.joinToString("\n\n") { "[${formatTime(it.timestamp)}]\n${it.source}\n${it.translated}" }
        return write(context, "translations.txt", text + "\n")
    }

    /** One card per line, front and back separated by a tab; tabs and line breaks inside become spaces. */
    fun exportAsAnki(context: Context, pairs: List<TranslationPair>): Uri {
        ExportSafety.validate(pairs)
        val text = pairs.joinToString("\n") { "${ankiField(it.source)}\t${ankiField(it.translated)}" }
        return write(context, "translations_anki.tsv", text + "\n")
    }

    fun share(activity: Activity, uri: Uri, mimeType: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, "分享导出文件"))
    }

    private fun ankiField(value: String): String = value.replace(Regex("[\t\r\n]+"), " ")

    private fun formatTime(timestamp: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))

    private fun write(context: Context, name: String, content: String): Uri {
        val dir = File(context.cacheDir, "shared/export").apply { mkdirs() }
        val file = File(dir, name)
        file.writeText(content, Charsets.UTF_8)
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
