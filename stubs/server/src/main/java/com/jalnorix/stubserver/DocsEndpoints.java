/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * DocsEndpoints: the PDF (BabelDOC) gateway engine/BabelDocClient.kt calls, in the shapes it reads:
 * upload URL, the presigned PUT, create task, progress, temp URL and the result download. Uploads
 * and results are kept in memory; the JSON endpoints take a signed-in session's "token" header, and
 * the links handed back (presigned PUT, result) point at this server. No served package translates
 * a PDF's layout, so the result is a plain PDF made from the upload with Apache PDFBox (on the class
 * path as a test dependency): one page per uploaded page, of its size, listing each line of that
 * page's text followed by its word-by-word translation from data/words.tsv. Characters the font
 * lacks (DejaVu Sans when installed, else Helvetica) are drawn as '?'.
 */
package com.jalnorix.stubserver;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;

final class DocsEndpoints {
    private static final String UPLOAD = "/babel-doc/upload/";
    private static final String TASK = "/babel-doc/pdf/";
    private static final String FILES = "/babel-doc/files/";
    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    private static final float SIZE = 11, LEADING = 15, MARGIN = 36;

    private static final class Task {
        final String id = "rec_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        int polls;
        byte[] result;
        int pages;
        String error;
    }

    private final StubServer s;
    private final Words words;
    private final AccountEndpoints accounts;
    /** object key -> uploaded bytes (null until the PUT arrives) */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Task> byIdempotencyKey = new ConcurrentHashMap<>();

    DocsEndpoints(StubServer s, Words words, AccountEndpoints accounts) {
        this.s = s;
        this.words = words;
        this.accounts = accounts;
        s.route("/babel-doc/babel-pdf-upload-url", this::uploadUrl);
        s.route(UPLOAD + "*", this::upload);
        s.route("/babel-doc/backend-babel-pdf", this::createTask);
        s.route(TASK + "*", this::task);
        s.route(FILES + "*", this::download);
    }

    private static JSONObject ok(Object data) throws Exception { return new JSONObject().put("code", 0).put("message", "success").put("data", data); }

    private static JSONObject fail(int code, String message) throws Exception { return new JSONObject().put("code", code).put("message", message); }

    /** False (after answering code 401) unless the "token" header is a signed-in session. */
    private boolean signedIn(Req r) throws Exception {
        if (accounts.userForToken(r.header("token")) != null) return true;
        r.json(200, fail(401, "Token invalid or expired"));
        return false;
    }

    /** GET; reads data.objectKey and data.preSignedURL (a PUT to this server). */
    private void uploadUrl(Req r) throws Exception {
        if (!signedIn(r)) return;
        String key = "pdf-" + UUID.randomUUID();
        uploads.put(key, new byte[0]);
        r.json(200, ok(new JSONObject().put("objectKey", key).put("preSignedURL", s.baseUrl() + UPLOAD + key)));
    }

    /** The presigned PUT: application/pdf bytes for an issued key; only the status is read. */
    private void upload(Req r) throws Exception {
        String key = r.path.substring(UPLOAD.length());
        if (!"PUT".equals(r.method) || !uploads.containsKey(key)) { r.send(403, "text/plain; charset=utf-8", "not a presigned URL".getBytes()); return; }
        uploads.put(key, r.bytes);
        r.send(200, "text/plain; charset=utf-8", new byte[0]);
    }

    /**
     * POST {objectKey, fileName, targetLanguage, idempotencyKey}; reads data as the task id. The same
     * idempotency-key header gives the same task. The result is made here; a bad upload fails the task.
     */
    private void createTask(Req r) throws Exception {
        if (!signedIn(r)) return;
        JSONObject b = r.json();
        byte[] upload = uploads.get(b.optString("objectKey"));
        if (upload == null || upload.length == 0) { r.json(200, fail(404, "no uploaded file for this objectKey")); return; }
        String key = r.header("idempotency-key");
        Task existing = key == null ? null : byIdempotencyKey.get(key);
        if (existing != null) { r.json(200, ok(existing.id)); return; }
        Task t = new Task();
        try {
            t.result = translate(upload, b.optString("targetLanguage", "zh-CN"));
            try (PDDocument d = Loader.loadPDF(t.result)) { t.pages = d.getNumberOfPages(); }
        } catch (IOException e) {
            t.error = "not a readable PDF";
        }
        tasks.put(t.id, t);
        if (key != null) byIdempotencyKey.put(key, t);
        r.json(200, ok(t.id));
    }

    /**
     * GET <id>/process: data.{overall_progress, status, currentStageName, num_pages, message}; half
     * way at the first poll, then completed. GET <id>/temp-url: data.translationDualPdfOssUrl.
     */
    private void task(Req r) throws Exception {
        if (!signedIn(r)) return;
        String[] parts = r.path.substring(TASK.length()).split("/");
        Task t = parts.length == 2 ? tasks.get(parts[0]) : null;
        if (t == null) { r.json(200, fail(404, "no such task")); return; }
        if (parts[1].equals("process")) {
            JSONObject p = new JSONObject().put("num_pages", t.pages);
            if (t.error != null) p.put("overall_progress", 0).put("status", "failed").put("message", t.error);
            else if (t.polls++ == 0) p.put("overall_progress", 50).put("status", "processing").put("currentStageName", "Translating");
            else p.put("overall_progress", 100).put("status", "completed").put("currentStageName", "Done");
            r.json(200, ok(p));
        } else if (parts[1].equals("temp-url") && t.error == null) {
            r.json(200, ok(new JSONObject().put("translationDualPdfOssUrl", s.baseUrl() + FILES + t.id + ".pdf")));
        } else {
            r.json(200, fail(404, "not found"));
        }
    }

    private void download(Req r) throws Exception {
        String name = r.path.substring(FILES.length());
        Task t = name.endsWith(".pdf") ? tasks.get(name.substring(0, name.length() - 4)) : null;
        if (t == null || t.result == null) { r.send(404, "text/plain; charset=utf-8", "not found".getBytes()); return; }
        r.send(200, "application/pdf", t.result);
    }

    private byte[] translate(byte[] upload, String target) throws IOException {
        try (PDDocument source = Loader.loadPDF(upload); PDDocument out = new PDDocument()) {
            PDFont font = FONT.isFile() ? PDType0Font.load(out, FONT) : new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= source.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                String text = stripper.getText(source);
                PDRectangle box = source.getPage(i - 1).getCropBox();
                PDPage page = new PDPage(new PDRectangle(box.getWidth(), box.getHeight()));
                out.addPage(page);
                float width = box.getWidth() - 2 * MARGIN;
                int room = (int) ((box.getHeight() - 2 * MARGIN) / LEADING);
                try (PDPageContentStream cs = new PDPageContentStream(out, page)) {
                    cs.beginText();
                    cs.setFont(font, SIZE);
                    cs.setLeading(LEADING);
                    cs.newLineAtOffset(MARGIN, box.getHeight() - MARGIN - SIZE);
                    for (String line : text.split("\\R")) {
                        if (line.isBlank()) continue;
                        List<String> original = wrap(font, drawable(font, line.trim()), width);
                        List<String> translated = wrap(font, drawable(font, words.translate(line.trim(), target, Map.of())), width);
                        if (original.size() + translated.size() > room) break;
                        room -= original.size() + translated.size();
                        cs.setNonStrokingColor(Color.BLACK);
                        for (String l : original) { cs.showText(l); cs.newLine(); }
                        cs.setNonStrokingColor(new Color(20, 70, 170));
                        for (String l : translated) { cs.showText(l); cs.newLine(); }
                    }
                    cs.endText();
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.save(bytes);
            return bytes.toByteArray();
        }
    }

    /** The text with control characters as spaces and characters the font can't show as '?'. */
    private static String drawable(PDFont font, String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().forEach(cp -> {
            String c = Character.isISOControl(cp) ? " " : new String(Character.toChars(cp));
            try { font.encode(c); b.append(c); } catch (IOException | IllegalArgumentException e) { b.append('?'); }
        });
        return b.toString();
    }

    /** Lines of at most [width] points, broken at spaces (a longer word stands alone). */
    private static List<String> wrap(PDFont font, String text, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" +")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.getStringWidth(next) / 1000 * SIZE > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }
}
