/*
 * Shows a bottom sheet that lets the user start or undo translation of the current page and pick
 * the engine, target language and display theme. Each picker is filled from its source list,
 * pre-selected from the stored setting, and writes the new choice back through the same preference
 * holder when the user picks an item. The buttons call into the shared controller, and the status
 * area is redrawn from that controller's state both right away and whenever a page-translate state
 * event arrives. The event listener is registered when the view is built and removed when it is
 * destroyed, so the sheet never outlives its subscription.
 */
package com.jalnorix.app.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jalnorix.app.R
import com.jalnorix.app.core.AppEvent
import com.jalnorix.app.core.EventBus
import com.jalnorix.app.engine.TranslateStyleManager
import com.jalnorix.app.engine.WebTranslateController
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.TranslateEngine

class TranslatePanelSheet : BottomSheetDialogFragment() {

    /**
     * Assigned by the caller before or after showing the sheet; while null, the buttons do nothing
     * and the status always renders as idle.
     */
    var controller: WebTranslateController? = null
    /**
     * Kept as a field so the exact same lambda instance can be handed to EventBus.off in
     * onDestroyView.
     */
    private var stateHandler: ((AppEvent.PageTranslateStateChanged) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sheet_translate_panel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = TranslationPreferences

        val tvStatus = view.findViewById<TextView>(R.id.tvTranslateStatus)
        val progress = view.findViewById<ProgressBar>(R.id.progressTranslatePanel)
        val btnTranslate = view.findViewById<Button>(R.id.btnStartTranslate)
        val btnRestore = view.findViewById<Button>(R.id.btnRestorePage)
        val spinnerEngine = view.findViewById<Spinner>(R.id.spinnerPanelEngine)
        val spinnerLang = view.findViewById<Spinner>(R.id.spinnerPanelLang)
        val spinnerTheme = view.findViewById<Spinner>(R.id.spinnerPanelTheme)

        // 引擎 Spinner
        setupEngineSpinner(spinnerEngine, prefs)
        // 语言 Spinner
        setupLangSpinner(spinnerLang, prefs)

        // 主题 Spinner
        setupThemeSpinner(spinnerTheme)

        // 状态
        updateUI(tvStatus, progress, btnTranslate, btnRestore)

        btnTranslate.setOnClickListener {
            // No direct redraw here: the status change is expected to arrive through the
            // PageTranslateStateChanged subscription below.
            controller?.translatePage()
        }

        btnRestore.setOnClickListener {
            controller?.restorePage()
            // Redraws immediately from the controller's state after restoring, instead of waiting
            // for an event.
            updateUI(tvStatus, progress, btnTranslate, btnRestore)
        }

        // 监听状态变更
        stateHandler = { _ ->
            activity?.runOnUiThread {
                // Event delivery may happen off the main thread, so the redraw is posted to the UI
                // thread; if the sheet is no longer attached to an activity, the call is skipped.
                updateUI(tvStatus, progress, btnTranslate, btnRestore)
            }
        }
        // The captured views belong to this view instance, which is why the handler is
        // unregistered in onDestroyView.
        EventBus.on(AppEvent.PageTranslateStateChanged::class.java, stateHandler!!)
    }

    private fun updateUI(tvStatus: TextView, progress: ProgressBar, btnTranslate: Button, btnRestore: Button) {
        // A missing controller is treated as IDLE.
        val state = controller?.state ?: WebTranslateController.State.IDLE
        when (state) {
            WebTranslateController.State.IDLE -> {
                tvStatus.text = "就绪"
                progress.visibility = View.GONE
                btnTranslate.isEnabled = true
                btnTranslate.text = "翻译此页"
                btnRestore.visibility = View.GONE
            }
            // The translate button's label is not changed here, so it keeps whatever the previous
            // state set. For example, going from IDLE to TRANSLATING leaves "翻译此页" visible but
            // disabled.
            WebTranslateController.State.TRANSLATING -> {
                tvStatus.text = "翻译中..."
                progress.visibility = View.VISIBLE
                btnTranslate.isEnabled = false
                btnRestore.visibility = View.GONE
            }
            WebTranslateController.State.TRANSLATED -> {
                tvStatus.text = "翻译完成"
                progress.visibility = View.GONE
                btnTranslate.isEnabled = true
                btnTranslate.text = "重新翻译"
                btnRestore.visibility = View.VISIBLE
            }
        }
    }

    private fun setupEngineSpinner(spinner: Spinner, prefs: TranslationPreferences) {
        // The list order defines the spinner positions, and the item listener indexes back into
        // this same list.
        val engines: List<TranslateEngine> = EngineRegistry.available(requireContext())
        val names = engines.map { it.displayName }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // If the stored engine id is not among the available engines, indexOfFirst returns -1,
        // which is clamped to 0 so the first engine is shown as selected.
        val current = engines.indexOfFirst { it.id == prefs.getEngineId(requireContext()) }
        spinner.setSelection(current.coerceAtLeast(0))

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Persists the id of the chosen engine rather than its display name.
                prefs.setEngineId(requireContext(), engines[pos].id)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun setupLangSpinner(spinner: Spinner, prefs: TranslationPreferences) {
        val langs = prefs.getSupportedLanguages()
        val names = langs.map { it.name }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Matches the stored target language by equality against the supported list to find its
        // position.
        val current = langs.indexOf(prefs.getTargetLang(requireContext()))
        spinner.setSelection(current)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                prefs.setTargetLang(requireContext(), langs[pos])
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun setupThemeSpinner(spinner: Spinner) {
        // Uses enum declaration order for spinner positions, so themes[pos] maps a selection back
        // to its theme.
        val themes = TranslateStyleManager.Theme.entries
        val names = themes.map { it.displayName }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(themes.indexOf(TranslateStyleManager.getTheme(requireContext())))

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                TranslateStyleManager.setTheme(requireContext(), themes[pos])
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    override fun onDestroyView() {
        // Removes the same handler that was registered in onViewCreated, so events that arrive
        // later cannot touch this sheet's discarded views.
        stateHandler?.let { EventBus.off(AppEvent.PageTranslateStateChanged::class.java, it) }
        super.onDestroyView()
    }
}
