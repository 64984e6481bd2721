package com.jalnorix.app.engine

import java.io.InputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Rewrites an EPUB: every entry of the source is copied in order, with the entries named in the
 * replacement map given their new bytes. As EPUB requires, the first entry is `mimetype`, stored
 * uncompressed and holding "application/epub+zip", wherever the source had it.
 */
object EpubArchiveWriter {
    private const val MIMETYPE_ENTRY = "mimetype"
    private val MIMETYPE = "application/epub+zip".toByteArray(Charsets.US_ASCII)
    private const val MAX_ENTRIES = 2000

    /**
     * The source is read within the same limits as when it was translated. [output] is finished
     * but not closed.
     */
    fun write(input: InputStream, replacements: Map<String, ByteArray>, output: OutputStream) {
        val zipOut = ZipOutputStream(output)
        zipOut.putNextEntry(ZipEntry(MIMETYPE_ENTRY).apply {
            method = ZipEntry.STORED
            size = MIMETYPE.size.toLong()
            compressedSize = MIMETYPE.size.toLong()
            crc = CRC32().apply { update(MIMETYPE) }.value
        })
        zipOut.write(MIMETYPE)
        zipOut.closeEntry()

        val budget = EpubSafety.ExpandedBudget()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val zipIn = ZipInputStream(input)
        var entryCount = 0
        var entry = zipIn.nextEntry
        while (entry != null) {
            entryCount++
            if (entryCount > MAX_ENTRIES) throw IllegalArgumentException("EPUB 文件条目过多")
            EpubSafety.validateEntryName(entry.name)
            if (entry.name != MIMETYPE_ENTRY) {
                // A new entry keeps the name and time; the copy is deflated (directories
                // carry no data).
                val sourceTime = entry.time
                zipOut.putNextEntry(ZipEntry(entry.name).apply { if (sourceTime != -1L) time = sourceTime })
                val replacement = replacements[entry.name]
                if (replacement != null) {
                    budget.add(replacement.size)
                    zipOut.write(replacement)
                } else {
                    while (true) {
                        val read = zipIn.read(buffer)
                        if (read < 0) break
                        budget.add(read)
                        zipOut.write(buffer, 0, read)
                    }
                }
                zipOut.closeEntry()
            }
            entry = zipIn.nextEntry
        }
        zipOut.finish()
    }
}
