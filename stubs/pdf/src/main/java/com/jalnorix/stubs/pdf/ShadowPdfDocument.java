/*
 * Stand-in for android.graphics.pdf.PdfDocument, whose native PDF writer Robolectric lacks
 * (startPage throws "document is closed!" there): a Robolectric shadow of the members the app calls.
 * Each page's Canvas draws into a bitmap of the page's size in points; finishing the page puts that
 * bitmap into the PDF as an image, and writeTo saves the PDF with Apache PDFBox. Registered for every
 * run by PdfShadowProvider. Not the framework's writer: drawn text becomes pixels, not PDF text.
 */
package com.jalnorix.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private PDDocument document;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Previous page not finished!");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        // Unlike the framework's writer, which keeps drawing as vector content, this stub gives
        // the bitmap one pixel per point, so each saved page is a raster at 72 pixels per inch and
        // loses detail when zoomed or printed larger.
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(currentBitmap);
        Rect content = pageInfo.getContentRect();
        if (content != null) {
            canvas.clipRect(content);
            canvas.translate(content.left, content.top);
        }
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage) throw new IllegalStateException("invalid page");
        int w = currentBitmap.getWidth(), h = currentBitmap.getHeight();
        int[] pixels = new int[w * h];
        currentBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        PDPage pdPage = new PDPage(new PDRectangle(w, h));
        document.addPage(pdPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
            content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, w, h);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write page", e);
        }
        pages.add(page.getInfo());
        ReflectionHelpers.callInstanceMethod(page, "finish");
        currentBitmap.recycle();
        currentBitmap = null;
        currentPage = null;
    }

    /** Writes the PDF; [out] stays open, as on Android. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        document.save(new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }

            @Override
            public void close() throws IOException { flush(); }
        });
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        throwIfCurrentPageNotFinished();
        if (document == null) return;
        try {
            document.close();
        } catch (IOException ignored) {
            // Closing is quiet, as on Android.
        }
        document = null;
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("document is closed!");
    }

    private void throwIfCurrentPageNotFinished() {
        if (currentPage != null) throw new IllegalStateException("Current page not finished!");
    }
}
