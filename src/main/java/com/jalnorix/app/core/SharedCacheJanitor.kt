/*
 * Deletes files under the cache's shared folder once they are over a day old, and removes
 * directories left empty, keeping the shared root itself.
 */
package com.jalnorix.app.core

import java.io.File

object SharedCacheJanitor {
    const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    fun clean(cacheDir: File, now: Long = System.currentTimeMillis()) {
        val sharedRoot = File(cacheDir, "shared")
        if (!sharedRoot.isDirectory) return

        // The bottom-up walk visits children before their folder, so a folder emptied here is
        // removed in the same pass.
        sharedRoot.walkBottomUp().forEach { entry ->
            if (entry == sharedRoot) return@forEach
            if (entry.isFile && isExpired(entry.lastModified(), now)) {
                entry.delete()
            }
            if (entry.isDirectory && entry.list()?.isEmpty() == true) {
                entry.delete()
            }
        }
    }

    fun isExpired(lastModified: Long, now: Long): Boolean {
        // Zero or future timestamps never expire.
        return lastModified > 0L && now >= lastModified && now - lastModified > MAX_AGE_MS
    }
}
