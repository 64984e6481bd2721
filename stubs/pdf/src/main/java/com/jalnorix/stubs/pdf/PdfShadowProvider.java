/*
 * Stand-in for framework parts Robolectric lacks: registers the PDF shadows of this folder
 * (ShadowPdfRenderer, ShadowPdfDocument, which hand the work to Apache PDFBox) for every
 * Robolectric run, through META-INF/services/org.robolectric.internal.ShadowProvider.
 */
package com.jalnorix.stubs.pdf;

import java.util.Collection;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public final class PdfShadowProvider implements ShadowProvider {
    private static final Map<String, String> SHADOWS = Map.of(
            "android.graphics.pdf.PdfRenderer", ShadowPdfRenderer.class.getName(),
            "android.graphics.pdf.PdfRenderer.Page", ShadowPdfRenderer.ShadowPage.class.getName(),
            "android.graphics.pdf.PdfDocument", ShadowPdfDocument.class.getName());

    @Override
    public void reset(ClassTracker classTracker) { }

    @Override
    public String[] getProvidedPackageNames() { return new String[0]; }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() { return SHADOWS.entrySet(); }
}
