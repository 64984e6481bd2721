/*
 * Hosts the translation hub screen. It wires up the language labels, the history, the text input
 * and the feature cards, and sends a file picked in the system document picker to a matching
 * translation screen based on its MIME type and display name. DOCX and plain-text files are read
 * off the main thread within byte and character caps. The result then goes through
 * openImportedText, which hands the text to the text translator as a string. Language picks are
 * written to TranslationPreferences, and the labels are refreshed by hand after each write.
 */
package com.jalnorix.app.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalnorix.app.R
import com.jalnorix.app.account.AccountManager
import com.jalnorix.app.account.PaywallActivity
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.browser.BrowserActivity
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.databinding.FragmentToolsetBinding
import com.jalnorix.app.translate.TranslationPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Translation hub. */
class ToolsetFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; it is null outside that
     * window.
     */
    private var _binding: FragmentToolsetBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so it may only be used while the
     * view exists.
     */
    private val binding get() = _binding!!

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started. The callback gets a null uri when the user cancels the
     * picker.
     */
    private val pickDocument: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        // The result can arrive while the fragment is detached; in that case the pick is ignored.
        val context: Context = context ?: return@registerForActivityResult
        // A null MIME type becomes an empty string, so every MIME comparison fails and the routing
        // below relies only on the file name.
        val mime = context.contentResolver.getType(uri).orEmpty()
        // Reads the display name and size from the first row; `use` closes the cursor. Metadata is
        // null if the query returns null or the cursor has no rows.
        val metadata = context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) null else {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // A missing name column gives an empty name. A missing or null size column
                    // gives a null size, which later skips the size precheck.
                    Pair(
                        if (nameIndex >= 0) cursor.getString(nameIndex).orEmpty() else "",
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else null
                    )
                }
            }
        // Lowercased so extension checks ignore case, e.g. "Book.PDF" becomes "book.pdf" and
        // matches the PDF branch.
        val name = metadata?.first.orEmpty().lowercase()
        val declaredSize = metadata?.second
        // The first matching branch wins. A ".srt" file reported as "text/plain" goes to the
        // subtitle screen because that branch comes before the generic text branch. DOCX is also
        // checked before text.
        when {
            mime == "application/pdf" || name.endsWith(".pdf") -> {
                PdfTranslateActivity.launch(requireContext(), uri)
            }
            mime == "application/epub+zip" || name.endsWith(".epub") -> {
                EpubTranslateActivity.launch(requireContext(), uri)
            }
            name.endsWith(".srt") || name.endsWith(".ass") || name.endsWith(".ssa") ||
                name.endsWith(".vtt") || mime in setOf("application/x-subrip", "text/vtt", "text/x-ssa") -> {
                // The read-permission flag lets the subtitle screen open the content URI it is
                // given.
                val intent = Intent(requireContext(), SubtitleTranslateActivity::class.java)
                    .setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
            }
            mime == DOCX_MIME || name.endsWith(".docx") -> {
                openDocxDocument(uri, declaredSize)
            }
            mime.startsWith("text/") || mime == "application/json" ||
                name.endsWith(".txt") || name.endsWith(".md") || name.endsWith(".html") ||
                name.endsWith(".htm") || name.endsWith(".json") -> {
                openTextDocument(uri, declaredSize)
            }
            else -> {
                Toast.makeText(context, "暂不支持此文件格式，请选择 PDF、EPUB、DOCX、HTML、JSON、字幕或文本文件", Toast.LENGTH_LONG).show()
            }
        }
    }

    private companion object {
        const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val DOCUMENT_TRANSLATE_URL = "https://app.immersivetranslate.com/file/"
        /**
         * 25 × 1024 × 1024 = 26,214,400 bytes. It is used both for the declared-size precheck and
         * as the byte limit passed to the DOCX reader.
         */
        const val MAX_DOCX_BYTES = 25L * 1024 * 1024
        /**
         * Character cap on extracted text. The text precheck turns it into 800,000 bytes.
         */
        const val MAX_TEXT_FILE_CHARS = 200_000
    }

    private fun openDocxDocument(uri: Uri, declaredSize: Long?) {
        // Rejects a file early only when the provider reported a size. With no size, the limits
        // passed to DocxTextReader are the only guard.
        if (declaredSize != null && declaredSize > MAX_DOCX_BYTES) {
            Toast.makeText(requireContext(), "DOCX 文件过大，最多支持 25 MB", Toast.LENGTH_LONG).show()
            return
        }
        // The application context is captured so the IO block does not need the fragment's
        // context.
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any read error into a failed Result. A null stream becomes an
                // IllegalStateException, which is shown as the generic read-error message.
                runCatching {
                    appContext.contentResolver.openInputStream(uri)
                        ?.use { DocxTextReader.readLimited(it, MAX_TEXT_FILE_CHARS, MAX_DOCX_BYTES) }
                        ?: throw IllegalStateException("无法读取文件")
                }
            }
            // The fragment may have been detached while reading; openImportedText calls
            // requireContext, which would throw then.
            if (!isAdded) return@launch
            openImportedText(result, "DOCX 文档为空", "无法读取此 DOCX 文档")
        }
    }

    private fun openTextDocument(uri: Uri, declaredSize: Long?) {
        // Roughly four bytes per character at most.
        if (declaredSize != null && declaredSize > MAX_TEXT_FILE_CHARS * 4L) {
            Toast.makeText(requireContext(), "文本文件过大，最多支持约 200,000 个字符", Toast.LENGTH_LONG).show()
            return
        }

        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The stream is decoded with bufferedReader's default charset; `use` closes
                    // the reader, and with it the stream.
                    appContext.contentResolver.openInputStream(uri)
                        ?.bufferedReader()
                        ?.use { reader -> DocumentTextReader.readLimited(reader, MAX_TEXT_FILE_CHARS) }
                        ?: throw IllegalStateException("无法读取文件")
                }
            }

            if (!isAdded) return@launch
            openImportedText(result, "文本文件为空", "无法读取此文本文件")
        }
    }

    /**
     * Shared tail of the DOCX and text imports. Blank text gets the caller's empty message, and
     * non-blank text opens TextTranslateActivity with a "text" extra. A TextFileTooLargeException
     * gets a size message; any other failure gets the caller's read-error message.
     */
    private fun openImportedText(
        result: Result<String>,
        emptyMessage: String,
        readErrorMessage: String
    ) {
        result
            .onSuccess { text ->
                if (text.isBlank()) {
                    Toast.makeText(requireContext(), emptyMessage, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(
                        Intent(requireContext(), TextTranslateActivity::class.java)
                            .putExtra("text", text)
                    )
                }
            }
            .onFailure { throwable ->
                val message = if (throwable is TextFileTooLargeException) {
                    "文档内容过大，最多支持约 200,000 个字符"
                } else {
                    readErrorMessage
                }
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentToolsetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Swapping is refused when the source is "auto", because auto-detect cannot be a target.
        // It is silently skipped when the stored source code is not in the supported list.
        binding.btnSwapLang.setOnClickListener {
            val sourceCode = TranslationPreferences.getSourceLangCode(requireContext())
            if (sourceCode == "auto") {
                Toast.makeText(requireContext(), "自动检测不能作为目标语言，请先选择源语言", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val sourceLang = TranslationPreferences.getSupportedLanguages()
                .firstOrNull { it.code == sourceCode } ?: return@setOnClickListener
            val targetLang = TranslationPreferences.getTargetLang(requireContext())
            // The old target's code becomes the source and the old source language becomes the
            // target; both labels are then set directly, since nothing else refreshes them.
            TranslationPreferences.setSourceLangCode(requireContext(), targetLang.code)
            TranslationPreferences.setTargetLang(requireContext(), sourceLang)
            binding.tvSourceLang.text = displayName(targetLang)
            binding.tvTargetLang.text = displayName(sourceLang)
        }
        binding.tvSourceLang.setOnClickListener { showSourceLanguageDialog() }
        binding.tvTargetLang.setOnClickListener { showTargetLanguageDialog() }
        binding.tvTargetLang.text = displayName(TranslationPreferences.getTargetLang(requireContext()))
        // Any source code not in the supported list, including "auto", shows the auto-detect
        // label.
        binding.tvSourceLang.text = TranslationPreferences.getSupportedLanguages()
            .firstOrNull { it.code == TranslationPreferences.getSourceLangCode(requireContext()) }
            ?.let(::displayName)
            ?: getString(R.string.lang_auto_detect)
        // The pro badge is hidden only for a logged-in user whose member level is not "free",
        // compared case-insensitively; guests always see it.
        binding.tvCameraProBadge.visibility =
            if (AccountManager.isLoggedIn() && AccountManager.getMemberLevel().lowercase() != "free")
                View.GONE else View.VISIBLE
        binding.btnHistory.setOnClickListener { showHistory() }
        binding.etInput.setOnClickListener {
            startActivity(Intent(requireContext(), TextTranslateActivity::class.java))
        }
        // A tap opens the web document translator in the in-app browser; a long press opens the
        // native picker instead.
        binding.cardDocument.setOnClickListener {
            startActivity(Intent(requireContext(), BrowserActivity::class.java)
                .setData(Uri.parse(DOCUMENT_TRANSLATE_URL)))
        }
        binding.cardDocument.setOnLongClickListener {
            launchNativeDocumentPicker()
            true
        }
        binding.cardCamera.setOnClickListener {
            // The first lambda opens image translation with the camera requested, and the second
            // opens the paywall for the same feature; SubscriptionManager decides which one runs.
            SubscriptionManager.requireFeature(
                requireContext(),
                SubscriptionManager.Feature.IMAGE_TRANSLATE,
                {
                    val intent = Intent(requireContext(), ImageTranslateActivity::class.java)
                    intent.putExtra("open_camera", true)
                    startActivity(intent)
                },
                {
                    PaywallActivity.launch(requireContext(), SubscriptionManager.Feature.IMAGE_TRANSLATE)
                }
            )
        }
        binding.cardGlobalTranslate.setOnClickListener {
            startActivity(Intent(requireContext(), ScreenTranslateActivity::class.java))
        }
    }

    private fun showSourceLanguageDialog() {
        LanguagePickerDialog(
            requireContext(),
            TranslationPreferences.getSourceLangCode(requireContext()),
            true
        ) { code ->
            TranslationPreferences.setSourceLangCode(requireContext(), code)
            // When the picked code is neither "auto" nor in the supported list, the label text is
            // set to null and shows as empty.
            binding.tvSourceLang.text = if (code == "auto") {
                getString(R.string.lang_auto_detect)
            } else {
                TranslationPreferences.getSupportedLanguages()
                    .firstOrNull { it.code == code }
                    ?.let(::displayName)
            }
        }.show()
    }

    private fun launchNativeDocumentPicker() {
        pickDocument.launch(
            arrayOf(
                "application/pdf",
                "application/epub+zip",
                DOCX_MIME,
                "text/*",
                "application/json",
                "application/x-subrip",
                "text/vtt",
                "text/x-ssa"
            )
        )
    }

    private fun showTargetLanguageDialog() {
        LanguagePickerDialog(
            requireContext(),
            TranslationPreferences.getTargetLang(requireContext()).code,
            false
        ) { code ->
            val lang = TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == code }
            // A code that is not in the supported list is ignored, leaving both the preference and
            // the label unchanged.
            if (lang != null) {
                TranslationPreferences.setTargetLang(requireContext(), lang)
                binding.tvTargetLang.text = displayName(lang)
            }
        }.show()
    }

    private fun showHistory() {
        // Runs in the view lifecycle scope, so the work is cancelled if the view is destroyed
        // before the query returns.
        viewLifecycleOwner.lifecycleScope.launch {
            val dao = AppDatabase.get(requireContext()).translationDao()
            // `first()` takes one snapshot of the history flow, so the dialog does not update
            // while it is open.
            val items = dao.getHistory(30).first()
            // The dialog gets the DAO's delete function and the view scope to run deletions.
            // Picking an entry reopens the text translator with that entry's source text.
            TranslationHistoryDialog(requireContext(), items, viewLifecycleOwner.lifecycleScope, dao::deleteHistory) { item ->
                startActivity(
                    Intent(requireContext(), TextTranslateActivity::class.java)
                        .putExtra("text", item.sourceText)
                )
            }.show()
        }
    }

    // Localised display name, falling back to the language's own name.
    private fun displayName(lang: TranslationPreferences.TargetLang): String = when (lang.code) {
        "en" -> getString(R.string.lang_en)
        "ja" -> getString(R.string.lang_ja)
        "ko" -> getString(R.string.lang_ko)
        "zh-CN" -> getString(R.string.lang_zh_cn)
        "zh-TW" -> getString(R.string.lang_zh_tw)
        "fr" -> getString(R.string.lang_fr)
        "de" -> getString(R.string.lang_de)
        "es" -> getString(R.string.lang_es)
        "pt" -> getString(R.string.lang_pt)
        "ru" -> getString(R.string.lang_ru)
        else -> lang.name
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the fragment does not keep a destroyed view hierarchy alive.
        _binding = null
    }
}
