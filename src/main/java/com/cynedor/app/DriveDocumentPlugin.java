/*
 * Lets the web layer pick one PDF or image from Google Drive and get it back as Base64. pick opens
 * Drive's content picker, or the system document picker aimed at Drive's first root, and
 * documentSelected receives the result through Capacitor's activity callback. The busy flag links
 * the two. pick claims it, and every failure in pick and every exit of documentSelected releases
 * it, so only one picker is open at a time. Reading and checks run on the bridge executor, off the
 * main thread.
 */
package com.cynedor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "DriveDocument")
public class DriveDocumentPlugin extends Plugin {
  private static final String DRIVE_PACKAGE = "com.google.android.apps.docs";
  private static final String DRIVE_AUTHORITY = "com.google.android.apps.docs.storage";
  /**
   * Cap of 20 × 1024 × 1024 = 20,971,520 bytes, applied both to the size the provider reports and
   * to the bytes actually read.
   */
  private static final int MAX_BYTES = 20 * 1024 * 1024;
  private final AtomicBoolean busy = new AtomicBoolean(false);

  @PluginMethod
  public void pick(PluginCall call) {
    if (!busy.compareAndSet(false, true)) {
      call.reject(KinioLocale.text(getContext(), "Já existe uma seleção de arquivo aberta."));
      return;
    }

    try {
      // Throws NameNotFoundException when Google Drive is not installed
      getContext().getPackageManager().getPackageInfo(DRIVE_PACKAGE, 0);
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setPackage(DRIVE_PACKAGE);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/pdf", "image/*"});
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // When no activity inside Drive answers the targeted GET_CONTENT, the package restriction is
      // dropped and ACTION_OPEN_DOCUMENT goes to the system picker instead; the MIME filter and
      // openable category carry over.
      if (intent.resolveActivity(getContext().getPackageManager()) == null) {
        intent.setPackage(null);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Uri driveRoot = driveRoot();
          if (driveRoot != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, driveRoot);
          }
        }
      }
      startActivityForResult(call, intent, "documentSelected");
    } catch (PackageManager.NameNotFoundException error) {
      busy.set(false);
      call.reject(KinioLocale.text(getContext(), "Instale o Google Drive e entre na sua conta para escolher um documento."), "DRIVE_UNAVAILABLE");
    } catch (Exception error) {
      busy.set(false);
      call.reject(KinioLocale.text(getContext(), "Não foi possível abrir o Google Drive."));
    }
  }

  /**
   * Asks Drive's documents provider for its roots and builds a URI for the first one. A missing
   * cursor, no rows or any exception yields null, and pick then sets no starting folder.
   */
  private Uri driveRoot() {
    try (Cursor roots = getContext().getContentResolver().query(DocumentsContract.buildRootsUri(DRIVE_AUTHORITY), new String[] {DocumentsContract.Root.COLUMN_ROOT_ID}, null, null, null)) {
      if (roots != null && roots.moveToFirst()) {
        return DocumentsContract.buildRootUri(DRIVE_AUTHORITY, roots.getString(0));
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  @ActivityCallback
  private void documentSelected(PluginCall call, ActivityResult result) {
    // A null call means there is no saved call left to answer, but the flag is still released so
    // later picks are not blocked.
    if (call == null) {
      busy.set(false);
      return;
    }
    Intent data = result.getData();
    // Cancellation or an empty result resolves with cancelled: true rather than rejecting, so
    // callers can tell it apart from errors.
    if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
      busy.set(false);
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }

    Uri uri = data.getData();
    bridge.execute(() -> {
      try {
        String fileName = "documento.pdf";
        String mimeType = getContext().getContentResolver().getType(uri);
        // -1 means the provider reported no size; the early check then passes and the read loop's
        // cap does the limiting.
        long size = -1;
        try (Cursor metadata = getContext().getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
          if (metadata != null && metadata.moveToFirst()) {
            if (!metadata.isNull(0)) fileName = metadata.getString(0);
            if (!metadata.isNull(1)) size = metadata.getLong(1);
          }
        }
        if (size > MAX_BYTES) {
          call.reject(KinioLocale.text(getContext(), "Cada arquivo pode ter até 20 MB."));
          return;
        }

        // Falls back on the file extension when the provider gives no useful type. A null type
        // with name report.PDF becomes application/pdf, and with no display name the default
        // documento.pdf does too, while photo.heic stays application/octet-stream and is rejected
        // below.
        if (mimeType == null || "application/octet-stream".equals(mimeType)) {
          mimeType = fileName.toLowerCase(Locale.ROOT).endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        }
        if (!"application/pdf".equals(mimeType) && !mimeType.startsWith("image/")) {
          call.reject(KinioLocale.text(getContext(), "Escolha um PDF ou uma foto."));
          return;
        }

        try (InputStream stream = getContext().getContentResolver().openInputStream(uri); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          if (stream == null) throw new IOException(KinioLocale.text(getContext(), "Arquivo indisponível"));
          byte[] chunk = new byte[8192];
          int read;
          while ((read = stream.read(chunk)) != -1) {
            // Checked before writing, so exactly 20,971,520 bytes are accepted and one byte more
            // is rejected; returning here still closes both streams and reaches finally.
            if (buffer.size() + read > MAX_BYTES) {
              call.reject(KinioLocale.text(getContext(), "Cada arquivo pode ter até 20 MB."));
              return;
            }
            buffer.write(chunk, 0, read);
          }

          if (buffer.size() == 0) {
            call.reject(KinioLocale.text(getContext(), "O arquivo está vazio. Escolha outro documento."));
            return;
          }

          JSObject document = new JSObject();
          document.put("name", fileName);
          document.put("type", mimeType);
          document.put("size", buffer.size());
          document.put("base64", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
          call.resolve(document);
        }
      } catch (Exception error) {
        call.reject(KinioLocale.text(getContext(), "Não foi possível baixar o documento. Confira a conexão e tente novamente."));
      } finally {
        busy.set(false);
      }
    });
  }
}
