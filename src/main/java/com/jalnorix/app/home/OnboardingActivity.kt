/*
 * A three-page walkthrough runs in a ViewPager2, with each page being a StepFragment filled from
 * one StepData through its arguments Bundle. The next button moves forward a page at a time. On
 * the last page it requests notification permission on Android 13 and later, then records
 * completion in shared preferences, opens HomeActivity and finishes. isComplete reads the same
 * preference flag, so callers can skip onboarding once it is done.
 */
package com.jalnorix.app.home

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.jalnorix.app.R
import com.jalnorix.app.databinding.ActivityOnboardingBinding

class OnboardingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOnboardingBinding

    data class StepData(val iconRes: Int, val title: String, val desc: String)

    /**
     * Registration must happen before the activity starts, hence the field initializer; the result
     * is ignored, so onboarding completes whether permission is granted or denied.
     */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { completeOnboarding() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val steps = listOf(
            StepData(R.drawable.ic_translate, "选择目标语言", "将网页、文档、字幕翻译为你的母语"),
            StepData(R.drawable.ic_translate, "选择翻译引擎", "支持 Google / DeepL / OpenAI 等主流引擎"),
            StepData(R.drawable.ic_translate, "授予权限", "通知权限用于翻译结果推送；悬浮窗可稍后在设置中开启")
        )

        binding.viewPager.adapter = StepAdapter(this, steps)
        // The empty configuration callback still creates one tab per page for the indicator.
        // attach() needs the pager adapter set first, which the previous line does.
        TabLayoutMediator(binding.indicator, binding.viewPager) { _, _ -> }.attach()

        binding.viewPager.registerOnPageChangeCallback(object : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.btnNext.text = if (position == steps.lastIndex) "开始使用" else "下一步"
            }
        })

        binding.btnNext.setOnClickListener {
            val current = binding.viewPager.currentItem
            // With three steps, positions 0 and 1 advance to the next page, while position 2
            // starts the permission step.
            if (current < steps.size - 1) {
                binding.viewPager.currentItem = current + 1
            } else {
                requestPermissionsAndFinish()
            }
        }
    }

    private fun requestPermissionsAndFinish() {
        // Before API 33 notification permission is not requested at runtime, so onboarding
        // completes straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            completeOnboarding()
        }
    }

    private fun completeOnboarding() {
        markOnboardingComplete()
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private fun markOnboardingComplete() {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // isComplete returns true immediately afterward in the same process.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply()
    }

    companion object {
        /**
         * Returns false when the flag has never been written, such as on a first launch.
         */
        fun isComplete(context: Context) =
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DONE, false)
        private const val PREF_NAME = "onboarding"
        private const val KEY_DONE = "done"
    }

    /**
     * Content comes from arguments rather than constructor parameters because the fragment may be
     * recreated through its no-argument constructor, and arguments are restored with it. The keys
     * must match those written in StepAdapter.createFragment.
     */
    class StepFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
        ): View = inflater.inflate(R.layout.fragment_onboarding_step, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            val args = requireArguments()
            view.findViewById<ImageView>(R.id.icon).setImageResource(args.getInt("icon"))
            view.findViewById<TextView>(R.id.title).text = args.getString("title")
            view.findViewById<TextView>(R.id.description).text = args.getString("desc")
        }
    }

    class StepAdapter(activity: AppCompatActivity, private val steps: List<StepData>)
        : FragmentStateAdapter(activity) {
        override fun getItemCount() = steps.size
        /**
         * A fresh fragment is built per position, with its icon, title and description copied from
         * the matching StepData.
         */
        override fun createFragment(position: Int) = StepFragment().apply {
            arguments = Bundle().apply {
                putInt("icon", steps[position].iconRes)
                putString("title", steps[position].title)
                putString("desc", steps[position].desc)
            }
        }
    }
}
