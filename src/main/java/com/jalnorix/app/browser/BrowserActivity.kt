package com.jalnorix.app.browser
// scratch placeholder, never committed
class BrowserActivity : androidx.appcompat.app.AppCompatActivity()
