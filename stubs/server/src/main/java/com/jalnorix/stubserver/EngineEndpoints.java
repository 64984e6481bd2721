/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * EngineEndpoints: the translation engines' endpoints, answering in the shapes the app's engines
 * (translate/engine/*) read, with real word-by-word translation from data/words.tsv.
 */
package com.jalnorix.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class EngineEndpoints {
    /** Paths of the account proxy models (ImtProxyEngine factories); they take the session "token" header. */
    private static final Set<String> PROXY_PATHS = Set.of("/openai/v1/chat/completions", "/deepseek/translate",
            "/claude/translate", "/gemini/translate", "/grok/translate", "/unify/chat/completions",
            "/bigmodel/translate", "/qwen/translate");
    /** AiChatRequestBuilder's user prompt: "翻译为 <language>（仅输出译文内容）：\n\n<text>". */
    private static final Pattern BUILDER_USER =
            Pattern.compile("^\u7ffb\u8bd1\u4e3a (.*?)\uff08\u4ec5\u8f93\u51fa\u8bd1\u6587\u5185\u5bb9\uff09\uff1a\n\n", Pattern.DOTALL);
    /** AiChatRequestBuilder's last fixed rule line ("4) 专有名词/..."); its glossary text follows it. */
    private static final String BUILDER_LAST_RULE = "4) \u4e13\u6709\u540d\u8bcd";
    /** CustomApiEngine's system prompt. */
    private static final Pattern CUSTOM_SYSTEM = Pattern.compile("Translate to (.+?)\\. Output only the translation\\.");
    private static final Pattern TERM_LINE =
            Pattern.compile("^\\s*(?:[-*\u2022]|\\d+[.)\u3001])?\\s*(.+?)\\s*(?:->|\u2192|=>|\t|\uff1a|:|=)\\s*(.+?)\\s*$");

    private final Words words;
    private final AccountEndpoints accounts;
    /** HY-MT access token -> expiry (epoch ms). */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();

    EngineEndpoints(StubServer s, Words words, AccountEndpoints accounts) {
        this.words = words;
        this.accounts = accounts;
        s.route("/translate_a/single", this::google);
        s.route("/translate/translatetext", this::microsoft);
        s.route("/v2/translate", this::deepl);
        for (String p : PROXY_PATHS) s.route(p, this::chat);
        s.route("*/chat/completions", this::chat);
        s.route("/auto/translate", this::babelFast);
        s.route("/free-model/get-token", this::freeModelToken);
        s.route("/v1/translation/tasks", this::hyMt);
    }

    void expireAccessTokens() { accessTokens.replaceAll((k, v) -> 0L); }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("message", message));
    }

    /** GoogleTranslateEngine: GET ?client=gtx&sl=&tl=&dt=t&q= ; reads [[[text,...],...],null,detected]. */
    private void google(Req r) throws Exception {
        String q = r.q("q"), tl = r.q("tl");
        if (q == null || tl == null) { r.json(400, error("q and tl are required")); return; }
        JSONArray sentence = new JSONArray().put(words.translate(q, tl, Map.of())).put(q)
                .put(JSONObject.NULL).put(JSONObject.NULL).put(10);
        r.json(200, new JSONArray().put(new JSONArray().put(sentence)).put(JSONObject.NULL).put(Words.detect(q)));
    }

    /** MicrosoftFreeProtocol: POST ?isEnterpriseClient=false&to= with ["text"]; reads [0].translations[0].text. */
    private void microsoft(Req r) throws Exception {
        String to = r.q("to");
        if (!"POST".equals(r.method) || to == null) { r.json(400, error("POST with ?to= required")); return; }
        JSONArray texts = new JSONArray(r.body), out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            String text = texts.getString(i), detected = Words.detect(text);
            out.put(new JSONObject()
                    .put("detectedLanguage", new JSONObject().put("language",
                            detected.equals("zh-CN") ? "zh-Hans" : detected).put("score", 1.0))
                    .put("translations", new JSONArray().put(new JSONObject()
                            .put("text", words.translate(text, to, Map.of())).put("to", to))));
        }
        r.json(200, out);
    }

    /** DeepLTranslateEngine / DeepLRequestBuilder: "DeepL-Auth-Key <key>"; reads translations[0].text. */
    private void deepl(Req r) throws Exception {
        String auth = r.header("Authorization");
        // Any non-blank key after the "DeepL-Auth-Key " prefix is accepted in this stub, unlike
        // DeepL, which rejects a key it did not issue with 403.
        if (auth == null || !auth.startsWith("DeepL-Auth-Key ") || auth.substring(15).isBlank()) {
            r.json(403, new JSONObject().put("message", "Forbidden: missing or wrong authentication key"));
            return;
        }
        JSONObject body = r.json();
        String target = body.optString("target_lang");
        if (target.isEmpty()) { r.json(400, new JSONObject().put("message", "Value for 'target_lang' not supported.")); return; }
        JSONArray texts = body.getJSONArray("text"), out = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            String text = texts.getString(i);
            String detected = body.optString("source_lang", "auto").equalsIgnoreCase("auto")
                    ? Words.detect(text) : body.getString("source_lang");
            out.put(new JSONObject().put("detected_source_language", detected.substring(0, 2).toUpperCase(java.util.Locale.ROOT))
                    .put("text", words.translate(text, target, Map.of())));
        }
        r.json(200, new JSONObject().put("translations", out));
    }

    /**
     * OpenAI-compatible chat: CustomApiEngine and OpenAITranslateEngine at <user base>/chat/completions
     * (Bearer key), and the proxy paths of ImtProxyEngine (session "token" header; a request there with
     * a Bearer key instead is taken as a user-typed base URL). Reads choices[0].message.content, or with
     * stream:true the SSE deltas up to "data: [DONE]".
     */
    private void chat(Req r) throws Exception {
        if (PROXY_PATHS.contains(r.path) && r.header("Authorization") == null) {
            if (accounts.userForToken(r.header("token")) == null) { r.json(401, error("not signed in or token expired")); return; }
        } else {
            String auth = r.header("Authorization");
            // Any non-blank Bearer key passes here, unlike the OpenAI API, which answers 401 for a
            // key it does not recognise.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                r.json(401, new JSONObject().put("error", new JSONObject().put("message", "Incorrect API key provided")
                        .put("type", "invalid_request_error").put("code", "invalid_api_key")));
                return;
            }
        }
        JSONObject body = r.json();
        JSONArray messages = body.getJSONArray("messages");
        StringBuilder system = new StringBuilder();
        String user = "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("system".equals(m.optString("role"))) system.append(m.optString("content")).append('\n');
            else if ("user".equals(m.optString("role"))) user = m.optString("content");
        }
        String text = user, target = "zh-CN";
        Map<String, String> glossary = Map.of();
        Matcher builder = BUILDER_USER.matcher(user);
        Matcher custom = CUSTOM_SYSTEM.matcher(system);
        if (builder.lookingAt()) {
            target = builder.group(1);
            text = user.substring(builder.end());
            glossary = promptGlossary(system.toString());
        } else if (custom.find()) {
            target = custom.group(1);
        }
        String out = words.translate(text, target, glossary);
        String model = body.optString("model", "stub-model"), id = "chatcmpl-" + UUID.randomUUID();
        if (!body.optBoolean("stream", false)) {
            // The usage numbers here are the character counts of the input text and the output,
            // not the token counts the OpenAI API reports.
            r.json(200, new JSONObject().put("id", id).put("object", "chat.completion")
                    .put("created", System.currentTimeMillis() / 1000).put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                            .put("message", new JSONObject().put("role", "assistant").put("content", out))
                            .put("finish_reason", "stop")))
                    .put("usage", new JSONObject().put("prompt_tokens", text.length()).put("completion_tokens", out.length())
                            .put("total_tokens", text.length() + out.length())));
            return;
        }
        try (Req.Sse sse = r.sse()) {
            sse.data(chunk(id, model, new JSONObject().put("role", "assistant"), null));
            for (int i = 0; i < out.length(); ) {
                int end = out.offsetByCodePoints(i, Math.min(4, out.codePointCount(i, out.length())));
                sse.data(chunk(id, model, new JSONObject().put("content", out.substring(i, end)), null));
                i = end;
            }
            sse.data(chunk(id, model, new JSONObject(), "stop"));
            sse.data("[DONE]");
        }
    }

    private static String chunk(String id, String model, JSONObject delta, String finish) throws Exception {
        return new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)
                        .put("finish_reason", finish == null ? JSONObject.NULL : finish))).toString();
    }

    /**
     * The glossary AiChatRequestBuilder appends after its fixed rules (buildGlossaryPrompt): a heading
     * line ending in a colon, then one term per line as "source -> target" (also →, =>, a tab, ":" or
     * "="), optionally after "- " or "1. ".
     */
    static Map<String, String> promptGlossary(String system) throws Exception {
        Map<String, String> terms = new LinkedHashMap<>();
        int at = system.indexOf(BUILDER_LAST_RULE);
        if (at < 0) return terms;
        int nl = system.indexOf('\n', at);
        if (nl < 0) return terms;
        for (String line : system.substring(nl + 1).split("\n")) {
            Matcher m = TERM_LINE.matcher(line);
            if (line.trim().endsWith("\uff1a") || line.trim().endsWith(":") || !m.matches()) continue; // a heading line
            String src = unquote(m.group(1)), tgt = unquote(m.group(2));
            if (!src.isEmpty() && !tgt.isEmpty()) terms.put(src, tgt);
        }
        return terms;
    }

    private static String unquote(String s) {
        return s.replaceAll("^[\"'`\u201c\u300c\u300e]+|[\"'`\u201d\u300d\u300f]+$", "").trim();
    }

    /** BabelFastTranslateEngine: items[{id,s[{k:"p",cnt}]}], to, gly.u[{k,v}]; SSE of {tr:[{id,k:"ok",tr:[{k:"p",cnt}]}]}. */
    private void babelFast(Req r) throws Exception {
        if (accounts.userForToken(r.header("token")) == null) { r.json(401, error("not signed in or token expired")); return; }
        JSONObject body = r.json();
        String to = body.getString("to");
        Map<String, String> glossary = new LinkedHashMap<>();
        JSONArray u = body.has("gly") ? body.getJSONObject("gly").optJSONArray("u") : null;
        for (int i = 0; u != null && i < u.length(); i++) glossary.put(u.getJSONObject(i).getString("k"), u.getJSONObject(i).getString("v"));
        JSONArray items = body.getJSONArray("items");
        try (Req.Sse sse = r.sse()) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray parts = item.getJSONArray("s"), outParts = new JSONArray();
                for (int j = 0; j < parts.length(); j++) {
                    outParts.put(new JSONObject().put("k", "p")
                            .put("cnt", words.translate(parts.getJSONObject(j).optString("cnt"), to, glossary)));
                }
                sse.data(new JSONObject().put("code", 0).put("tr", new JSONArray().put(new JSONObject()
                        .put("id", item.get("id")).put("k", "ok").put("tr", outParts))).toString());
            }
            sse.data("[DONE]");
        }
    }

    /**
     * FreeModelTokenProvider: GET ?deviceId=&l=1 with the session "token" header; reads code (0/200)
     * and data, a token with at least two dots. Tokens live jalnorix.stub.accessTokenSeconds (default
     * 3600) seconds, or until expireAccessTokens().
     */
    private void freeModelToken(Req r) throws Exception {
        if (accounts.userForToken(r.header("token")) == null) {
            r.json(200, new JSONObject().put("code", 401).put("message", "not signed in or token expired"));
            return;
        }
        long expiry = System.currentTimeMillis() + 1000L * Long.getLong("jalnorix.stub.accessTokenSeconds", 3600L);
        String token = "hymt." + UUID.randomUUID().toString().replace("-", "") + "." + expiry / 1000;
        accessTokens.put(token, expiry);
        r.json(200, new JSONObject().put("code", 0).put("data", token));
    }

    /** HyMtTranslateEngine: Bearer access token (401 when expired); reads result.segments[].translated_text. */
    private void hyMt(Req r) throws Exception {
        String auth = r.header("Authorization");
        Long expiry = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (expiry == null || expiry <= System.currentTimeMillis()) { r.json(401, error("access token expired")); return; }
        JSONObject payload = r.json().getJSONObject("payload");
        String to = payload.getString("to");
        JSONArray segments = payload.getJSONArray("segments"), out = new JSONArray();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject seg = segments.getJSONObject(i);
            out.put(new JSONObject().put("id", seg.get("id")).put("text", seg.getString("text"))
                    .put("translated_text", words.translate(seg.getString("text"), to, Map.of())));
        }
        r.json(200, new JSONObject().put("task_id", UUID.randomUUID().toString()).put("provider_id", "hymt")
                .put("result", new JSONObject().put("segments", out)));
    }
}
