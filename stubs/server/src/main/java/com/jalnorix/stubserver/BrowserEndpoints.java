/*
 * Stand-in of the app's remote servers for local runs and tests (not the real services).
 * BrowserEndpoints: web pages for the in-app browser. /pages/<name> answers the file
 * pages/<name> of the data folder as HTML; those files are what a run or test puts there.
 */
package com.jalnorix.stubserver;

import java.nio.file.Files;
import java.nio.file.Path;

final class BrowserEndpoints {
    BrowserEndpoints(StubServer s, Path dataDir) {
        s.route("/pages/*", r -> {
            String name = r.path.substring("/pages/".length());
            Path file = dataDir.resolve("pages").resolve(name);
            if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
                r.html(404, "<!DOCTYPE html><html><head><title>Not found</title></head><body><p>No such page.</p></body></html>\n");
                return;
            }
            r.send(200, "text/html; charset=utf-8", Files.readAllBytes(file));
        });
    }
}
