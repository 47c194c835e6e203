/*
 * Tests the DriveDocument pick flow against a fake content provider registered under Drive's
 * storage authority, with Drive's package installed in the shadow package manager. choose starts a
 * pick, answers the picker with a content URI or a cancellation, and awaits the reply. The tests
 * check the returned name, type, size and Base64 bytes, the refusals for size, empty files and
 * type, and the refusals when Drive is missing or a picker is already open.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.cynedor.host.WebLayer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A document picked from Google Drive comes back to the web layer in Base64. */
@RunWith(RobolectricTestRunner.class)
public class DriveDocumentPluginTest {
    private static final String AUTHORITY = "com.google.android.apps.docs.storage";

    /** Drive's documents as its provider serves them: name to type, bytes and reported size. */
    public static class DriveFiles extends ContentProvider {
        /**
         * Static, so the entries choose puts are visible to the provider instance Robolectric
         * creates; each value holds the type, the bytes and the reported size, in that order.
         */
        static final Map<String, Object[]> FILES = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * May return null, as for laudo.PDF, so the plugin must find the type some other way.
         */
        @Override public String getType(Uri uri) { return (String) FILES.get(uri.getLastPathSegment())[0]; }

        /**
         * Reports the stored size rather than the real byte count, so a test can feed the plugin a
         * false or unknown size; an unknown name gives a null cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Object[] file = FILES.get(uri.getLastPathSegment());
            if (file == null) return null;
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { uri.getLastPathSegment(), file[2] });
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The bytes are copied to a temp file because a ParcelFileDescriptor is opened on
                // a real file; any failure is rethrown unchecked, since the override declares no
                // checked exception.
                File copy = File.createTempFile("drive", null);
                Files.write(copy.toPath(), (byte[]) FILES.get(uri.getLastPathSegment())[1]);
                return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private WebLayer web;

    /**
     * Replaces web with a fresh WebLayer, then installs the Drive package and registers the
     * provider; the last test calls pick before this to get DRIVE_UNAVAILABLE.
     */
    private void driveInstalled() {
        web = WebLayer.start();
        PackageInfo drive = new PackageInfo();
        drive.packageName = "com.google.android.apps.docs";
        shadowOf(web.activity.getPackageManager()).installPackage(drive);
        Robolectric.setupContentProvider(DriveFiles.class, AUTHORITY);
    }

    /**
     * Posts the pick request without awaiting it, since the reply only comes after the picker
     * result.
     */
    private void pick(String callbackId) throws Exception {
        web.post(new JSONObject().put("callbackId", callbackId).put("pluginId", "DriveDocument").put("methodName", "pick").put("options", new JSONObject()).toString());
        web.pump(50);
    }

    /** The user picks this file in the picker, or cancels when name is null. */
    private JSONObject choose(String name, String type, byte[] bytes, long size) throws Exception {
        pick("pick-" + name);
        ShadowActivity.IntentForResult picker = shadowOf(web.activity).getNextStartedActivityForResult();
        // A null name cancels with no data, and the reply is awaited under the callback id
        // pick-null.
        if (name == null) {
            shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        } else {
            // The file is registered just before the URI is returned, and the provider finds it
            // again by the URI's last path segment.
            DriveFiles.FILES.put(name, new Object[] { type, bytes, size });
            shadowOf(web.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + AUTHORITY + "/document/" + name)));
        }
        return web.await("pick-" + name);
    }

    @Test
    public void aPdfAndAPhotoComeBackInBase64() throws Exception {
        driveInstalled();
        byte[] pdf = "%PDF-1.4 receita".getBytes();
        JSONObject document = choose("receita.pdf", "application/pdf", pdf, pdf.length).getJSONObject("data");
        assertEquals("receita.pdf", document.getString("name"));
        assertEquals("application/pdf", document.getString("type"));
        assertEquals(pdf.length, document.getInt("size"));
        assertEquals(Base64.encodeToString(pdf, Base64.NO_WRAP), document.getString("base64"));
        assertEquals("image/jpeg", choose("exame.jpg", "image/jpeg", new byte[] { 1, 2, 3 }, 3).getJSONObject("data").getString("type"));
        // The provider gives laudo.PDF no type, so application/pdf is expected to come from the
        // upper-case .PDF extension.
        assertEquals("application/pdf", choose("laudo.PDF", null, new byte[] { 4 }, 1).getJSONObject("data").getString("type"));
        assertTrue(choose(null, null, null, 0).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void largeEmptyOrOtherFilesAreRefused() throws Exception {
        driveInstalled();
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. A reported size one byte over is
        // refused even though only one byte is served. A size of -1 with 20,971,521 real bytes is
        // refused too, so both the reported size and the bytes read are checked.
        assertEquals("Each file can be up to 20 MB.", choose("grande.pdf", "application/pdf", new byte[] { 1 }, 20L * 1024 * 1024 + 1).getJSONObject("error").getString("message"));
        assertEquals("Each file can be up to 20 MB.", choose("enorme.pdf", "application/pdf", new byte[20 * 1024 * 1024 + 1], -1).getJSONObject("error").getString("message"));
        // A zero-byte file and a text/plain file are each refused, and each gets its own message.
        assertEquals("The file is empty. Choose another document.", choose("vazio.pdf", "application/pdf", new byte[0], 0).getJSONObject("error").getString("message"));
        assertEquals("Choose a PDF or a photo.", choose("notas.txt", "text/plain", new byte[] { 1 }, 1).getJSONObject("error").getString("message"));
    }

    @Test
    public void withoutDriveOrWithAPickerOpenThePickIsRefused() throws Exception {
        web = WebLayer.start();
        JSONObject missing = web.call("DriveDocument", "pick");
        assertEquals("DRIVE_UNAVAILABLE", missing.getJSONObject("error").getString("code"));
        driveInstalled();
        // The first pick is left without a picker result, so a second pick is refused while it is
        // still pending.
        pick("first");
        assertEquals("A file selection is already open.", web.call("DriveDocument", "pick").getJSONObject("error").getString("message"));
    }
}
