/*
 * Stand-in for Android's PDF writer, which Robolectric lacks: each page is drawn on a bitmap of the
 * page's size through its Canvas, and Apache PDFBox writes the finished pages as a PDF, a page of
 * that size holding that picture.
 */
package com.cynedor.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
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
    private final Map<PdfDocument.Page, Bitmap> pictures = new IdentityHashMap<>();

    @Implementation
    protected void __constructor__() {
        document = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap picture = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, new Canvas(picture)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        pictures.put(page, picture);
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        Bitmap picture = pictures.remove(page);
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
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
