/*
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native PDF engine Robolectric lacks (its
 * constructor fails there): a Robolectric shadow of the members the app calls (open from a
 * ParcelFileDescriptor, page count, open/close a page, page size in points, render into an
 * ARGB_8888 bitmap, close), handing the parsing and drawing to Apache PDFBox. Registered for every
 * run by PdfShadowProvider. Not the framework's renderer: pages are drawn by PDFBox's Java2D renderer.
 */
package com.jalnorix.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;
    private ShadowPage currentPage;
    private boolean closed;

    /** Reads the whole file from its start; the descriptor is the renderer's until close(), as on Android. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        this.input = input;
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        if (channel.size() > Integer.MAX_VALUE) throw new IOException("file not in PDF format or corrupted");
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
        try {
            document = Loader.loadPDF(bytes.array());
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        currentPage = Shadow.extract(page);
        return page;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (currentPage != null) throw new IllegalStateException("Current page not closed");
        closed = true;
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // Closing is quiet, as on Android.
        }
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private int width;
        private int height;

        /** Size in points (1/72 inch) of the crop box, turned with the page's rotation. */
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            width = Math.round(turned ? box.getHeight() : box.getWidth());
            height = Math.round(turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getIndex() { return index; }

        @Implementation
        protected int getWidth() { return width; }

        @Implementation
        protected int getHeight() { return height; }

        /**
         * Draws the page over the bitmap's pixels (what the page leaves unpainted stays as it was).
         * With no transform the page is scaled to fill the clip, or the whole bitmap without one.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            throwIfClosed();
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                throw new IllegalArgumentException("Unsupported render mode");
            }
            int w = destination.getWidth(), h = destination.getHeight();
            // Unlike the framework, which throws IllegalArgumentException when destClip reaches
            // outside the destination bitmap, this stub accepts any clip; the part of the clip
            // beyond the layer's edges simply receives no drawing.
            Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            try {
                g.setBackground(new Color(0, 0, 0, 0));
                g.setClip(clip.left, clip.top, clip.width(), clip.height());
                if (transform != null) {
                    float[] v = new float[9];
                    transform.getValues(v);
                    // Only the six affine entries of the matrix are read, so a matrix with
                    // perspective has that part ignored here, whereas the framework rejects a
                    // non-affine transform with IllegalArgumentException.
                    g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                            v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
                } else {
                    g.translate(clip.left, clip.top);
                    g.scale((double) clip.width() / width, (double) clip.height() / height);
                }
                owner.renderer.renderPageToGraphics(index, g, 1f, 1f,
                        renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot render page " + index, e);
            } finally {
                g.dispose();
            }
            int[] src = layer.getRGB(0, 0, w, h, null, 0, w);
            int[] dst = new int[w * h];
            destination.getPixels(dst, 0, w, 0, 0, w, h);
            for (int i = 0; i < dst.length; i++) dst[i] = over(src[i], dst[i]);
            destination.setPixels(dst, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            owner.currentPage = null;
            owner = null;
        }

        private void throwIfClosed() {
            if (owner == null) throw new IllegalStateException("Already closed");
            owner.throwIfClosed();
        }

        /** Source-over of two unpremultiplied ARGB colours. */
        private static int over(int src, int dst) {
            int sa = src >>> 24, da = dst >>> 24;
            if (sa == 255 || da == 0) return src;
            if (sa == 0) return dst;
            int keep = da * (255 - sa) / 255, a = sa + keep;
            int r = (((src >> 16) & 255) * sa + ((dst >> 16) & 255) * keep) / a;
            int gr = (((src >> 8) & 255) * sa + ((dst >> 8) & 255) * keep) / a;
            int b = ((src & 255) * sa + (dst & 255) * keep) / a;
            return a << 24 | r << 16 | gr << 8 | b;
        }
    }
}
