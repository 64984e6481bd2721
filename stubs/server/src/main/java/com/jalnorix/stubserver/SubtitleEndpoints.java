/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * SubtitleEndpoints: the video-site subtitle APIs engine/SubtitleTranslatePipeline.kt calls, and the
 * AI-subtitle server of engine/AiSubtitleClient.kt. That one does no speech recognition: a task for a
 * video link answers from the caption file of the link's id (its v= parameter, else its last path
 * segment without extension), "processing" on the first poll, then the file's cues; from then on the
 * cached-subtitle query for that video finds them. Without such a file the cache misses and the task fails.
 * Caption data is what a run or test puts in the data folder: captions/<id>.srt, where <id> is the
 * YouTube video id (11 characters) or the Bilibili BV id. A video without such a file has no captions.
 * Links handed back (caption track, subtitle JSON) point at this server.
 */
package com.jalnorix.stubserver;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class SubtitleEndpoints {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}|BV[0-9A-Za-z]{10}");
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})");
    private static final String NONE = "No AI subtitles are available from this local stand-in";

    private final StubServer s;
    private final Path dataDir;
    /** AI-subtitle task id -> video id; the tasks polled once; the video ids whose task is done. */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    private final Set<String> polled = ConcurrentHashMap.newKeySet(), done = ConcurrentHashMap.newKeySet();

    SubtitleEndpoints(StubServer s, Path dataDir) {
        this.s = s;
        this.dataDir = dataDir;
        s.route("/youtubei/v1/player", this::youTubePlayer);
        s.route("/api/timedtext", this::youTubeTimedText);
        s.route("/video/*", r -> r.html(200, "<!DOCTYPE html><html><body><p>Video page of the local stand-in: "
                + Req.esc(r.path.substring("/video/".length())) + "</p></body></html>\n"));
        s.route("/x/web-interface/view", this::bilibiliView);
        s.route("/x/player/v2", this::bilibiliPlayer);
        s.route("/bfs/subtitle/*", this::bilibiliSubtitle);
        s.route("/asr-audio/v2/subtitle", r -> {
            String id = videoId(r.q("url"));
            List<JSONObject> cues = done.contains(id) ? cues(id) : null;
            if (cues == null) r.json(404, new JSONObject().put("code", 404).put("message", NONE));
            else r.json(200, new JSONObject().put("code", 0).put("data", aiItems(cues)));
        });
        s.route("/asr-audio/v2/create-task", r -> {
            String task = UUID.randomUUID().toString();
            tasks.put(task, videoId(r.json().optString("url")));
            r.json(200, new JSONObject().put("code", 0).put("data", new JSONObject().put("task_id", task)));
        });
        s.route("/asr-audio/v2/task/*", this::aiTask);
    }

    /** The id of a video link: its v= parameter, else its last path segment without extension. */
    private static String videoId(String url) {
        URI u = URI.create(url);
        for (String p : String.valueOf(u.getRawQuery()).split("&")) if (p.startsWith("v=")) return p.substring(2);
        String path = u.getPath().replaceAll("/+$", "");
        return path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
    }

    /** task/<task id>: failed without a caption file, else "processing" on the first poll, then the cues. */
    private void aiTask(Req r) throws Exception {
        String task = r.path.substring("/asr-audio/v2/task/".length()), id = tasks.get(task);
        List<JSONObject> cues = cues(id);
        JSONObject data;
        if (cues == null) data = new JSONObject().put("status", "failed").put("message", NONE);
        else if (polled.add(task)) data = new JSONObject().put("status", "processing");
        else { done.add(id); data = aiItems(cues).put("status", "success"); }
        r.json(200, new JSONObject().put("code", 0).put("data", data));
    }

    /** Cues as the AI-subtitle server gives them: subtitleItems[].{start, end, text} in seconds. */
    private static JSONObject aiItems(List<JSONObject> cues) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject c : cues) {
            items.put(new JSONObject().put("start", c.get("from")).put("end", c.get("to")).put("text", c.get("content")));
        }
        return new JSONObject().put("subtitleItems", items);
    }

    /** The cues of captions/<id>.srt as {from, to, content} in seconds, or null when there is none. */
    private List<JSONObject> cues(String id) throws Exception {
        if (id == null || !ID.matcher(id).matches()) return null;
        Path file = dataDir.resolve("captions").resolve(id + ".srt");
        if (!Files.isRegularFile(file)) return null;
        List<JSONObject> out = new ArrayList<>();
        String text = Files.readString(file, StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r\n", "\n");
        for (String block : text.trim().split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            for (int i = 0; i < lines.length; i++) {
                String[] times = lines[i].split("-->");
                if (times.length != 2) continue;
                String content = String.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length)).trim();
                if (!content.isEmpty()) {
                    out.add(new JSONObject().put("from", seconds(times[0])).put("to", seconds(times[1])).put("content", content));
                }
                break;
            }
        }
        return out;
    }

    private static double seconds(String time) {
        Matcher m = TIME.matcher(time.trim());
        if (!m.lookingAt()) return 0;
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3))
                + Integer.parseInt((m.group(4) + "00").substring(0, 3)) / 1000.0;
    }

    private static JSONObject biliOk(Object data) throws Exception { return new JSONObject().put("code", 0).put("message", "0").put("data", data); }

    /** InnerTube player (POST {videoId}): captions.playerCaptionsTracklistRenderer.captionTracks[].{baseUrl, languageCode}. */
    private void youTubePlayer(Req r) throws Exception {
        String id = r.json().optString("videoId");
        JSONObject out = new JSONObject().put("playabilityStatus", new JSONObject().put("status", "OK"))
                .put("videoDetails", new JSONObject().put("videoId", id));
        if (cues(id) != null) {
            JSONObject track = new JSONObject().put("baseUrl", s.baseUrl() + "/api/timedtext?v=" + id + "&lang=en")
                    .put("languageCode", "en").put("name", new JSONObject().put("simpleText", "English"));
            out.put("captions", new JSONObject().put("playerCaptionsTracklistRenderer",
                    new JSONObject().put("captionTracks", new JSONArray().put(track))));
        }
        r.json(200, out);
    }

    /** The caption track as timed text format 3: <p t="start ms" d="duration ms">text</p>. */
    private void youTubeTimedText(Req r) throws Exception {
        List<JSONObject> cues = cues(r.q("v"));
        if (cues == null) { r.send(404, "text/plain; charset=utf-8", new byte[0]); return; }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><timedtext format=\"3\"><body>\n");
        for (JSONObject c : cues) {
            long t = Math.round(c.getDouble("from") * 1000), d = Math.round(c.getDouble("to") * 1000) - t;
            xml.append("<p t=\"").append(t).append("\" d=\"").append(d).append("\">")
                    .append(Req.esc(c.getString("content"))).append("</p>\n");
        }
        r.send(200, "text/xml; charset=utf-8", xml.append("</body></timedtext>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** view?bvid=: data.pages[].cid. */
    private void bilibiliView(Req r) throws Exception {
        String bvid = r.q("bvid");
        if (cues(bvid) == null) { r.json(200, new JSONObject().put("code", -404).put("message", "no such video")); return; }
        JSONObject page = new JSONObject().put("cid", cid(bvid)).put("page", 1).put("part", bvid);
        r.json(200, biliOk(new JSONObject().put("bvid", bvid).put("title", bvid).put("pages", new JSONArray().put(page))));
    }

    /** player/v2?bvid=&cid=: data.subtitle.subtitles[].subtitle_url. */
    private void bilibiliPlayer(Req r) throws Exception {
        String bvid = r.q("bvid");
        JSONArray subs = new JSONArray();
        if (cues(bvid) != null && String.valueOf(cid(bvid)).equals(r.q("cid"))) {
            subs.put(new JSONObject().put("lan", "en").put("lan_doc", "English")
                    .put("subtitle_url", s.baseUrl() + "/bfs/subtitle/" + bvid + ".json"));
        }
        r.json(200, biliOk(new JSONObject().put("bvid", bvid).put("subtitle", new JSONObject().put("subtitles", subs))));
    }

    /** The subtitle JSON: body[].{from, to, content}. */
    private void bilibiliSubtitle(Req r) throws Exception {
        String name = r.path.substring("/bfs/subtitle/".length());
        List<JSONObject> cues = name.endsWith(".json") ? cues(name.substring(0, name.length() - 5)) : null;
        if (cues == null) { r.json(404, new JSONObject().put("code", 404).put("message", "no such subtitle")); return; }
        r.json(200, new JSONObject().put("font_size", 0.4).put("body", new JSONArray(cues)));
    }

    private static long cid(String bvid) { return (bvid.hashCode() & 0x7fffffffL) + 1; }
}
