/*
 * Takes typed, pasted, edited or passed-in text, sends it at the same time to every selected
 * translation engine, and shows each engine's progress, result or error in its own card. Source
 * and target languages come from TranslationPreferences. A target code from the host activity's
 * intent overrides the stored target until the user picks or swaps languages. refreshServiceCards
 * rebuilds the cards and serviceCards from the current engine selection. doTranslate runs one
 * child coroutine per card and saves the first success, in selection order, to history. The
 * translateOperation counter rises on every run, rebuild and view teardown, so late results from
 * older runs are dropped.
 */
package com.jalnorix.app.home

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.airbnb.lottie.LottieAnimationView
import com.jalnorix.app.R
import com.jalnorix.app.account.LoginActivity
import com.jalnorix.app.data.AppDatabase
import com.jalnorix.app.data.TranslationHistory
import com.jalnorix.app.databinding.FragmentTextTranslateBinding
import com.jalnorix.app.settings.TranslationServicesActivity
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateEngine
import com.jalnorix.app.translate.engine.TranslateRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn

class TextTranslateFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws outside that window, so
     * deferred callbacks check _binding first.
     */
    private var _binding: FragmentTextTranslateBinding? = null
    private val binding get() = _binding!!
    /**
     * Parent coroutine of the current run; it is cancelled before a new run, a card rebuild or
     * view teardown.
     */
    private var translateJob: Job? = null
    /**
     * Generation counter: each run keeps the value it started with and touches the UI only while
     * the field still matches. If run 3 is streaming and the user translates again, the field
     * becomes 4 and run 3's later chunks are ignored.
     */
    private var translateOperation: Long = 0
    /**
     * "auto" stands for auto-detect; it may be the source but never the target, which the swap
     * handler enforces.
     */
    private var sourceLanguageCode = "auto"
    /**
     * Non-null only while a valid intent-supplied target is in effect; never persisted, and
     * cleared when the user picks a target or swaps.
     */
    private var oneTimeTargetLanguageCode: String? = null
    /**
     * Insertion order follows the selected engine order, so doTranslate can compare its key list
     * with the current selection to detect stale cards.
     */
    private val serviceCards = linkedMapOf<String, ServiceCard>()
    /**
     * Registered as a property initializer because the result launcher must be registered before
     * the fragment is started.
     */
    private val textEditResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val text = result.data?.getStringExtra("text") ?: return@registerForActivityResult
            // The result can arrive after the view was destroyed; it is then dropped.
            val currentBinding = _binding ?: return@registerForActivityResult
            currentBinding.etInput.setText(text)
            // Moves the cursor to the end of the returned text.
            currentBinding.etInput.setSelection(currentBinding.etInput.text?.length ?: 0)
            if (text.isNotBlank()) doTranslate()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTextTranslateBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnGoBack.setOnClickListener { requireActivity().finish() }

        binding.etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input keeps the Translate button disabled.
                binding.btnTranslate.isEnabled = s?.toString()?.trim()?.isNotEmpty() == true
            }
        })
        // Restyles the input card on every focus change; the call below sets the initial look.
        binding.etInput.setOnFocusChangeListener { _, _ -> updateInputCardAppearance() }
        updateInputCardAppearance()
        binding.btnSwapLang.setOnClickListener {
            // Swapping would make auto-detect the target, so it is refused with a toast.
            if (sourceLanguageCode == "auto") {
                Toast.makeText(requireContext(), "自动检测不能作为目标语言，请先选择源语言", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // If the current source code is not in the supported list, the swap is abandoned
            // before anything changes.
            val nextSource = TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == sourceLanguageCode }
                ?: return@setOnClickListener
            // Source and target trade places and both are persisted: source "ja" and target "en"
            // become source "en" and target "ja"; the one-time target is cleared so the stored one
            // applies.
            val nextTarget = currentTargetLanguage()
            sourceLanguageCode = nextTarget.code
            TranslationPreferences.setSourceLangCode(requireContext(), sourceLanguageCode)
            binding.tvSourceLang.text = displayName(nextTarget)
            TranslationPreferences.setTargetLang(requireContext(), nextSource)
            oneTimeTargetLanguageCode = null
            binding.tvTargetLang.text = displayName(nextSource)
        }
        EngineRegistry.getDefault(requireContext())
        // Any code not in the supported list, "auto" included, is labelled with the auto-detect
        // string.
        sourceLanguageCode = TranslationPreferences.getSourceLangCode(requireContext())
        binding.tvSourceLang.text = TranslationPreferences.getSupportedLanguages()
            .firstOrNull { it.code == sourceLanguageCode }
            ?.let(::displayName)
            ?: getString(R.string.lang_auto_detect)
        // The "target_lang" extra matches supported codes case-insensitively and is replaced by
        // the list's own code; a missing or unknown value leaves no override.
        val requestedTarget = requireActivity().intent?.getStringExtra("target_lang")
        oneTimeTargetLanguageCode = TranslationPreferences.getSupportedLanguages()
            .firstOrNull { it.code.equals(requestedTarget, ignoreCase = true) }
            ?.code
        // Removing the extra stops a later onViewCreated on the same activity intent from applying
        // the override again.
        requireActivity().intent?.removeExtra("target_lang")
        binding.tvTargetLang.text = displayName(currentTargetLanguage())
        binding.tvSourceLang.setOnClickListener { showSourceLanguageDialog() }
        binding.tvTargetLang.setOnClickListener { showTargetLanguageDialog() }
        binding.cardTranslateService.setOnClickListener { showServiceDialog() }
        binding.llHistory.setOnClickListener { showHistory() }
        binding.llCompare.visibility = View.GONE
        // Cards exist before any translation, so doTranslate finds them ready.
        refreshServiceCards()

        binding.btnClear.setOnClickListener {
            binding.etInput.text?.clear()
            // Clearing resets every card to idle as well as the input.
            serviceCards.values.forEach(::showIdle)
        }
        binding.btnPaste.setOnClickListener {
            val clipboard = requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only the first clip item is used; doTranslate then shows a toast if that text is
            // empty.
            clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.let {
                binding.etInput.setText(it.getItemAt(0).text)
                doTranslate()
            }
        }
        binding.btnExpand.setOnClickListener {
            // Opens the full-screen editor with the trimmed input; its result returns through
            // textEditResult.
            textEditResult.launch(
                Intent(requireContext(), TextTranslateEditActivity::class.java)
                    .putExtra("text", binding.etInput.text?.toString()?.trim().orEmpty())
            )
        }

        binding.btnTranslate.setOnClickListener { doTranslate() }
        // Text passed by the host is translated once: the extra is removed, and post defers the
        // run until setup finishes, skipping it if the view is gone by then.
        requireActivity().intent?.getStringExtra("text")?.let {
            if (it.isNotBlank()) {
                binding.etInput.setText(it)
                requireActivity().intent.removeExtra("text")
                binding.root.post { if (_binding != null) doTranslate() }
            }
        }
    }

    private fun updateInputCardAppearance() {
        val focused = binding.etInput.isFocused
        // The stroke colour and an 8dp elevation mark the focused state.
        binding.cardInput.strokeColor = if (focused) 0xFFEA4C89.toInt() else 0xFFE6E6E6.toInt()
        binding.cardInput.cardElevation = if (focused) dp(8).toFloat() else 0f
    }

    /**
     * Converts dp to pixels, rounding half up: 3dp at density 1.5 gives 4.5 + 0.5 = 5px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun showSourceLanguageDialog() {
        // The source picker offers auto-detect; a code missing from the supported list leaves the
        // label empty.
        LanguagePickerDialog(requireContext(), sourceLanguageCode, includeAutoDetect = true) { code ->
            sourceLanguageCode = code
            TranslationPreferences.setSourceLangCode(requireContext(), sourceLanguageCode)
            binding.tvSourceLang.text = if (code == "auto") {
                getString(R.string.lang_auto_detect)
            } else {
                TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == code }?.let(::displayName)
            }
        }.show()
    }

    private fun showTargetLanguageDialog() {
        // The target picker excludes auto-detect; the choice is persisted and replaces any
        // one-time override.
        LanguagePickerDialog(requireContext(), currentTargetLanguage().code, includeAutoDetect = false) { code ->
            TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == code }?.let { language ->
                TranslationPreferences.setTargetLang(requireContext(), language)
                oneTimeTargetLanguageCode = null
                binding.tvTargetLang.text = displayName(language)
            }
        }.show()
    }

    /**
     * The one-time code wins while it still resolves to a supported language; otherwise the stored
     * target is used.
     */
    private fun currentTargetLanguage(): TranslationPreferences.TargetLang {
        val requested = oneTimeTargetLanguageCode
            ?.let { code -> TranslationPreferences.getSupportedLanguages().firstOrNull { it.code == code } }
        return requested ?: TranslationPreferences.getTargetLang(requireContext())
    }

    /**
     * Ten codes map to localized string resources; any other language shows its own name.
     */
    private fun displayName(language: TranslationPreferences.TargetLang): String = when (language.code) {
        "en" -> getString(R.string.lang_en)
        "zh-CN" -> getString(R.string.lang_zh_cn)
        "zh-TW" -> getString(R.string.lang_zh_tw)
        "ja" -> getString(R.string.lang_ja)
        "ko" -> getString(R.string.lang_ko)
        "fr" -> getString(R.string.lang_fr)
        "de" -> getString(R.string.lang_de)
        "es" -> getString(R.string.lang_es)
        "ru" -> getString(R.string.lang_ru)
        "pt" -> getString(R.string.lang_pt)
        else -> language.name
    }

    private fun showServiceDialog() {
        // Only configured engines are offered; with none, a toast is shown and no dialog opens.
        val engines = EngineRegistry.configured(requireContext())
        if (engines.isEmpty()) {
            Toast.makeText(requireContext(), "当前没有可用翻译服务", Toast.LENGTH_SHORT).show()
            return
        }
        // Selected ids keep the resolved order in a linked set; selectable ids only need
        // membership checks.
        TextServicePickerDialog(
            context = requireContext(),
            selectedIds = selectedEngines(engines).mapTo(linkedSetOf()) { it.id },
            selectableIds = engines.mapTo(hashSetOf()) { it.id },
            onUnavailable = { serviceId ->
                val target = if (serviceId.startsWith("imt_")) {
                    LoginActivity::class.java
                } else {
                    TranslationServicesActivity::class.java
                }
                startActivity(Intent(requireContext(), target))
            }
        ) { ids ->
            TranslationPreferences.setTextServiceIds(requireContext(), ids)
            // Rebuilding after saving also cancels any running translation, because the cards it
            // writes to are replaced.
            refreshServiceCards()
        }.show()
    }

    /**
     * The default argument is evaluated on every call. Ids from the policy that are not in the
     * available list are dropped by mapNotNull.
     */
    private fun selectedEngines(
        available: List<TranslateEngine> = EngineRegistry.configured(requireContext())
    ): List<TranslateEngine> {
        val byId = available.associateBy { it.id }
        return TextServiceSelectionPolicy.resolve(
            availableIds = available.map { it.id },
            storedIds = TranslationPreferences.getTextServiceIds(requireContext()),
            preferredId = TranslationPreferences.getEngineId(requireContext())
        ).mapNotNull(byId::get)
    }

    private fun refreshServiceCards() {
        // The bump and cancel come first, so in-flight coroutines stop writing into cards that are
        // about to be removed.
        translateOperation++
        translateJob?.cancel()
        translateJob = null
        val selected = selectedEngines()
        // Map and container are cleared together, keeping serviceCards keys in step with the card
        // views.
        serviceCards.clear()
        binding.translationResults.removeAllViews()
        selected.forEach { engine ->
            val item = layoutInflater.inflate(
                R.layout.item_text_translate_result,
                binding.translationResults,
                false
            )
            val result = item.findViewById<TextView>(R.id.tvTranslation)
            item.findViewById<TextView>(R.id.tvEngineName).text =
                TextServiceSelectionPolicy.displayName(engine.id, engine.displayName)
            val copy = item.findViewById<View>(R.id.btnResultCopy)
            val expand = item.findViewById<View>(R.id.btnResultExpand)
            val errorRow = item.findViewById<View>(R.id.errorRow)
            val errorText = item.findViewById<TextView>(R.id.errorText)
            val loading = item.findViewById<LottieAnimationView>(R.id.resultLoading)
            // Groups the views that the showIdle, showLoading, showSuccess and showError helpers
            // switch between.
            val card = ServiceCard(result, copy, expand, errorRow, errorText, loading)
            showIdle(card)
            item.findViewById<ImageView>(R.id.ivEngineLogo).setImageResource(
                SelectedServiceIconsView.iconFor(engine.id)
            )
            copy.setOnClickListener { copyTranslation(result.text?.toString().orEmpty()) }
            // Shared by the expand button and a tap on the card; it opens a dialog only when the
            // trimmed result is not empty.
            val expandResult = {
                result.text?.toString().orEmpty().trim().takeIf { it.isNotEmpty() }
                    ?.let { translation ->
                        ExpandedTranslationDialog(
                            context = requireContext(),
                            engineId = engine.id,
                            engineName = TextServiceSelectionPolicy.displayName(engine.id, engine.displayName),
                            translatedText = translation
                        ).show()
                    }
            }
            expand.setOnClickListener { expandResult() }
            item.findViewById<View>(R.id.resultCard).setOnClickListener { expandResult() }
            // A long press copies the result; returning true consumes the event so no click
            // follows.
            item.findViewById<View>(R.id.resultCard).setOnLongClickListener {
                copyTranslation(result.text?.toString().orEmpty())
                true
            }
            serviceCards[engine.id] = card
            binding.translationResults.addView(item)
        }
        binding.serviceIcons.setServices(selected.map { it.id })
        // The label shows a fallback for zero engines, the engine name for one, and a count for
        // more.
        binding.tvServiceName.text = when (selected.size) {
            0 -> "无可用翻译服务"
            1 -> TextServiceSelectionPolicy.displayName(selected[0].id, selected[0].displayName)
            else -> "${selected.size} translation services"
        }
        binding.progressTranslate.visibility = View.GONE
    }

    private fun copyTranslation(value: String) {
        // Blank text is ignored silently, with no copy and no toast.
        val text = value.trim().takeIf { it.isNotEmpty() } ?: return
        val clipboard = requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("translation", text))
        Toast.makeText(requireContext(), "Copied", Toast.LENGTH_SHORT).show()
    }

    private fun showHistory() {
        // Runs in the view lifecycle scope, so it is cancelled with the view; first() takes one
        // snapshot of the history flow.
        viewLifecycleOwner.lifecycleScope.launch {
            val dao = AppDatabase.get(requireContext()).translationDao()
            val items = dao.getHistory(30).first()
            TranslationHistoryDialog(
                context = requireContext(),
                history = items,
                scope = viewLifecycleOwner.lifecycleScope,
                delete = dao::deleteHistory,
                onSelected = {
                    binding.etInput.setText(it.sourceText)
                    binding.etInput.setSelection(binding.etInput.text?.length ?: 0)
                    binding.root.post { if (_binding != null) doTranslate() }
                }
            ).show()
        }
    }

    private fun doTranslate() {
        val text = binding.etInput.text?.toString()?.trim()
        // Whatever requireInput throws becomes a toast of its message, and no run starts.
        val input = runCatching { TextTranslationOutcome.requireInput(text.orEmpty()) }.getOrElse {
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            return
        }
        val selected = selectedEngines()
        if (selected.isEmpty()) {
            Toast.makeText(requireContext(), "当前没有可用翻译服务", Toast.LENGTH_SHORT).show()
            return
        }
        // Cards are rebuilt when the ordered selected ids differ from the card keys. That rebuild
        // bumps the counter too, before this run takes its own value.
        if (serviceCards.keys.toList() != selected.map { it.id }) refreshServiceCards()
        translateJob?.cancel()
        // Pre-increment: this run's generation is the new counter value.
        val operation = ++translateOperation
        val target = currentTargetLanguage().code
        val request = TranslateRequest(input, sourceLanguageCode, target)
        binding.progressTranslate.visibility = View.GONE
        serviceCards.values.forEach(::showLoading)

        // Captures the binding and a copy of the cards, so later rebuilds or clears of
        // serviceCards do not change what this run writes to.
        val ui = binding
        val cards = serviceCards.toMap()
        // One child per engine inside this parent: cancelling translateJob cancels every child,
        // and joinAll waits for all of them before history is saved. Each child handles its own
        // Exception, so one failing engine does not cancel the others.
        translateJob = viewLifecycleOwner.lifecycleScope.launch {
            val successes = linkedMapOf<String, String>()
            try {
                selected.map { engine ->
                    launch {
                        val card = cards[engine.id] ?: return@launch
                        try {
                            // Streaming engines collect chunks on IO and update the card live
                            // while the run is current. requireContent then checks the joined
                            // text, and anything it throws becomes an error card.
                            val content = if (engine.supportsStream) {
                                val aggregate = StringBuilder()
                                card.result.text = ""
                                engine.translateStream(request).flowOn(Dispatchers.IO).collect { chunk ->
                                    TextTranslationOutcome.appendChunk(aggregate, chunk)
                                    if (operation == translateOperation) card.result.text = aggregate.toString()
                                }
                                TextTranslationOutcome.requireContent(aggregate.toString())
                            } else {
                                val result = withContext(Dispatchers.IO) {
                                    // The failure inside the Result is rethrown, so both paths
                                    // share the error handling below.
                                    engine.translate(request)
                                }.getOrElse { error -> throw error }
                                TextTranslationOutcome.requireContent(result.translatedText)
                            }
                            // A stale run neither updates its card nor counts as a success.
                            if (operation == translateOperation) {
                                showSuccess(card, content)
                                successes[engine.id] = content
                            }
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so the child stops instead of showing an
                            // error card.
                            throw cancelled
                        } catch (error: Exception) {
                            if (operation == translateOperation) {
                                showError(card, TextTranslationOutcome.userErrorMessage(error))
                            }
                        }
                    }
                }.joinAll()

                // The history entry uses the first success in selection order, not the first to
                // finish. With [A, B], if B finishes first and A then succeeds, A is saved; if A
                // fails, B is saved.
                val preferred = selected.firstNotNullOfOrNull { engine ->
                    successes[engine.id]?.let { engine.id to it }
                }
                if (preferred != null && operation == translateOperation) {
                    // The history write runs on IO and only for the current run with at least one
                    // success.
                    withContext(Dispatchers.IO) {
                        AppDatabase.get(requireContext()).translationDao().insertHistoryBounded(
                            TranslationHistory(
                                sourceText = input,
                                translatedText = preferred.second,
                                sourceLang = request.sourceLang,
                                targetLang = target,
                                engine = preferred.first
                            )
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancelled by a newer request or view teardown; nothing more is applied.
            } finally {
                // Only the current run clears translateJob; a stale run must not null out the
                // reference to a newer job.
                if (operation == translateOperation) {
                    ui.progressTranslate.visibility = View.GONE
                    translateJob = null
                }
            }
        }
    }

    /**
     * Views of one engine's result card, keyed by engine id in serviceCards.
     */
    data class ServiceCard(
        val result: TextView,
        val copy: View,
        val expand: View,
        val errorRow: View,
        val errorText: TextView,
        val loading: LottieAnimationView
    )

    /**
     * INVISIBLE, unlike GONE, keeps the expand button's space in the layout, so the row does not
     * shift between states.
     */
    private fun showIdle(card: ServiceCard) {
        card.result.text = ""
        card.result.visibility = View.GONE
        card.copy.visibility = View.GONE
        card.expand.visibility = View.INVISIBLE
        card.errorRow.visibility = View.GONE
        card.loading.cancelAnimation()
        card.loading.visibility = View.GONE
    }

    /**
     * Clears old text and any error and starts the loading animation; the result stays hidden
     * while streaming updates its text.
     */
    private fun showLoading(card: ServiceCard) {
        card.result.text = ""
        card.result.visibility = View.GONE
        card.copy.visibility = View.GONE
        card.expand.visibility = View.INVISIBLE
        card.errorRow.visibility = View.GONE
        card.loading.visibility = View.VISIBLE
        card.loading.playAnimation()
    }

    /**
     * Stops the animation and shows the text together with its copy and expand controls.
     */
    private fun showSuccess(card: ServiceCard, text: String) {
        card.loading.cancelAnimation()
        card.loading.visibility = View.GONE
        card.errorRow.visibility = View.GONE
        card.result.text = text
        card.result.visibility = View.VISIBLE
        card.copy.visibility = View.VISIBLE
        card.expand.visibility = View.VISIBLE
    }

    private fun showError(card: ServiceCard, message: String) {
        card.loading.cancelAnimation()
        card.loading.visibility = View.GONE
        card.result.text = ""
        card.result.visibility = View.GONE
        card.copy.visibility = View.GONE
        card.expand.visibility = View.INVISIBLE
        // A blank error message is replaced with a generic fallback.
        card.errorText.text = message.ifBlank { "Service not available" }
        card.errorRow.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        // Bumping and cancelling before the binding is cleared means any coroutine that resumes
        // later sees a mismatch and leaves the released views alone.
        translateOperation++
        translateJob?.cancel()
        translateJob = null
        super.onDestroyView()
        _binding = null
    }
}
