/*
 * Stand-in for Android's PdfRenderer under Robolectric, whose SDK 35 renderer needs the pdfium
 * native library that Robolectric doesn't load. These two shadows, registered in
 * robolectric.properties, open the document with PDFBox, give the page count and page size in
 * points, and draw a page into the bitmap through the caller's matrix.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfPages {
    @RealObject PdfRenderer real;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Opens any index with no checks, unlike PdfRenderer, which throws when another page is
        // still open or the index is out of range.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        PDDocument document;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((PdfPages) Shadow.extract(renderer)).document;
            this.index = index;
        }

        PDRectangle box() {
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /**
         * Clip and mode are ignored here; PdfRenderer applies the clip and throws
         * IllegalArgumentException for a mode other than display or print.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix matrix, int mode) throws IOException {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            float[] v = new float[9];
            matrix.getValues(v);
            Graphics2D graphics = image.createGraphics();
            // PDFBox clears the page area with the background colour first: a page is white.
            graphics.setBackground(java.awt.Color.WHITE);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.transform(new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]));
            new PDFRenderer(document).renderPageToGraphics(index, graphics);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        /**
         * An empty close, unlike PdfRenderer, where a closed page throws on further use.
         */
        @Implementation
        protected void close() {
        }
    }
}
