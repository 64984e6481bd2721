// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// A loaded page as the session holds it (a jsoup Document), and the work the bundled extension's
// page script would do on it: extract paragraphs, inject and restore translations. Not a GeckoView
// class; used inside this package only, on the main thread.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

final class Page {
    static final String ID_ATTR = "data-translate-id";
    static final String WRAPPER_CLASS = "translation-target";
    private static final String STYLE_ID = "translation-style";
    private static final String BLOCKS =
        "p,h1,h2,h3,h4,h5,h6,li,blockquote,dd,dt,td,th,caption,figcaption,pre,summary";
    private static final String[] ALWAYS_EXCLUDED = {"script", "style", "noscript", "template"};

    final Document doc;
    final String documentId = UUID.randomUUID().toString();
    private int nextId;
    /** Original inner HTML of each translated paragraph, by id. */
    private final Map<String, String> originals = new LinkedHashMap<>();

    Page(Document doc) {
        this.doc = doc;
    }

    String title() {
        return doc.title();
    }

    /** The page's text with a line per block, as the view shows it. */
    String text() {
        Element body = doc.body();
        if (body == null) return "";
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override public void head(org.jsoup.nodes.Node node, int depth) {
                if (node instanceof TextNode) sb.append(((TextNode) node).text());
                else if (node instanceof Element && (((Element) node).isBlock() || ((Element) node).nameIs("br"))) sb.append('\n');
            }

            @Override public void tail(org.jsoup.nodes.Node node, int depth) {
                if (node instanceof Element && ((Element) node).isBlock()) sb.append('\n');
            }
        }, body);
        List<String> lines = new ArrayList<>();
        for (String line : sb.toString().split("\n")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        return String.join("\n", lines);
    }

    /**
     * Paragraphs not yet translated ({id, text}), within config.selectors when given, plus
     * config.additionalSelectors, leaving out config.excludeTags / excludeSelectors and texts
     * shorter than config.paragraphMinTextCount. incremental: only those never sent before.
     */
    JSONObject extract(JSONObject config, boolean incremental) {
        Set<String> excludeTags = new HashSet<>();
        for (String t : ALWAYS_EXCLUDED) excludeTags.add(t);
        for (String t : strings(config, "excludeTags")) excludeTags.add(t.toLowerCase(Locale.ROOT));
        List<String> excludeSelectors = strings(config, "excludeSelectors");
        List<String> selectors = strings(config, "selectors");
        int minLength = config.optInt("paragraphMinTextCount", 2);
        List<String> blockQueries = new ArrayList<>();
        blockQueries.add(BLOCKS);
        blockQueries.addAll(strings(config, "additionalSelectors"));

        List<Element> roots = selectors.isEmpty() ? Collections.singletonList(doc.body()) : select(doc, selectors);
        Set<Element> matched = identitySet();
        for (Element root : roots) {
            List<Element> blocks = select(root, blockQueries);
            for (Element div : root.select("div")) {
                if (!div.ownText().trim().isEmpty()) blocks.add(div);
            }
            if (blocks.isEmpty() && root != doc.body()) blocks.add(root);
            matched.addAll(blocks);
        }
        // Innermost blocks only: an element holding another matched one is left out.
        Set<Element> containers = identitySet();
        for (Element m : matched) containers.addAll(m.parents());

        JSONArray paragraphs = new JSONArray();
        for (Element e : doc.getAllElements()) {
            if (!matched.contains(e) || containers.contains(e) || excluded(e, excludeTags, excludeSelectors)) continue;
            String text = e.text().trim();
            if (text.length() < minLength) continue;
            String id = e.attr(ID_ATTR);
            if (originals.containsKey(id) || (incremental && !id.isEmpty())) continue;
            if (id.isEmpty()) {
                id = "p" + (++nextId);
                e.attr(ID_ATTR, id);
            }
            paragraphs.put(WebExtension.json("id", id, "text", text));
        }
        return WebExtension.json("paragraphs", paragraphs, "documentId", documentId,
            "translatedCount", originals.size());
    }

    /**
     * Writes data.items [{id, translation}] into the paragraphs: after the original (bilingual) or
     * in its place ("targetOnly"; "translation" as setConfig's translationMode names it).
     */
    JSONObject inject(JSONObject data, String fallbackMode, String css) {
        if (!documentId.equals(data.optString("documentId", documentId))) {
            return WebExtension.json("error", "document_changed");
        }
        String mode = data.optString("mode", fallbackMode);
        boolean translationOnly = "targetOnly".equals(mode) || "translation".equals(mode);
        JSONArray items = data.optJSONArray("items");
        int injected = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            String translation = item.optString("translation");
            Element e = id.isEmpty() ? null : doc.getElementsByAttributeValue(ID_ATTR, id).first();
            if (e == null || translation.trim().isEmpty()) continue;
            String original = originals.get(id);
            if (original == null) originals.put(id, original = e.html());
            e.html(original);
            Element wrapper = new Element("span").addClass(WRAPPER_CLASS);
            if (translationOnly) {
                e.empty();
            } else {
                wrapper.appendElement("br");
            }
            wrapper.appendText(translation);
            e.appendChild(wrapper);
            injected++;
        }
        if (injected > 0) setStyle(css);
        return WebExtension.json("ok", true, "injected", injected);
    }

    /** Puts every translated paragraph back as it was. */
    JSONObject restore() {
        int restored = 0;
        for (Map.Entry<String, String> entry : originals.entrySet()) {
            Element e = doc.getElementsByAttributeValue(ID_ATTR, entry.getKey()).first();
            if (e == null) continue;
            e.html(entry.getValue());
            restored++;
        }
        originals.clear();
        Element style = doc.getElementById(STYLE_ID);
        if (style != null) style.remove();
        return WebExtension.json("ok", true, "restored", restored);
    }

    /** Applies css to a translated page; false when the page holds no translation. */
    boolean restyle(String css) {
        if (originals.isEmpty()) return false;
        setStyle(css);
        return true;
    }

    private void setStyle(String css) {
        if (css == null || css.isEmpty()) return;
        Element style = doc.getElementById(STYLE_ID);
        if (style == null) style = doc.head().appendElement("style").attr("id", STYLE_ID);
        style.empty().appendChild(new DataNode(css));
    }

    private static boolean excluded(Element e, Set<String> tags, List<String> selectors) {
        for (Element p = e; p != null; p = p.parent()) {
            if (tags.contains(p.normalName())) return true;
        }
        for (String s : selectors) {
            try {
                if (e.closest(s) != null) return true;
            } catch (RuntimeException badSelector) {
                // A selector jsoup cannot parse excludes nothing.
            }
        }
        return false;
    }

    private static List<Element> select(Element root, List<String> queries) {
        List<Element> out = new ArrayList<>();
        for (String q : queries) {
            try {
                out.addAll(root.select(q));
            } catch (RuntimeException badSelector) {
                // A selector jsoup cannot parse selects nothing.
            }
        }
        return out;
    }

    private static Set<Element> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static List<String> strings(JSONObject o, String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
