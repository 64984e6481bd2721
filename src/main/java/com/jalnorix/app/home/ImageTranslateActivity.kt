/*
 * Hosts ImageTranslateFragment below a toolbar and passes along whether the camera should open.
 */
package com.jalnorix.app.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnorix.app.databinding.ActivityImageTranslateBinding

class ImageTranslateActivity : AppCompatActivity() {

    companion object {
        /**
         * Same key for the incoming intent extra and the fragment argument.
         */
        const val EXTRA_OPEN_CAMERA = "open_camera"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityImageTranslateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        // On recreation the fragment manager restores the existing fragment with its arguments, so
        // adding one only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    binding.fragmentContainer.id,
                    ImageTranslateFragment().apply {
                        arguments = Bundle().apply {
                            // A missing extra is passed on as false.
                            putBoolean(EXTRA_OPEN_CAMERA, intent.getBooleanExtra(EXTRA_OPEN_CAMERA, false))
                        }
                    }
                )
                .commit()
        }
    }

}
