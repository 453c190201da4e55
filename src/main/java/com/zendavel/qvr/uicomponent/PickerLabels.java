/*
 * Builds weekday header labels for a picker: reorders a locale's short weekday names to start on a
 * given day, strips trailing periods, and picks the first label set that fits.
 */
package com.zendavel.qvr.uicomponent;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

final class PickerLabels {

  private PickerLabels() {}

  static String[] weekdayHeaders(Locale locale, int firstDayOfWeek) {
    return inWeekOrder(new DateFormatSymbols(locale).getShortWeekdays(), firstDayOfWeek);
  }

  /**
   * Expects Calendar-style indexing from 1 to 7; with firstDayOfWeek 2, i=0 reads index 2 and i=6
   * wraps to index 1.
   */
  static String[] inWeekOrder(String[] calendarOrder, int firstDayOfWeek) {
    String[] out = new String[7];
    for (int i = 0; i < 7; i++) {
      out[i] = calendarOrder[((firstDayOfWeek - 1 + i) % 7) + 1];
    }
    return out;
  }

  static String[] withoutTrailingPeriods(String[] labels) {
    String[] out = new String[labels.length];
    for (int i = 0; i < labels.length; i++) {
      String s = labels[i];
      if (s.length() > 1 && s.endsWith(".")) {
        s = s.substring(0, s.length() - 1);
      }
      out[i] = s;
    }
    return out;
  }

  static String[] firstThatFits(List<String[]> candidates, Fits fits) {
    candidate:
    for (String[] labels : candidates) {
      for (String s : labels) {
        if (!fits.fits(s)) continue candidate;
      }
      return labels;
    }
    // When no candidate fits, the last one is returned; an empty list throws.
    return candidates.get(candidates.size() - 1);
  }

  interface Fits {
    boolean fits(String label);
  }
}
