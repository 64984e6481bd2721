/*
 * Shows translation site rules in two tabs, user rules and built-in rules, both read from
 * TranslateRuleEngine, and lets the user add, edit and delete user rules only. Every change
 * rebuilds the whole user-rule list as a JSONArray, hands it to TranslateRuleEngine.saveUserRules
 * and then calls loadRules to refresh the list. The showingUserRules flag is set by tab selection.
 * It decides which list loadRules shows and whether clicks and long clicks do anything.
 */
package com.jalnorix.app.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.jalnorix.app.R
import com.jalnorix.app.databinding.ActivityTranslateRulesBinding
import com.jalnorix.app.databinding.DialogTranslateRuleBinding
import com.jalnorix.app.engine.TranslateRuleEngine
import org.json.JSONArray
import org.json.JSONObject

class TranslateRulesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTranslateRulesBinding
    private val adapter = RuleAdapter()
    /**
     * Starts true to match the first tab, which is already selected before the listener is
     * attached, so the loadRules call at the end of onCreate shows user rules.
     */
    private var showingUserRules = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTranslateRulesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.rvRules.layoutManager = LinearLayoutManager(this)
        binding.rvRules.adapter = adapter

        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("自定义规则"))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText("内置规则"))
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showingUserRules = tab.position == 0
                // The add button is shown only on the user tab, since built-in rules are not
                // edited here.
                binding.fabAdd.visibility = if (showingUserRules) View.VISIBLE else View.GONE
                loadRules()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        binding.fabAdd.setOnClickListener { showRuleDialog(null) }

        // Clicks and long clicks on built-in rules are ignored, which keeps that tab read-only.
        adapter.onItemClick = { rule ->
            if (showingUserRules) showRuleDialog(rule)
        }
        adapter.onItemLongClick = { rule ->
            if (showingUserRules) confirmDelete(rule)
        }

        loadRules()
    }

    private fun loadRules() {
        val rules = if (showingUserRules) TranslateRuleEngine.getUserRules() else TranslateRuleEngine.getBuiltinRules()
        adapter.submitList(rules)
    }

    private fun showRuleDialog(existing: TranslateRuleEngine.SiteRule?) {
        val dialogBinding = DialogTranslateRuleBinding.inflate(layoutInflater)
        if (existing != null) {
            // The rule id doubles as its editable name, and saveRule removes the old entry by the
            // original id, so renaming does not leave a copy behind.
            dialogBinding.etRuleName.setText(existing.id)
            dialogBinding.etMatches.setText(existing.matches.joinToString("\n"))
            dialogBinding.etSelectors.setText(existing.selectors.joinToString("\n"))
            dialogBinding.etExcludeSelectors.setText(existing.excludeSelectors.joinToString("\n"))
        }

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(if (existing != null) "编辑规则" else "新增规则")
            .setView(dialogBinding.root)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()

        // Keep the dialog open when validation fails
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (saveRule(dialogBinding, existing)) dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun saveRule(
        d: DialogTranslateRuleBinding,
        existing: TranslateRuleEngine.SiteRule?
    ): Boolean {
        // The text fields may be null, so each read falls back to an empty string or an empty
        // list.
        val id = d.etRuleName.text?.toString()?.trim().orEmpty()
        // Match lines are trimmed and blank lines are dropped, so the lines " a.com", "" and "
        // b.com" become ["a.com", "b.com"].
        val matches = d.etMatches.text?.toString()?.lines()?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
        // Selector lines are not trimmed: only blank lines are dropped, and leading or inner
        // spaces are kept as typed.
        val selectors = d.etSelectors.text?.toString()?.lines()?.filter { it.isNotBlank() } ?: emptyList()
        val excludeSelectors = d.etExcludeSelectors.text?.toString()?.lines()?.filter { it.isNotBlank() } ?: emptyList()
        val userRules = TranslateRuleEngine.getUserRules()
        val validation = runCatching {
            UserConfigurationPolicy.validateRule(
                id, matches, selectors, excludeSelectors,
                userRules.size - if (existing != null) 1 else 0
            )
        }
        // On failure the method returns false, so the dialog stays open and the exception message
        // is shown as a toast.
        if (validation.isFailure) {
            Toast.makeText(this, validation.exceptionOrNull()?.message, Toast.LENGTH_SHORT).show()
            return false
        }

        // Build JSON array from existing rules + changes
        val currentRules = userRules.toMutableList()
        // Every entry with the old id is removed before the new object is appended, so an edited
        // rule moves to the end of the list.
        if (existing != null) currentRules.removeAll { it.id == existing.id }

        val rulesArray = JSONArray()
        for (r in currentRules) {
            rulesArray.put(ruleToJson(r))
        }

        // Add/update the new rule; an edited rule keeps the fields the dialog does not show
        val newRule = (existing?.let(::ruleToJson) ?: JSONObject()).apply {
            put("id", id)
            put("matches", JSONArray(matches))
            put("selectors", JSONArray(selectors))
            put("excludeSelectors", JSONArray(excludeSelectors))
        }
        rulesArray.put(newRule)

        // The whole user list is passed each time, not just the changed rule, and then the list is
        // reloaded to show what was stored.
        TranslateRuleEngine.saveUserRules(this, rulesArray)
        loadRules()
        return true
    }

    private fun confirmDelete(rule: TranslateRuleEngine.SiteRule) {
        MaterialAlertDialogBuilder(this)
            .setTitle("删除规则")
            .setMessage("确认删除「${rule.id}」?")
            .setPositiveButton("删除") { _, _ ->
                val currentRules = TranslateRuleEngine.getUserRules().toMutableList()
                currentRules.removeAll { it.id == rule.id }
                val rulesArray = JSONArray()
                for (r in currentRules) rulesArray.put(ruleToJson(r))
                TranslateRuleEngine.saveUserRules(this, rulesArray)
                loadRules()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * id, matches, selectors, excludeSelectors and isTranslateTitle are always written.
     * excludeMatches and additionalSelectors are written only when non-empty, and
     * translationService only when non-null.
     */
    private fun ruleToJson(r: TranslateRuleEngine.SiteRule): JSONObject = JSONObject().apply {
        put("id", r.id)
        put("matches", JSONArray(r.matches))
        put("selectors", JSONArray(r.selectors))
        put("excludeSelectors", JSONArray(r.excludeSelectors))
        if (r.excludeMatches.isNotEmpty()) put("excludeMatches", JSONArray(r.excludeMatches))
        if (r.additionalSelectors.isNotEmpty()) put("additionalSelectors", JSONArray(r.additionalSelectors))
        if (r.translationService != null) put("translationService", r.translationService)
        put("isTranslateTitle", r.isTranslateTitle)
    }

    /**
     * Keeps its own snapshot of the list, plus click callbacks that onCreate assigns.
     */
    private inner class RuleAdapter : RecyclerView.Adapter<RuleAdapter.VH>() {
        private var items = listOf<TranslateRuleEngine.SiteRule>()
        var onItemClick: ((TranslateRuleEngine.SiteRule) -> Unit)? = null
        var onItemLongClick: ((TranslateRuleEngine.SiteRule) -> Unit)? = null

        /**
         * Reports a full removal of the old range followed by a full insertion of the new one, not
         * a diff. For example, going from 3 rules to 2 reports positions 0 to 2 removed and then 0
         * to 1 inserted.
         */
        fun submitList(list: List<TranslateRuleEngine.SiteRule>) {
            val old = items.size
            items = list
            if (old > 0) notifyItemRangeRemoved(0, old)
            if (list.isNotEmpty()) notifyItemRangeInserted(0, list.size)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvId: TextView = v.findViewById(R.id.tvRuleId)
            val tvMatches: TextView = v.findViewById(R.id.tvRuleMatches)
            val tvSelectors: TextView = v.findViewById(R.id.tvRuleSelectors)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_translate_rule, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val rule = items[position]
            holder.tvId.text = rule.id
            holder.tvMatches.text = rule.matches.joinToString(", ")
            // An empty selector list shows a placeholder label instead of a blank line.
            holder.tvSelectors.text = if (rule.selectors.isNotEmpty()) {
                rule.selectors.joinToString(", ")
            } else {
                "默认选择器"
            }
            holder.itemView.setOnClickListener { onItemClick?.invoke(rule) }
            // Returning true consumes the long press, so a normal click is not also fired.
            holder.itemView.setOnLongClickListener {
                onItemLongClick?.invoke(rule)
                true
            }
        }

        override fun getItemCount() = items.size
    }
}
