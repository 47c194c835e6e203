/*
 * Prints a PDF from the app cache through the Android print framework. The print method resolves
 * the requested path against the cache directory, checks that it sits in a numbered folder inside
 * a temp_export_ folder, and counts the pages with PdfRenderer. On the UI thread it then hands a
 * PdfAdapter to PrintManager. The adapter reports that page count in onLayout. In onWrite it
 * either streams the whole file or rasterizes the chosen pages on its own single worker thread.
 * onFinish queues deletion of the file and its two folders on that same worker, so deletion runs
 * after any pending write, and then shuts the worker down.
 */
package com.cynedor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "KinioPrint")
public class KinioPrintPlugin extends Plugin {
    @PluginMethod
    public void print(PluginCall call) {
        try {
            // A missing "path" becomes empty, which resolves to the cache directory itself; that
            // is not a file, so it is rejected below.
            var requested = call.getString("path", "");
            var root = getContext().getCacheDir().getCanonicalFile();
            // Canonicalizing after the join collapses ".." segments and symlinks. A request such
            // as "../x" therefore lands outside the cache and fails the root comparison below.
            var file = new File(root, requested).getCanonicalFile();
            var directory = file.getParentFile();
            // export is the file's grandparent; if either parent is missing it stays null and the
            // request is rejected.
            var export = directory == null ? null : directory.getParentFile();
            // Only PDFs inside <cache>/temp_export_<uuid>/<number>/ may be printed
            if (
                export == null ||
                !root.equals(export.getParentFile()) ||
                !export.getName().matches("temp_export_[a-fA-F0-9-]{36}") ||
                !directory.getName().matches("[0-9]+") ||
                !file.isFile() ||
                !file.getName().endsWith(".pdf")
            ) {
                call.reject("PRINT_FILE_UNAVAILABLE");
                return;
            }
            int count;
            // Opening the PDF here confirms that PdfRenderer can parse it and fixes the page count
            // before any dialog appears. A file it cannot parse throws and is rejected by the
            // outer catch.
            try (
                var descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                var renderer = new PdfRenderer(descriptor)
            ) {
                count = renderer.getPageCount();
            }
            if (count < 1) {
                call.reject("PRINT_FILE_UNAVAILABLE");
                return;
            }
            // PrintManager is used on the main thread. Exceptions inside this lambda never reach
            // the outer catch, so it rejects with its own code.
            getActivity().runOnUiThread(() -> {
                try {
                    var manager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                    if (manager == null) {
                        call.reject("PRINT_UNAVAILABLE");
                        return;
                    }
                    manager.print(call.getString("title", "Kinio"), new PdfAdapter(file, count), null);
                    var result = new JSObject();
                    result.put("opened", true);
                    // Resolving only means the print dialog was opened; whether anything printed
                    // is never reported back.
                    call.resolve(result);
                } catch (Exception exception) {
                    call.reject("PRINT_UNAVAILABLE");
                }
            });
        } catch (Exception exception) {
            call.reject("PRINT_FILE_UNAVAILABLE");
        }
    }

    /**
     * Serves one fixed PDF to the print system; the file and page count are captured once and
     * reused for every layout and write.
     */
    private static class PdfAdapter extends PrintDocumentAdapter {
        /**
         * A single thread keeps file work off the main thread, where the framework calls these
         * methods. It also runs writes and the cleanup from onFinish in submission order.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final File file;
        private final int count;

        PdfAdapter(File file, int count) {
            this.file = file;
            this.count = count;
        }

        @Override
        public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata
        ) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // The page count does not depend on paper size or margins, so layout reports false for
            // changed content.
            callback.onLayoutFinished(
                new PrintDocumentInfo.Builder(file.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(count)
                    .build(),
                false
            );
        }

        @Override
        public void onWrite(
            PageRange[] ranges,
            ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback
        ) {
            worker.execute(() -> {
                // The stream wraps the framework's descriptor and is closed when the task ends, so
                // every path below releases it, including cancellation.
                try (var output = new FileOutputStream(destination.getFileDescriptor())) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    // The byte copy is used only for a single range that starts at page 0 and
                    // reaches the last page. With 5 pages, [0..4] or PageRange.ALL_PAGES
                    // (0..Integer.MAX_VALUE) is copied, while [0..2] or any two ranges are
                    // rasterized.
                    if (ranges.length == 1 && ranges[0].getStart() == 0 && ranges[0].getEnd() >= count - 1) {
                        // Whole document requested: copy the file as is
                        try (var input = new FileInputStream(file)) {
                            byte[] buffer = new byte[65536];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                    } else {
                        // Subset requested: rasterize the selected pages into a new PDF
                        try (
                            var input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            var renderer = new PdfRenderer(input)
                        ) {
                            var document = new PdfDocument();
                            try {
                                // Walks pages in document order and keeps a page if any requested
                                // range contains it, so overlapping or unordered ranges still
                                // yield each page once and in order.
                                for (int page = 0; page < count; page++) {
                                    boolean selected = false;
                                    for (var range : ranges) {
                                        if (range.getStart() <= page && range.getEnd() >= page) {
                                            selected = true;
                                            break;
                                        }
                                    }
                                    if (!selected) {
                                        continue;
                                    }
                                    if (cancellationSignal.isCanceled()) {
                                        callback.onWriteCancelled();
                                        return;
                                    }
                                    try (var source = renderer.openPage(page)) {
                                        // Renders at twice the page size and then draws the result
                                        // scaled back into a page of the original size. For
                                        // example, a 595×842 page becomes a 1190×1684 bitmap of
                                        // about 8 MB at 4 bytes per pixel.
                                        var bitmap = Bitmap.createBitmap(source.getWidth() * 2, source.getHeight() * 2, Bitmap.Config.ARGB_8888);
                                        try {
                                            // Filling with white first makes areas the page does
                                            // not paint come out white rather than transparent.
                                            bitmap.eraseColor(Color.WHITE);
                                            source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                            // The page number given to the builder is one-based.
                                            var outputPage = document.startPage(
                                                new PdfDocument.PageInfo.Builder(source.getWidth(), source.getHeight(), page + 1).create()
                                            );
                                            outputPage.getCanvas().drawBitmap(
                                                bitmap,
                                                null,
                                                new Rect(0, 0, source.getWidth(), source.getHeight()),
                                                null
                                            );
                                            document.finishPage(outputPage);
                                        } finally {
                                            // Recycling in finally frees the large bitmap even
                                            // when rendering or drawing throws.
                                            bitmap.recycle();
                                        }
                                    }
                                }
                                // A final check, so that a cancel during the last render skips
                                // serializing the document.
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                document.writeTo(output);
                            } finally {
                                document.close();
                            }
                        }
                    }
                    output.flush();
                } catch (Exception exception) {
                    // A failure is reported as a cancellation if the job was cancelled meanwhile,
                    // otherwise as PRINT_FAILED; either way onWriteFinished is skipped.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                    } else {
                        callback.onWriteFailed("PRINT_FAILED");
                    }
                    return;
                }
                // Reporting the requested ranges holds for both paths: the copy contains every
                // page, and the rasterized document contains exactly the selected ones.
                callback.onWriteFinished(ranges);
            });
        }

        @Override
        public void onFinish() {
            // Deletes the file, then its numbered folder, then the temp_export_ folder.
            // File.delete only removes empty folders, so any folder still holding other files
            // stays.
            worker.execute(() -> {
                file.delete();
                var directory = file.getParentFile();
                if (directory != null) {
                    directory.delete();
                    var export = directory.getParentFile();
                    if (export != null && export.getName().startsWith("temp_export_")) {
                        export.delete();
                    }
                }
            });
            // shutdown still runs the queued cleanup but refuses new tasks, so the adapter cannot
            // write again after finishing.
            worker.shutdown();
        }
    }
}
