/*
 * Checks KinioPrint end to end. export writes a three-page PDF into the activity's cache, print
 * calls the plugin through the web layer with the relative path and a title, and
 * ShadowPrintSpooler replays the job for chosen page ranges. The first test compares the
 * whole-document output byte for byte, then renders a page subset to find each page's square. The
 * second test sends rejected paths and expects PRINT_FILE_UNAVAILABLE. Both tests depend on the
 * adapter deleting the export's temp_export_ folder after a job, which stillThere polls for.
 */
package com.cynedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.print.PageRange;

import com.cynedor.host.ShadowPrintSpooler;
import com.cynedor.host.WebLayer;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An exported PDF printed through Android's print framework. */
@RunWith(RobolectricTestRunner.class)
public class KinioPrintPluginTest {
    /**
     * Exports a three-page PDF (A4, A5, letter) as the web layer does, each page with a black square
     * 100 points from the left and 100 * (page + 1) from the top, and returns its path in the cache.
     */
    private static String export(WebLayer web, String folder, String name) throws Exception {
        // The folder argument may contain slashes, such as "temp_export_x/1", so the parent
        // directories are created before saving.
        File file = new File(web.activity.getCacheDir(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            PDRectangle[] sizes = { PDRectangle.A4, PDRectangle.A5, PDRectangle.LETTER };
            for (int page = 0; page < sizes.length; page++) {
                PDPage added = new PDPage(sizes[page]);
                document.addPage(added);
                try (PDPageContentStream content = new PDPageContentStream(document, added)) {
                    // PDF coordinates start at the bottom left, so the square's lower edge sits at
                    // height - 100 * (page + 1) - 40 and its top edge 100 * (page + 1) below the
                    // page top. For page 1 (A5, about 595.3 high), y is 595.3 - 200 - 40 = 355.3,
                    // which puts the top 200 points down.
                    content.addRect(100, sizes[page].getHeight() - 100 * (page + 1) - 40, 40, 40);
                    content.fill();
                }
            }
            document.save(file);
        }
        // Returns the path relative to the cache directory, which is the form the plugin's "path"
        // argument takes.
        return folder + "/" + name;
    }

    /** The brightness (0 to 255) of a point of a printed page, in points from its top left corner. */
    private static int brightness(PDDocument printed, int page, int x, int y) throws Exception {
        // renderImage(page) renders at scale 1, so one pixel is one point. Masking with 0xff keeps
        // the blue channel, which equals the brightness for black and white pixels.
        return new PDFRenderer(printed).renderImage(page).getRGB(x, y) & 0xff;
    }

    /** The adapter removes the export on its worker after finishing; waits up to two seconds for it. */
    private static boolean stillThere(File folder) throws InterruptedException {
        // The loop allows 200 polls of 10 ms each, and stops early as soon as the folder has
        // disappeared.
        for (int wait = 0; wait < 200 && folder.exists(); wait++) Thread.sleep(10);
        return folder.exists();
    }

    private static JSONObject print(WebLayer web, String path) throws Exception {
        // The title contains a non-ASCII letter, so the spooler check below also shows the title
        // passes through unchanged.
        return web.call("KinioPrint", "print", new JSONObject().put("path", path).put("title", "Relatório"));
    }

    @Test
    public void theWholeFileOrTheChosenPagesArePrintedAndTheExportIsRemoved() throws Exception {
        WebLayer web = WebLayer.start();
        String folder = "temp_export_" + UUID.randomUUID();
        String path = export(web, folder + "/1", "relatorio.pdf");
        // The exported bytes are read now because the adapter deletes the export once printing
        // finishes.
        byte[] exported = Files.readAllBytes(new File(web.activity.getCacheDir(), path).toPath());
        assertTrue(print(web, path).getJSONObject("data").getBoolean("opened"));
        assertEquals("Relatório", ShadowPrintSpooler.title());
        ShadowPrintSpooler.Spooled whole = ShadowPrintSpooler.spool(new PageRange[] { PageRange.ALL_PAGES });
        assertEquals(3, whole.pageCount);
        // Printing all pages must reproduce the exported file byte for byte, not a re-rendered
        // copy.
        assertArrayEquals(exported, whole.bytes);
        assertFalse(stillThere(new File(web.activity.getCacheDir(), folder)));

        // This uses a fresh subfolder "2" because the first job removed the whole temp_export_
        // folder.
        String again = export(web, folder + "/2", "relatorio.pdf");
        assertTrue(print(web, again).getBoolean("success"));
        // Page ranges are zero-based. [1,2] and [2,2] overlap on page 2, and the output holds two
        // pages, so the overlapping page is printed only once: the A5 page and then the letter
        // page.
        ShadowPrintSpooler.Spooled subset = ShadowPrintSpooler.spool(new PageRange[] { new PageRange(1, 2), new PageRange(2, 2) });
        try (PDDocument printed = Loader.loadPDF(subset.bytes)) {
            assertEquals(2, printed.getNumberOfPages());
            // Media box sizes are floats, so both sides are rounded before comparing.
            assertEquals(Math.round(PDRectangle.A5.getWidth()), Math.round(printed.getPage(0).getMediaBox().getWidth()));
            assertEquals(Math.round(PDRectangle.LETTER.getHeight()), Math.round(printed.getPage(1).getMediaBox().getHeight()));
            // The second source page's square, 200 points down, and the third's, 300 points down.
            assertTrue(brightness(printed, 0, 120, 220) < 64 && brightness(printed, 0, 120, 320) > 192);
            // The second printed page is source page 2. Its square spans 300 to 340 points down,
            // so y = 320 is dark and y = 220 is light. x = 120 lies inside the square's 100 to 140
            // span.
            assertTrue(brightness(printed, 1, 120, 320) < 64 && brightness(printed, 1, 120, 220) > 192);
        }
        // The second export's folder must also be gone.
        assertFalse(stillThere(new File(web.activity.getCacheDir(), folder)));
    }

    @Test
    public void onlyPdfsOfAnExportFolderInTheCacheArePrinted() throws Exception {
        WebLayer web = WebLayer.start();
        String folder = "temp_export_" + UUID.randomUUID();
        export(web, folder + "/1", "relatorio.pdf");
        export(web, folder + "/1", "relatorio.txt");
        export(web, folder + "/a", "relatorio.pdf");
        export(web, "temp_export_curto/1", "relatorio.pdf");
        // Each of these paths is rejected: an empty path, a missing file, a non-.pdf name, a PDF
        // under subfolder "a", a PDF under a temp_export_ folder without the random suffix, and a
        // path whose ".." segments resolve to cache/x/1/relatorio.pdf.
        for (String path : new String[] { "", folder + "/1/outro.pdf", folder + "/1/relatorio.txt", folder + "/a/relatorio.pdf",
                "temp_export_curto/1/relatorio.pdf", "../" + web.activity.getCacheDir().getName() + "/" + folder + "/1/../../x/1/relatorio.pdf" }) {
            // The path is passed as the assertion message, so a failure names the case that was
            // accepted.
            assertEquals(path, "PRINT_FILE_UNAVAILABLE", print(web, path).getJSONObject("error").getString("message"));
        }
        // A leading "./" still reaches the genuine export, so a path that normalises to a valid
        // one is accepted.
        assertTrue(print(web, "./" + folder + "/1/relatorio.pdf").getBoolean("success"));
    }
}
