/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * ManifestEndpoints: the offline dictionary manifest and packs (engine/OfflineDictManager.kt) and the
 * update manifest (core/UpdateChecker.kt). The packs are made from data/words.tsv; "{base}" in the
 * data files becomes this server's address.
 */
package com.jalnorix.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class ManifestEndpoints {
    private final Words words;
    private final Path dataDir;

    ManifestEndpoints(StubServer s, Words words, Path dataDir) {
        this.words = words;
        this.dataDir = dataDir;
        s.route("/dicts/manifest.json", this::dictManifest);
        s.route("/dicts/*", this::dictPack);
        s.route("/app/version.json", this::appVersion);
        s.route("/app/download", r -> r.html(200, "<!DOCTYPE html><html><body><p>No app build is offered by"
                + " this local stand-in.</p></body></html>\n"));
    }

    private JSONArray packs() throws Exception {
        return new JSONObject(Files.readString(dataDir.resolve("dict-packs.json"), StandardCharsets.UTF_8)).getJSONArray("packs");
    }

    private byte[] packBytes(JSONObject pack) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : words.entries(pack.getString("target")).entrySet()) {
            sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** OfflineDictManager.fetchAvailablePacks: a JSON array of {id, name, langPair, sizeBytes, downloadUrl, version}. */
    private void dictManifest(Req r) throws Exception {
        JSONArray in = packs(), out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject p = in.getJSONObject(i);
            out.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                    .put("langPair", p.getString("langPair")).put("sizeBytes", packBytes(p).length)
                    .put("downloadUrl", r.base() + "/dicts/" + p.getString("id") + ".dat").put("version", p.optInt("version", 1)));
        }
        r.json(200, out);
    }

    /** OfflineDictManager.downloadPack: "headword<TAB>entry" lines, with a Content-Length for progress. */
    private void dictPack(Req r) throws Exception {
        String name = r.path.substring("/dicts/".length());
        JSONArray in = packs();
        for (int i = 0; i < in.length(); i++) {
            if (name.equals(in.getJSONObject(i).getString("id") + ".dat")) {
                r.send(200, "text/tab-separated-values; charset=utf-8", packBytes(in.getJSONObject(i)));
                return;
            }
        }
        r.json(404, new JSONObject().put("code", 404).put("message", "no such pack"));
    }

    /** UpdateChecker.checkForUpdate: {versionCode, versionName, downloadUrl, changelog}. */
    private void appVersion(Req r) throws Exception {
        JSONObject manifest = new JSONObject(Files.readString(dataDir.resolve("app-version.json"), StandardCharsets.UTF_8)
                .replace("{base}", r.base()));
        manifest.remove("about");
        r.json(200, manifest);
    }
}
