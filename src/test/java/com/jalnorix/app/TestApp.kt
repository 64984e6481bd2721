package com.jalnorix.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric starts this in place of the manifest's App (Test + its name). It does what Android
 * does before App.onCreate and Robolectric does not: the manifest's start-up provider initialises
 * WorkManager (here its test form, run in place so a test can drive it).
 */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        super.onCreate()
    }
}
