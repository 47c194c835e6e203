/*
 * Translates Portuguese UI strings and formats dates using the language saved in the kinio_locale
 * preferences, falling back to the device locale. text loads a JSON catalog from the app's assets
 * once, caches it in a static field and looks up catalog[language][source string].
 */
package com.cynedor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public final class KinioLocale {
  private static JSONObject catalog;

  private KinioLocale() {}

  public static String text(Context context, String source) {
    if (source == null) return "";
    SharedPreferences preferences = context.getSharedPreferences("kinio_locale", Context.MODE_PRIVATE);
    String language = preferences.getString("language", Locale.getDefault().toLanguageTag());
    // pt-PT keeps its region so it can have its own catalog section; any other tag is cut to its
    // language, so en-US looks up en and pt-BR becomes pt.
    String code = language.startsWith("pt-PT") ? "pt-PT" : Locale.forLanguageTag(language).getLanguage();
    // Source strings are Portuguese, so no lookup is needed for "pt"
    if ("pt".equals(code)) return source;
    // The class lock lets only one thread load the catalog. If loading fails, the field stays
    // null, the source string is returned and the next call tries again.
    synchronized (KinioLocale.class) {
      try {
        if (catalog == null) {
          try (InputStream stream = context.getAssets().open("kinio-i18n-native.json");
               ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) buffer.write(chunk, 0, read);
            catalog = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
          }
        }
        JSONObject locale = catalog.optJSONObject(code);
        return locale == null ? source : locale.optString(source, source);
      } catch (Exception ignored) {
        return source;
      }
    }
  }

  public static String date(Context context, String isoDate) {
    try {
      String[] parts = isoDate.split("-");
      // Expects year-month-day, and Calendar months count from zero, so month 3 becomes index 2.
      // Null, malformed or short input is returned unchanged.
      Calendar date = new GregorianCalendar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
      SharedPreferences preferences = context.getSharedPreferences("kinio_locale", Context.MODE_PRIVATE);
      String language = preferences.getString("language", Locale.getDefault().toLanguageTag());
      return DateFormat.getDateInstance(DateFormat.SHORT, Locale.forLanguageTag(language)).format(date.getTime());
    } catch (Exception ignored) {
      return isoDate;
    }
  }
}
