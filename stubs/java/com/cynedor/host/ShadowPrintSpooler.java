/*
 * Stand-in for Android's print spooler, which Robolectric lacks: PrintManager.print keeps the
 * document adapter, and spool() then does what the spooler does with it once the user has chosen
 * pages in the print dialog: start, layout, write into the spooler's file, finish.
 */
package com.cynedor.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    private static PrintDocumentAdapter adapter;
    private static String title;

    /**
     * Unlike Android's PrintManager, which throws IllegalStateException unless called from an
     * Activity and hands the job to the system print spooler with these attributes as its
     * defaults, this stub checks no context, ignores the attributes, opens no dialog and returns
     * null instead of a PrintJob; it only keeps the job name and adapter for spool().
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        title = printJobName;
        adapter = documentAdapter;
        return null;
    }

    /** The name of the print job last opened, or null. */
    public static String title() {
        return title;
    }

    /** Prints the pages chosen in the dialog: the document's page count and the bytes written. */
    public static Spooled spool(PageRange[] pages) throws Exception {
        PrintDocumentAdapter document = adapter;
        adapter = null;
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("default", "default", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        document.onStart();
        CompletableFuture<PrintDocumentInfo> layout = new CompletableFuture<>();
        document.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layout.complete(info); }
            @Override public void onLayoutFailed(CharSequence error) { layout.completeExceptionally(new Exception(String.valueOf(error))); }
            @Override public void onLayoutCancelled() { layout.cancel(false); }
        }, new Bundle());
        File file = File.createTempFile("spooled", ".pdf");
        CompletableFuture<PageRange[]> written = new CompletableFuture<>();
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            document.onWrite(pages, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] ranges) { written.complete(ranges); }
                @Override public void onWriteFailed(CharSequence error) { written.completeExceptionally(new Exception(String.valueOf(error))); }
                @Override public void onWriteCancelled() { written.cancel(false); }
            });
            written.get(30, TimeUnit.SECONDS);
        }
        document.onFinish();
        return new Spooled(layout.get(0, TimeUnit.SECONDS).getPageCount(), Files.readAllBytes(file.toPath()));
    }

    public static final class Spooled {
        public final int pageCount;
        public final byte[] bytes;

        Spooled(int pageCount, byte[] bytes) {
            this.pageCount = pageCount;
            this.bytes = bytes;
        }
    }
}
