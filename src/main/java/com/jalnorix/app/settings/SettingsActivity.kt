package com.jalnorix.app.settings
// scratch placeholder, never committed
class SettingsActivity : androidx.appcompat.app.AppCompatActivity()
