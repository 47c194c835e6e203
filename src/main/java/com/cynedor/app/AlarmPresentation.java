/*
 * Splits an alarm title and body into the person, time, medicine and detail texts shown on screen.
 * Explicit values win when given, and the body is parsed otherwise.
 */
package com.cynedor.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extrai pessoa, hora, remédio e detalhes exibidos no alarme. */
public final class AlarmPresentation {
  public final String time;
  public final String person;
  public final String medicine;
  public final String details;

  public AlarmPresentation(String title, String body, String medicineName, String alarmTime) {
    this(title, body, medicineName, alarmTime, null, null);
  }

  public AlarmPresentation(String title, String body, String medicineName, String alarmTime, String personName, String location) {
    title = title == null ? "" : title;
    body = body == null ? "" : body;
    // The body is read as "person — content"; for example, "P — 08:00 1 comprimido" gives person P
    // and content "08:00 1 comprimido".
    int separator = body.indexOf(" — ");
    person = personName != null
      ? personName
      : separator >= 0
        ? body.substring(0, separator).trim()
        : "";
    String content = separator >= 0 ? body.substring(separator + 3) : body;
    Matcher matcher = Pattern.compile("\\b([01]?\\d|2[0-3]):[0-5]\\d\\b").matcher(content);
    String spoken = matcher.find() ? matcher.group() : "";
    // alarmTime wins only in strict HH:mm form; otherwise the first time found in content is used,
    // which may have a single-digit hour.
    time = alarmTime != null && alarmTime.matches("([01]\\d|2[0-3]):[0-5]\\d")
      ? alarmTime
      : spoken;
    medicine = medicineName != null && !medicineName.trim().isEmpty()
      ? medicineName.trim()
      : title.replaceFirst("^Hora do remédio:\\s*", "");
    // A non-null last parameter becomes details as is; otherwise the leading time and the trailing
    // "Tomei" hint are stripped from content.
    details = location != null ? location : content
      .replaceFirst("^\\s*(?:[01]?\\d|2[0-3]):[0-5]\\d[. ]*", "")
      .replaceFirst("\\s*Toque em [\\\"“]Tomei[\\\"”] depois de tomar[.]?\\s*$", "")
      .trim();
  }
}
