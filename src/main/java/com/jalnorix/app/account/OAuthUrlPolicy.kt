/*
 * Decides whether an OAuth URL may be opened. Null, blank or unparsable input is rejected.
 */
package com.jalnorix.app.account

import com.jalnorix.app.core.ServerAddress
import java.net.URI

/**
 * 账号 OAuth 地址校验。只有 https 且主机非空的地址才允许；设置了 jalnorix.server 时，该服务器上的地址也允许。
 */
object OAuthUrlPolicy {
    fun isAllowed(rawUrl: String?): Boolean {
        if (rawUrl.isNullOrBlank()) return false
        // URI parse errors are caught and give false. A host is required even for own-server URLs.
        return runCatching {
            val uri = URI(rawUrl)
            ("https".equals(uri.scheme, ignoreCase = true) || ServerAddress.isOwn(rawUrl)) && !uri.host.isNullOrBlank()
        }.getOrDefault(false)
    }
}
