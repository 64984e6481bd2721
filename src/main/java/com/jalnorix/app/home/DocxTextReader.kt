/*
 * Extracts plain text from a DOCX archive stream. Zip entries are read through a byte-capped
 * stream until the main document XML entry is found, and that entry is buffered up to a fixed
 * size. Any DTD or entity declaration is rejected, then a namespace-aware SAX pass collects text
 * from t elements, tab markers and paragraph ends into a character-capped builder. Size limits
 * throw TextFileTooLargeException, while a missing body or too many entries throws
 * IllegalArgumentException.
 */
package com.jalnorix.app.home

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

internal object DocxTextReader {
    private const val DOCUMENT_ENTRY = "word/document.xml"
    private const val MAX_ENTRIES = 512
    private const val MAX_XML_BYTES = 8 * 1024 * 1024

    /**
     * maxArchiveBytes caps the raw bytes ZipInputStream pulls from input, which includes headers
     * and compressed data of skipped entries, not just the document entry.
     */
    fun readLimited(input: InputStream, maxChars: Int, maxArchiveBytes: Long): String {
        val boundedInput = BoundedInputStream(input, maxArchiveBytes)
        val documentXml = ZipInputStream(boundedInput).use { zip ->
            var entryCount = 0
            // entryCount counts only non-matching entries, so after 512 of them the scan stops and
            // throws even if the body comes later.
            while (entryCount < MAX_ENTRIES) {
                // A null entry means the archive ended before the document entry appeared.
                val entry = zip.nextEntry ?: throw IllegalArgumentException("DOCX 缺少正文")
                if (!entry.isDirectory && entry.name == DOCUMENT_ENTRY) {
                    // Returning from the use block closes the ZipInputStream, which also closes
                    // the caller's input stream.
                    return@use zip.readEntryLimited(MAX_XML_BYTES)
                }
                // Skipped entry data is still read through the bounded stream and counts toward
                // maxArchiveBytes.
                zip.closeEntry()
                entryCount++
            }
            throw IllegalArgumentException("DOCX 条目过多")
        }
        rejectDeclarations(documentXml)
        return parseDocumentXml(documentXml, maxChars).trim()
    }

    private fun InputStream.readEntryLimited(maxBytes: Int): ByteArray {
        // With Kotlin's DEFAULT_BUFFER_SIZE of 8192, the initial capacity is min(8 MiB, 64 KiB),
        // which is 64 KiB.
        val output = ByteArrayOutputStream(minOf(maxBytes, DEFAULT_BUFFER_SIZE * 8))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read
            // The check runs before writing, so exactly maxBytes is accepted and maxBytes + 1
            // throws.
            if (total > maxBytes) throw TextFileTooLargeException()
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private fun rejectDeclarations(xml: ByteArray) {
        // Uppercasing the text lets lowercase or mixed-case declarations match too.
        val header = String(xml, Charsets.UTF_8).uppercase()
        require(!header.contains("<!DOCTYPE") && !header.contains("<!ENTITY")) {
            "DOCX XML 声明不安全"
        }
    }

    private fun parseDocumentXml(xml: ByteArray, maxChars: Int): String {
        val result = StringBuilder(minOf(maxChars, DEFAULT_BUFFER_SIZE))
        val handler = object : DefaultHandler() {
            private var insideText = false

            override fun startElement(
                uri: String?,
                localName: String?,
                qName: String?,
                attributes: Attributes?,
            ) {
                // A namespace-aware parser supplies localName; otherwise the prefix is cut from
                // qName, so "w:t" becomes "t".
                val tagName = localName.takeUnless { it.isNullOrEmpty() } ?: qName.orEmpty().substringAfter(':')
                // Any other start element clears the flag, so only direct character content of t
                // is captured.
                insideText = tagName == "t"
                // A tab element adds a tab character whether or not text capture is active.
                if (tagName == "tab") append("\t")
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (insideText) append(String(ch, start, length))
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                val tagName = localName.takeUnless { it.isNullOrEmpty() } ?: qName.orEmpty().substringAfter(':')
                when (tagName) {
                    "t" -> insideText = false
                    "p" -> if (result.isNotEmpty() && result.last() != '\n') append("\n")
                }
            }

            private fun append(value: String) {
                // Input over the limit throws instead of truncating; with maxChars 10 and 8 chars
                // stored, appending 3 gives 11 and throws.
                if (result.length + value.length > maxChars) throw TextFileTooLargeException()
                result.append(value)
            }
        }
        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            // runCatching lets parsers that reject a feature still be created.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        }
        val reader = factory.newSAXParser().xmlReader.apply {
            contentHandler = handler
            // Any external entity resolves to empty input, so nothing outside the byte array is
            // fetched.
            entityResolver = EntityResolver { _, _ -> InputSource(ByteArrayInputStream(ByteArray(0))) }
        }
        reader.parse(InputSource(ByteArrayInputStream(xml)))
        return result.toString()
    }

    fun elementName(localName: String?, qName: String?): String =
        localName?.takeIf { it.isNotEmpty() } ?: qName.orEmpty().substringAfter(':')

    private class BoundedInputStream(
        input: InputStream,
        private val maxBytes: Long,
    ) : FilterInputStream(input) {
        private var consumed = 0L

        // Only a real byte counts; end-of-stream (-1) adds nothing.
        override fun read(): Int = super.read().also { if (it >= 0) consume(1) }

        // Results of -1 or 0 are ignored, so only bytes actually delivered are counted.
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) consume(it.toLong()) }

        private fun consume(amount: Long) {
            consumed += amount
            // Consuming exactly maxBytes is allowed; one more byte throws.
            if (consumed > maxBytes) throw TextFileTooLargeException()
        }
    }
}
