/*
 * Stand-in for Android's PDF writer, which Robolectric lacks: each page's Canvas keeps the bitmaps
 * drawn on it with drawBitmap(Bitmap, Rect, Rect, Paint), the one call the app makes, and on
 * finishing the page Java's own imaging paints them, scaled into their rectangles, on a picture of
 * the page's size; Apache PDFBox writes the finished pages as a PDF, a page of that size holding
 * that picture. (Robolectric's legacy Canvas draws nothing itself.)
 */
package com.cynedor.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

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
    private final Map<PdfDocument.Page, PageCanvas> canvases = new IdentityHashMap<>();

    /** A page's canvas: the pictures drawn on it, each with the part of it and the place on the page. */
    private static final class PageCanvas extends Canvas {
        private final List<Drawn> drawn = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            drawn.add(new Drawn(image, src == null ? new Rect(0, 0, width, height) : new Rect(src), new Rect(dst)));
        }
    }

    private record Drawn(BufferedImage image, Rect src, Rect dst) {}

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        PageCanvas canvas = new PageCanvas();
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        canvases.put(page, canvas);
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        PageCanvas canvas = canvases.remove(page);
        int width = page.getInfo().getPageWidth();
        int height = page.getInfo().getPageHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (Drawn drawn : canvas.drawn) {
            graphics.drawImage(drawn.image(), drawn.dst().left, drawn.dst().top, drawn.dst().right, drawn.dst().bottom,
                drawn.src().left, drawn.src().top, drawn.src().right, drawn.src().bottom, null);
        }
        graphics.dispose();
        PDPage out = new PDPage(new PDRectangle(width, height));
        document.addPage(out);
        try (PDPageContentStream content = new PDPageContentStream(document, out)) {
            content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }
}
