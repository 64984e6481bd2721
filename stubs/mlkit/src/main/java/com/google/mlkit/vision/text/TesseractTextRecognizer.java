// Stand-in for ML Kit text recognition, written for this project (see TextRecognition): writes the
// bitmap to a temporary PNG, runs Debian's tesseract-ocr on it (`tesseract <png> stdout -l <langs>
// tsv`) and groups the words of its TSV output into blocks, one per tesseract paragraph, each with the
// box around its words. Results are real gms Tasks.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TesseractTextRecognizer implements TextRecognizer {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tesseract-ocr");
        t.setDaemon(true);
        return t;
    });

    private final String languages;

    TesseractTextRecognizer(String languages) {
        this.languages = languages;
    }

    @Override
    public Task<Text> process(InputImage image) {
        // The PNG is written on the calling thread, while the caller's bitmap is certainly alive.
        File png;
        try {
            png = File.createTempFile("ocr-", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                if (!image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("could not write the bitmap as PNG");
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.call(EXECUTOR, () -> {
            try {
                return new Text(parseTsv(runTesseract(png)));
            } finally {
                png.delete();
            }
        });
    }

    /** Nothing is held between calls. */
    @Override
    public void close() {
    }

    private String runTesseract(File png) throws IOException, InterruptedException {
        File errors = File.createTempFile("ocr-", ".log");
        try {
            Process process;
            try {
                process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages, "tsv")
                        .redirectError(errors)
                        .start();
            } catch (IOException e) {
                throw new IOException("tesseract-ocr is not installed (apt-get install tesseract-ocr"
                        + " tesseract-ocr-chi-sim tesseract-ocr-jpn tesseract-ocr-kor)", e);
            }
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            int code = process.waitFor();
            if (code != 0) {
                throw new IOException("tesseract -l " + languages + " failed (exit " + code + "): "
                        + Files.readString(errors.toPath(), StandardCharsets.UTF_8).trim());
            }
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            errors.delete();
        }
    }

    /**
     * TSV columns: level page_num block_num par_num line_num word_num left top width height conf text.
     * Word rows (level 5) with text are grouped by page, block and paragraph in their order; a
     * block's lines are joined with "\n", its words with a space except between Chinese or Japanese
     * characters.
     */
    static List<Text.TextBlock> parseTsv(String tsv) {
        Map<String, Map<String, StringBuilder>> lines = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String row : tsv.split("\r?\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) continue;
            String word = f[11].trim();
            if (word.isEmpty()) continue;
            String block = f[1] + "/" + f[2] + "/" + f[3];
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            Rect union = boxes.get(block);
            if (union == null) boxes.put(block, box);
            else union.union(box);
            StringBuilder line = lines.computeIfAbsent(block, k -> new LinkedHashMap<>())
                    .computeIfAbsent(f[4], k -> new StringBuilder());
            if (line.length() > 0 && !(joinsTight(line.codePointBefore(line.length())) && joinsTight(word.codePointAt(0)))) {
                line.append(' ');
            }
            line.append(word);
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, Map<String, StringBuilder>> e : lines.entrySet()) {
            blocks.add(new Text.TextBlock(String.join("\n", e.getValue().values()), boxes.get(e.getKey())));
        }
        return blocks;
    }

    private static boolean joinsTight(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA) {
            return true;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}
