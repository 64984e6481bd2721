/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * Words: the stand-in's small real translator. It reads data/words.tsv (source word, target
 * language, translation) and translates word by word, case-insensitively; punctuation, HTML tags,
 * URLs and unknown words are kept as they are.
 */
package com.jalnorix.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each tab-separated line fills a dictionary keyed by canonical target and lower-cased source, and
 * the constructor tracks the longest CJK key so lookups know how far to try. translate cuts the
 * text into tokens from left to right. It tries glossary terms first, longest first, and needs
 * word boundaries only for Latin terms. It then takes tags, URLs and whitespace runs. CJK runs
 * match the longest dictionary prefix, else one code point. Latin words may hold inner
 * apostrophes, and a leading capital carries over to a Latin translation. join removes spaces next
 * to words mapped to "" and between CJK words when either is translated, and puts a space between
 * Latin words that meet.
 */
final class Words {
    private static final Pattern TAG = Pattern.compile("</?[A-Za-z!][^<>]*>");
    private static final Pattern URL = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://[^\\s<>\"]+");

    /** target language (canonical) -> lower-cased source word -> translation ("" drops the word). */
    private final Map<String, Map<String, String>> byTarget = new HashMap<>();
    private int longestCjkKey = 1;

    Words(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length < 3) continue;
            String source = f[0].trim().toLowerCase(Locale.ROOT);
            byTarget.computeIfAbsent(canon(f[1].trim()), k -> new HashMap<>()).put(source, f[2].trim());
            if (isCjk(source.codePointAt(0))) longestCjkKey = Math.max(longestCjkKey, source.length());
        }
    }

    /** Word list entries with a Latin source for one target, sorted, for the dictionary packs. */
    Map<String, String> entries(String target) {
        Map<String, String> out = new TreeMap<>();
        byTarget.getOrDefault(canon(target), Map.of()).forEach((k, v) -> {
            if (!v.isEmpty() && !isCjk(k.codePointAt(0))) out.put(k, v);
        });
        return out;
    }

    /**
     * Maps the language codes and names the engines send (zh-CN, ZH, zh-Hans, zh_cn, 简体中文,
     * Simplified Chinese, EN, English, ja, 日本語, PT-BR, ...) to one code: zh-CN, zh-TW or the
     * lower-case primary subtag.
     */
    static String canon(String code) {
        if (code == null) return "";
        String c = code.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        switch (c) {
            case "zh": case "zh-cn": case "zh-hans": case "zh-sg": case "simplified chinese":
            case "\u7b80\u4f53\u4e2d\u6587": // 简体中文
                return "zh-CN";
            case "zh-tw": case "zh-hant": case "zh-hk": case "zh-mo": case "traditional chinese":
            case "\u7e41\u4f53\u4e2d\u6587": // 繁体中文
                return "zh-TW";
            case "english": return "en";
            case "japanese": case "\u65e5\u672c\u8a9e": return "ja"; // 日本語
            case "korean": case "\ud55c\uad6d\uc5b4": return "ko"; // 한국어
            case "french": case "fran\u00e7ais": return "fr";
            case "german": case "deutsch": return "de";
            case "spanish": case "espa\u00f1ol": return "es";
            case "russian": case "\u0440\u0443\u0441\u0441\u043a\u0438\u0439": return "ru"; // русский
            case "portuguese": case "portugu\u00eas": return "pt";
            default:
                int dash = c.indexOf('-');
                return dash > 0 ? c.substring(0, dash) : c;
        }
    }

    /** The source language the text looks like, as a canonical code (zh-CN, ja, ko or en). */
    static String detect(String text) {
        boolean han = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript s = Character.UnicodeScript.of(cp);
            if (s == Character.UnicodeScript.HIRAGANA || s == Character.UnicodeScript.KATAKANA) return "ja";
            if (s == Character.UnicodeScript.HANGUL) return "ko";
            if (s == Character.UnicodeScript.HAN) han = true;
            i += Character.charCount(cp);
        }
        return han ? "zh-CN" : "en";
    }

    /** Translates [text] into [target]; [glossary] maps source terms to the target terms to use. */
    String translate(String text, String target, Map<String, String> glossary) {
        Map<String, String> dict = byTarget.getOrDefault(canon(target), Map.of());
        List<Map.Entry<String, String>> terms = new ArrayList<>(glossary.entrySet());
        terms.removeIf(e -> e.getKey().isBlank());
        terms.sort((a, b) -> b.getKey().length() - a.getKey().length());
        List<Tok> toks = new ArrayList<>();
        int i = 0, n = text.length();
        outer:
        while (i < n) {
            for (Map.Entry<String, String> t : terms) {
                int end = i + t.getKey().length();
                if (text.regionMatches(true, i, t.getKey(), 0, t.getKey().length())
                        && (isCjk(t.getKey().codePointAt(0)) || (!wordChar(text, i - 1) && !wordChar(text, end)))) {
                    toks.add(new Tok(Tok.WORD, t.getValue(), true));
                    i = end;
                    continue outer;
                }
            }
            int cp = text.codePointAt(i);
            Matcher m;
            if (cp == '<' && (m = TAG.matcher(text).region(i, n)).lookingAt()
                    || Character.isLetter(cp) && (m = URL.matcher(text).region(i, n)).lookingAt()) {
                toks.add(new Tok(Tok.OTHER, m.group(), false));
                i = m.end();
            } else if (Character.isWhitespace(cp)) {
                int j = i;
                while (j < n && Character.isWhitespace(text.charAt(j))) j++;
                toks.add(new Tok(Tok.SPACE, text.substring(i, j), false));
                i = j;
            } else if (isCjk(cp)) {
                int len = Math.min(longestCjkKey, n - i);
                for (; len > 0; len--) {
                    String tr = dict.get(text.substring(i, i + len));
                    if (tr != null) { toks.add(new Tok(Tok.WORD, tr, true)); break; }
                }
                if (len == 0) { len = Character.charCount(cp); toks.add(new Tok(Tok.WORD, text.substring(i, i + len), false)); }
                i += len;
            } else if (wordChar(text, i)) {
                int j = i;
                while (j < n && (wordChar(text, j) || text.charAt(j) == '\'' && wordChar(text, j + 1) && j > i)) j++;
                String word = text.substring(i, j);
                String tr = dict.get(word.toLowerCase(Locale.ROOT));
                toks.add(tr == null ? new Tok(Tok.WORD, word, false) : new Tok(Tok.WORD, matchCase(word, tr), true));
                i = j;
            } else {
                int len = Character.charCount(cp);
                toks.add(new Tok(Tok.OTHER, text.substring(i, i + len), false));
                i += len;
            }
        }
        return join(toks);
    }

    /** Drops spaces between CJK words and around dropped words; spaces adjacent Latin words. */
    private static String join(List<Tok> toks) {
        StringBuilder sb = new StringBuilder();
        Tok last = null;
        for (int k = 0; k < toks.size(); k++) {
            Tok t = toks.get(k);
            if (t.kind == Tok.WORD && t.out.isEmpty()) continue;
            if (t.kind == Tok.SPACE) {
                Tok prev = k > 0 ? toks.get(k - 1) : null, next = k + 1 < toks.size() ? toks.get(k + 1) : null;
                if (isDropped(prev) || isDropped(next)
                        || prev != null && next != null && prev.kind == Tok.WORD && next.kind == Tok.WORD
                        && (prev.translated || next.translated)
                        && isCjk(prev.out.codePointBefore(prev.out.length())) && isCjk(next.out.codePointAt(0))) {
                    t = new Tok(Tok.SPACE, t.out.replace(" ", ""), false); // line breaks and other whitespace stay
                    if (t.out.isEmpty()) continue;
                }
            }
            if (t.kind == Tok.WORD && last != null && last.kind == Tok.WORD
                    && latin(last.out.codePointBefore(last.out.length())) && latin(t.out.codePointAt(0))) sb.append(' ');
            sb.append(t.out);
            last = t;
        }
        return sb.toString();
    }

    private static boolean isDropped(Tok t) { return t != null && t.kind == Tok.WORD && t.out.isEmpty(); }

    private static String matchCase(String source, String tr) {
        if (tr.isEmpty() || !Character.isUpperCase(source.charAt(0)) || !latin(tr.codePointAt(0))) return tr;
        return tr.substring(0, 1).toUpperCase(Locale.ROOT) + tr.substring(1);
    }

    private static boolean latin(int cp) { return Character.isLetterOrDigit(cp) && !isCjk(cp); }

    private static boolean wordChar(String s, int i) {
        if (i < 0 || i >= s.length()) return false;
        int cp = s.codePointAt(i);
        return (Character.isLetterOrDigit(cp) || cp == '_') && !isCjk(cp);
    }

    static boolean isCjk(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
    }

    private static final class Tok {
        static final int WORD = 0, SPACE = 1, OTHER = 2;
        final int kind;
        final String out;
        final boolean translated;

        Tok(int kind, String out, boolean translated) {
            this.kind = kind;
            this.out = out;
            this.translated = translated;
        }
    }
}
