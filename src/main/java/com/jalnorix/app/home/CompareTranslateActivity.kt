/*
 * Runs one source text through several translation engines at once and lists each engine's result,
 * fastest first. Tapping the compare button validates the input, checks the parallel-translation
 * subscription feature, and then calls doCompare. doCompare empties the shared results list,
 * starts one coroutine per engine, waits for all of them, records usage, and then refills the
 * list. The adapter reads that same list directly, so every change to it is followed by a matching
 * range notification.
 */
package com.jalnorix.app.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnorix.app.R
import com.jalnorix.app.account.SubscriptionManager
import com.jalnorix.app.account.UsageTracker
import com.jalnorix.app.databinding.ActivityCompareTranslateBinding
import com.jalnorix.app.translate.TranslationPreferences
import com.jalnorix.app.translate.engine.EngineRegistry
import com.jalnorix.app.translate.engine.InteractiveTranslationPolicy
import com.jalnorix.app.translate.engine.TranslateRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * 多引擎并行对比翻译页。
 * 同时向多个引擎发起翻译，按耗时排序展示译文和耗时。
 */
class CompareTranslateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCompareTranslateBinding
    /**
     * Shared by doCompare and ResultAdapter. It is cleared at the start of each run and refilled
     * only after every engine has finished.
     */
    private val results = mutableListOf<CompareResult>()

    /**
     * A non-null error marks a failed engine. Its translation is then empty, and the adapter shows
     * the error text instead.
     */
    data class CompareResult(
        val engineName: String,
        val translation: String,
        val latencyMs: Long,
        val error: String? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCompareTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.rvResults.layoutManager = LinearLayoutManager(this)
        binding.rvResults.adapter = ResultAdapter()

        binding.btnCompare.setOnClickListener { startCompare() }

        // 如果从其他页面传入了原文，预填
        val preText = intent.getStringExtra("text")
        // Only a non-blank "text" extra pre-fills the field; a missing or blank one leaves it
        // untouched.
        if (!preText.isNullOrBlank()) {
            binding.etSourceText.setText(preText)
        }
    }

    private fun startCompare() {
        val text = binding.etSourceText.text?.toString()?.trim().orEmpty()
        // requireInput throws on unacceptable input, and that exception's message is shown as a
        // toast. On success, the value it returns is what gets translated.
        val validation = runCatching {
            InteractiveTranslationPolicy.requireInput(text)
        }
        val error = validation.exceptionOrNull()
        if (error != null) {
            Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            return
        }
        val input = validation.getOrThrow()

        // 订阅功能校验
        SubscriptionManager.requireFeature(this, SubscriptionManager.Feature.PARALLEL_TRANSLATE) {
            // The comparison starts only if requireFeature invokes this callback.
            doCompare(input)
        }
    }

    private fun doCompare(text: String) {
        // The old count is saved before clearing, because results.size is already 0 afterwards and
        // the removal notice needs the real range.
        val oldSize = results.size
        results.clear()
        if (oldSize > 0) {
            binding.rvResults.adapter?.notifyItemRangeRemoved(0, oldSize)
        }
        binding.progressCompare.visibility = View.VISIBLE
        // The button stays disabled until the run finishes or aborts, so runs cannot overlap.
        binding.btnCompare.isEnabled = false

        // At most six engines are queried, taken from the front of the registry's list.
        val engines = EngineRegistry.available(this).take(6)
        // With fewer than two engines there is nothing to compare, so the progress bar and button
        // are reset before returning.
        if (engines.size < 2) {
            binding.progressCompare.visibility = View.GONE
            binding.btnCompare.isEnabled = true
            Toast.makeText(this, "至少配置两个可用翻译引擎后才能对比", Toast.LENGTH_SHORT).show()
            return
        }
        val targetLang = TranslationPreferences.getTargetLang(this).code
        val sourceLangCode = TranslationPreferences.getSourceLangCode(this)

        lifecycleScope.launch {
            // Every async is started before any is awaited, so the engines run concurrently. Each
            // engine measures its own latency from its own start time.
            val deferreds = engines.map { engine ->
                async {
                    val start = System.currentTimeMillis()
                    try {
                        val result = engine.translate(
                            TranslateRequest(
                                text = text,
                                sourceLang = sourceLangCode,
                                targetLang = targetLang
                            )
                        ).getOrThrow()
                        val elapsed = System.currentTimeMillis() - start
                        CompareResult(
                            engineName = engine.displayName,
                            translation = InteractiveTranslationPolicy.requireOutput(
                                result.translatedText
                            ),
                            latencyMs = elapsed
                        )
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // Cancellation is rethrown so a cancelled scope stops this coroutine
                        // instead of being recorded as a failed engine.
                        throw e
                    } catch (e: Exception) {
                        val elapsed = System.currentTimeMillis() - start
                        CompareResult(
                            engineName = engine.displayName,
                            translation = "",
                            latencyMs = elapsed,
                            error = InteractiveTranslationPolicy.error(e)
                        )
                    }
                }
            }
            // Each async catches its own errors, so only cancellation can escape here.
            val allResults = deferreds.awaitAll()

            // Usage is text length times engines queried, failed ones included: 20 characters
            // across 3 engines records 60.
            UsageTracker.record(this@CompareTranslateActivity, text.length * engines.size)

            // Rows are ordered fastest first; latencies of 850, 320 and 1200 ms display as 320,
            // 850, 1200. Error rows are sorted by latency in the same way.
            results.addAll(allResults.sortedBy { it.latencyMs })
            if (results.isNotEmpty()) {
                binding.rvResults.adapter?.notifyItemRangeInserted(0, results.size)
            }
            binding.progressCompare.visibility = View.GONE
            binding.btnCompare.isEnabled = true
        }
    }

    // ── RecyclerView Adapter ──

    private inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvEngine: TextView = v.findViewById(R.id.tvEngineName)
            val tvTranslation: TextView = v.findViewById(R.id.tvTranslation)
            val tvLatency: TextView = v.findViewById(R.id.tvLatency)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_compare_result, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = results[position]
            holder.tvEngine.text = item.engineName
            holder.tvTranslation.text = item.error ?: item.translation
            holder.tvLatency.text = getString(R.string.compare_latency_ms, item.latencyMs)
        }

        override fun getItemCount() = results.size
    }
}
