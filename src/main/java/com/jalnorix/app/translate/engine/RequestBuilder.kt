package com.jalnorix.app.translate.engine

import org.json.JSONObject

/** Builds one engine protocol's request body and reads its reply. */
interface RequestBuilder {
    fun buildPayload(request: TranslateRequest): JSONObject

    fun parseResponse(body: String, request: TranslateRequest): TranslateResult
}
