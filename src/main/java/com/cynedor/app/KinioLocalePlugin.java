/*
 * Bridges locale settings between the web layer and Android. setLocale validates a language tag
 * and saves it with a display language and country in the kinio_locale preferences that
 * KinioLocale reads. On API 33 and later it also applies the tag as the per-app locale, then
 * refreshes widgets. deviceInfo reports system and app languages, network country and time zone,
 * and whether the app locale matches what setLocale stored.
 */
package com.cynedor.app;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.TimeZone;

@CapacitorPlugin(name = "KinioLocale")
public class KinioLocalePlugin extends Plugin {
  @PluginMethod
  public void setLocale(PluginCall call) {
    String language = call.getString("language", "pt-BR");
    // Only the listed languages with an optional two-letter uppercase region pass, so en-US and
    // pt-PT are accepted while en-us or zh are rejected. uiLanguage and country are stored without
    // this check.
    if (!language.matches("(pt|en|es|fr|de|it|ja|ko)(-[A-Z]{2})?")) {
      call.reject("Invalid locale");
      return;
    }
    getContext().getSharedPreferences("kinio_locale", Context.MODE_PRIVATE).edit()
      .putString("language", language)
      .putString("uiLanguage", call.getString("uiLanguage", language))
      .putString("country", call.getString("country", "BR"))
      .apply();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      LocaleManager localeManager = getContext().getSystemService(LocaleManager.class);
      // Compares tag strings and sets the locales only when they differ, which skips a redundant
      // system call.
      if (localeManager != null && !localeManager.getApplicationLocales().toLanguageTags().equals(language)) {
        localeManager.setApplicationLocales(LocaleList.forLanguageTags(language));
      }
    }
    KinioWidgetProvider.refreshAll(getContext());
    call.resolve();
  }

  @PluginMethod
  public void deviceInfo(PluginCall call) {
    JSObject result = new JSObject();
    String systemLanguages = Resources.getSystem().getConfiguration().getLocales().toLanguageTags();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      LocaleManager localeManager = getContext().getSystemService(LocaleManager.class);
      if (localeManager != null) systemLanguages = localeManager.getSystemLocales().toLanguageTags();
    }
    result.put("systemLanguages", systemLanguages);
    String networkCountry;
    try {
      TelephonyManager telephony = getContext().getSystemService(TelephonyManager.class);
      // A missing telephony service, a null result or a RuntimeException all report an empty
      // country.
      networkCountry = telephony != null ? telephony.getNetworkCountryIso() : "";
    } catch (RuntimeException error) {
      networkCountry = "";
    }
    result.put("networkCountry", networkCountry == null ? "" : networkCountry);
    result.put("timezone", TimeZone.getDefault().getID());
    String languages = getContext().getResources().getConfiguration().getLocales().toLanguageTags();
    boolean explicit = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      LocaleManager localeManager = getContext().getSystemService(LocaleManager.class);
      if (localeManager != null && !localeManager.getApplicationLocales().isEmpty()) {
        languages = localeManager.getApplicationLocales().toLanguageTags();
        explicit = true;
      }
    }
    String selected = getContext().getSharedPreferences("kinio_locale", Context.MODE_PRIVATE).getString("language", "");
    // The app locale is "managed" when it was set through setLocale
    boolean managed = explicit && languages.equals(selected);
    if (managed) languages = getContext().getSharedPreferences("kinio_locale", Context.MODE_PRIVATE).getString("uiLanguage", languages);
    result.put("explicit", explicit);
    result.put("managed", managed);
    result.put("languages", languages);
    call.resolve(result);
  }
}
