/*
 * Keeps dictionary packs in the app's files directory, each as a data file named after the pack id
 * with a `.dat` extension and a JSON metadata file with a `.json` extension. Available packs come
 * from a remote JSON manifest and are parsed into DictPack values. downloadPack streams the data
 * file first and writes metadata only after the copy finishes. The installed list is read from the
 * metadata files, while install checks and word lookups read the data file. Every per-pack path is
 * resolved through packFile.
 */
package com.jalnorix.app.engine

import com.jalnorix.app.core.ServerAddress
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL

object OfflineDictManager {
    private const val DICT_DIR = "dictionaries"
    /**
     * A getter, so ServerAddress.of runs on each access rather than once.
     */
    private val MANIFEST_URL get() = ServerAddress.of("https://api.dictionary-service.example/dicts/manifest.json")

    data class DictPack(
        val id: String,
        val name: String,
        val langPair: String,
        val sizeBytes: Long,
        val downloadUrl: String,
        val version: Int,
    )

    internal fun getDictDir(context: Context): File = File(context.filesDir, DICT_DIR)

    /**
     * Returns null when the canonical path falls outside the dictionary directory, so an id like
     * "../x" cannot reach other files; the trailing separator keeps a sibling such as
     * "dictionaries2" from passing the prefix test.
     */
    private fun packFile(context: Context, packId: String, extension: String): File? {
        val dir = getDictDir(context)
        val file = File(dir, "$packId.$extension")
        val base = dir.canonicalPath + File.separator
        return if (file.canonicalPath.startsWith(base)) file else null
    }

    fun getDownloadedPacks(context: Context): List<DictPack> {
        val dir = getDictDir(context)
        if (!dir.exists()) return emptyList()
        // Lists by metadata file and skips manifest.json; unreadable metadata is dropped, and a
        // null from listFiles gives an empty list.
        return dir.listFiles { f -> f.extension == "json" && f.name != "manifest.json" }
            ?.mapNotNull { f -> parseMeta(f) }
            ?: emptyList()
    }

    suspend fun fetchAvailablePacks(): List<DictPack> = withContext(Dispatchers.IO) {
        try {
            // Any network or JSON failure, even one malformed entry, returns an empty list rather
            // than a partial one.
            val text = URL(MANIFEST_URL).readText()
            val arr = JSONArray(text)
            (0 until arr.length()).map { parseDictPack(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun downloadPack(
        context: Context,
        pack: DictPack,
        onProgress: (Int) -> Unit = {},
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val dir = getDictDir(context).apply { mkdirs() }
            // An id rejected by packFile fails before any network request.
            val dataFile = packFile(context, pack.id, "dat") ?: return@withContext false
            val metaFile = packFile(context, pack.id, "json") ?: return@withContext false

            val url = URL(pack.downloadUrl)
            val conn = url.openConnection()
            // This is -1 when the server sends no length. Example: 4096 of 8192 bytes reports 50.
            val total = conn.contentLengthLong

            conn.getInputStream().use { input ->
                try {
                    dataFile.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        var read: Int
                        var written = 0L
                        while (input.read(buf).also { read = it } != -1) {
                            out.write(buf, 0, read)
                            written += read
                            // Progress is only reported when the server announces a length.
                            if (total > 0) onProgress((written * 100 / total).toInt())
                        }
                    }
                } catch (e: Throwable) {
                    // A copy cut short (dropped connection, cancellation) removes the pack, so a
                    // truncated file is never reported as installed.
                    deletePack(context, pack.id)
                    throw e
                }
            }

            // Written only after a complete copy, so getDownloadedPacks never lists a pack whose
            // data download failed; downloadUrl is not stored.
            val meta = JSONObject().apply {
                put("id", pack.id)
                put("name", pack.name)
                put("langPair", pack.langPair)
                put("sizeBytes", pack.sizeBytes)
                put("version", pack.version)
            }
            metaFile.writeText(meta.toString())
            true
        } catch (_: Exception) {
            // Exceptions from the connection, the copy (after cleanup) or the metadata write all
            // become false.
            false
        }
    }

    fun deletePack(context: Context, packId: String) {
        packFile(context, packId, "dat")?.delete()
        packFile(context, packId, "json")?.delete()
    }

    /**
     * Checks only the data file, not the metadata.
     */
    fun isDownloaded(context: Context, packId: String): Boolean =
        packFile(context, packId, "dat")?.exists() == true

    /**
     * Returns the text after the tab on the first line whose headword matches case-insensitively,
     * e.g. "cat" on "Cat\tfeline" gives "feline"; null if the file or a match is missing.
     */
    fun lookupWord(context: Context, packId: String, word: String): String? {
        val dataFile = packFile(context, packId, "dat") ?: return null
        if (!dataFile.exists()) return null
        // Each line holds a headword and its entry, separated by a tab.
        return dataFile.useLines { lines ->
            lines.firstOrNull { it.startsWith("$word\t", ignoreCase = true) }
                ?.substringAfter('\t')
        }
    }

    /**
     * A missing id, name or langPair makes getString throw, so the file is skipped.
     */
    private fun parseMeta(file: File): DictPack? {
        return try {
            val obj = JSONObject(file.readText())
            DictPack(
                id = obj.getString("id"),
                name = obj.getString("name"),
                langPair = obj.getString("langPair"),
                sizeBytes = obj.optLong("sizeBytes", 0L),
                downloadUrl = "",
                version = obj.optInt("version", 1),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike parseMeta, errors propagate to the caller; absent optional fields become size 0, an
     * empty URL and version 1.
     */
    internal fun parseDictPack(obj: JSONObject) = DictPack(
        id = obj.getString("id"),
        name = obj.getString("name"),
        langPair = obj.getString("langPair"),
        sizeBytes = obj.optLong("sizeBytes", 0L),
        downloadUrl = obj.optString("downloadUrl", ""),
        version = obj.optInt("version", 1),
    )
}
