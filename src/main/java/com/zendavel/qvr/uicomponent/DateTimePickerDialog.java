package com.zendavel.qvr.uicomponent;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.icu.text.DateFormatSymbols;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Modal calendar + H/M/S time picker for selecting a date/time, built on
 * {@link CompactCalendarView}. Create fluently via {@code with(activity)}.
 *
 * <p>All day math is done in a caller-chosen time zone.
 */
public final class DateTimePickerDialog {

  /** Fired when the user taps Apply with the picked day and the H/M/S chosen. */
  public interface OnApply {
    void onApply(Date date);
  }

  /** Optional restriction applied to the calendar. An accepted day becomes the pick; a refused
   * one snaps the grid back to the current pick. */
  public interface DayFilter {
    /**
     * Receives the Date passed to onDayClick. Returning false refuses the tap.
     */
    boolean accept(Date dayStart);
  }

  private DateTimePickerDialog() { /* no instances */ }

  /** Start building a picker on {@code activity}. */
  public static Builder with(Activity activity) {
    return new Builder(activity);
  }

  public static final class Builder {
    private final Activity activity;
    private int titleRes = R.string.search_by_date;
    /**
     * Defaults to the current time in the device zone unless initial() replaces both values.
     */
    private Date initial = new Date();
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean withTime = true;
    private boolean fullScreen = false;
    private String recordingsChannelGuid;
    private DayFilter dayFilter;
    private OnApply onApply;
    private Runnable onCancel;

    private Builder(Activity activity) {
      this.activity = activity;
    }

    /** Dialog title string resource (default {@code search_by_date}). */
    public Builder title(int titleRes) {
      this.titleRes = titleRes;
      return this;
    }

    /** The initially shown and picked date with its H/M/S, interpreted in {@code timeZone}. */
    public Builder initial(Date date, TimeZone timeZone) {
      // Both the date and the zone are replaced together. The zone governs the grid, month title,
      // H/M/S fields and month queries.
      this.initial = date;
      this.timeZone = timeZone;
      return this;
    }

    /** Show the H/M/S rows (on by default). Without them Apply leaves the time of the
     * picked value unchanged. */
    public Builder withTime(boolean withTime) {
      this.withTime = withTime;
      return this;
    }

    /** Create the dialog in its full-screen variant instead of the default one. */
    public Builder fullScreen(boolean fullScreen) {
      this.fullScreen = fullScreen;
      return this;
    }

    /** Mark the days with recordings for the given channel. */
    public Builder recordingsOf(String channelGuid) {
      this.recordingsChannelGuid = channelGuid;
      return this;
    }

    /** Restrict the calendar to days the filter accepts; null (default) leaves this off. */
    public Builder dayFilter(DayFilter filter) {
      this.dayFilter = filter;
      return this;
    }

    /** Receives the chosen date when the user taps Apply. */
    public Builder onApply(OnApply onApply) {
      this.onApply = onApply;
      return this;
    }

    /** Fired when the dialog is canceled (Cancel, back, or outside tap). */
    public Builder onCancel(Runnable onCancel) {
      this.onCancel = onCancel;
      return this;
    }

    /** Build the dialog and show it, returning the live AlertDialog. */
    public AlertDialog show() {
      return DateTimePickerDialog.show(this);
    }
  }

  private static AlertDialog show(Builder b) {
    Activity activity = b.activity;
    // The first configured locale drives month titles and weekday headers.
    Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
    // A null or empty channel disables both the recording marks and the month queries.
    boolean showRecordings = b.recordingsChannelGuid != null && !b.recordingsChannelGuid.isEmpty();

    View v = LayoutInflater.from(activity).inflate(R.layout.widget_date_time_picker, null, false);
    TextView tvMonth = v.findViewById(R.id.tvTitle);
    QVRCalendarView calendarView = v.findViewById(R.id.calendarView);
    ImageButton lastButton = v.findViewById(R.id.btnLast);
    ImageButton nextButton = v.findViewById(R.id.btnNext);
    Spinner hoursSpinner = v.findViewById(R.id.spinnerHours);
    Spinner minsSpinner = v.findViewById(R.id.spinnerMins);
    Spinner secondsSpinner = v.findViewById(R.id.spinnerSeconds);

    v.findViewById(R.id.llTime).setVisibility(b.withTime ? View.VISIBLE : View.GONE);

    // The picked day and, on Apply, the chosen H/M/S are held on `picked` in the caller's zone.
    SimpleDateFormat monthFormat =
        new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "yMMMM"), locale);
    // The month title is formatted in the caller's zone so it matches the grid, not the device
    // zone.
    monthFormat.setTimeZone(b.timeZone);

    Calendar picked = Calendar.getInstance(b.timeZone);
    picked.setTime(b.initial);

    calendarView.setCurrentDate(picked.getTime());
    // Scrolling months leaves the pick alone. Only a day tap changes it.
    calendarView.shouldSelectFirstDayOfMonthOnScroll(false);
    calendarView.shouldDrawIndicatorsBelowSelectedDays(true);
    calendarView.setLocale(b.timeZone, locale);
    // 1 is Calendar.SUNDAY. The header sets here and in fitWeekdayHeaders are built Sunday-first
    // to match.
    calendarView.setFirstDayOfWeek(1);
    calendarView.setDayColumnNames(PickerLabels.weekdayHeaders(locale, 1));
    fitWeekdayHeaders(activity, calendarView, locale);
    tvMonth.setText(monthFormat.format(picked.getTime()));

    lastButton.setOnClickListener(view -> calendarView.showPreviousMonth());
    nextButton.setOnClickListener(view -> calendarView.showNextMonth());

    CompactCalendarView.CompactCalendarViewListener calendarViewListener =
        new CompactCalendarView.CompactCalendarViewListener() {
          @Override
          public void onDayClick(Date date) {
            if (b.dayFilter != null && !b.dayFilter.accept(date)) {
              // Refuse the pick: snap the grid back to the current pick.
              calendarView.setCurrentDate(picked.getTime());
              tvMonth.setText(monthFormat.format(picked.getTime()));
              // Marks are refreshed for whichever month the snap-back shows.
              if (showRecordings) queryMonth(calendarView, b.recordingsChannelGuid,
                  calendarView.getFirstDayOfCurrentMonth(), b.timeZone);
            } else {
              // Replaces the whole instant, including its time. The H/M/S spinners are applied
              // only on Apply.
              picked.setTime(date); // remember the day; the dialog stays open
            }
          }

          @Override
          public void onMonthScroll(Date firstDayOfNewMonth) {
            tvMonth.setText(monthFormat.format(firstDayOfNewMonth));
            if (showRecordings) queryMonth(calendarView, b.recordingsChannelGuid, firstDayOfNewMonth, b.timeZone);
          }
        };
    calendarView.setListener(calendarViewListener);

    hoursSpinner.setAdapter(new ArrayAdapter(activity, R.layout.timepicker_spinner_item_v2,
        activity.getResources().getStringArray(R.array.array_hours)));
    minsSpinner.setAdapter(new ArrayAdapter(activity, R.layout.timepicker_spinner_item_v2,
        activity.getResources().getStringArray(R.array.array_mins)));
    secondsSpinner.setAdapter(new ArrayAdapter(activity, R.layout.timepicker_spinner_item_v2,
        activity.getResources().getStringArray(R.array.array_seconds)));
    // Assumes spinner position equals the value, so the hour, minute and second arrays must start
    // at 0 and run in order.
    hoursSpinner.setSelection(picked.get(Calendar.HOUR_OF_DAY));
    minsSpinner.setSelection(picked.get(Calendar.MINUTE));
    secondsSpinner.setSelection(picked.get(Calendar.SECOND));

    AlertDialog.Builder builder = CommonFunctions.createAlertDialogV2(activity, b.fullScreen);
    builder.setTitle(b.titleRes);
    builder.setView(v);
    builder.setCancelable(true);
    builder.setPositiveButton(R.string.apply, (di, i) -> {
      // With the time rows shown, apply the H/M/S the user chose.
      if (b.withTime) {
        // Positions are taken as values here too. For example, position 13 sets the hour to 13.
        picked.set(Calendar.HOUR_OF_DAY, hoursSpinner.getSelectedItemPosition());
        picked.set(Calendar.MINUTE, minsSpinner.getSelectedItemPosition());
        picked.set(Calendar.SECOND, secondsSpinner.getSelectedItemPosition());
      }
      // Dismisses before calling back, so the callback runs with the dialog already closing.
      di.dismiss();
      if (b.onApply != null) b.onApply.onApply(picked.getTime());
    });
    // Uses cancel() rather than dismiss() so the cancel listener, and therefore onCancel, also
    // runs for this button.
    builder.setNegativeButton(R.string.cancel, (di, i) -> di.cancel());
    builder.setOnCancelListener(di -> {
      if (b.onCancel != null) b.onCancel.run();
    });

    // Enable the day marks and query them while the calendar is attached.
    if (showRecordings) {
      // Marks are enabled only while attached. Each attach re-queries the shown month.
      calendarView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
          calendarView.updateEvent(true);
          queryMonth(calendarView, b.recordingsChannelGuid, calendarView.getFirstDayOfCurrentMonth(), b.timeZone);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
          calendarView.updateEvent(false);
        }
      });
    }

    AlertDialog monthDialog = builder.show();
    // Outside taps cancel and fire onCancel like Cancel and back.
    monthDialog.setCanceledOnTouchOutside(true);
    return monthDialog;
  }

  /**
   * On each width change, sets the week-header row to the first candidate set of weekday
   * names whose labels all fit a day column when measured in bold.
   */
  private static void fitWeekdayHeaders(Activity activity, QVRCalendarView calendarView, Locale locale) {
    DateFormatSymbols symbols = new DateFormatSymbols(locale);
    int first = Calendar.SUNDAY;
    // Candidates run from fullest to narrowest. The first set where every label fits wins, and
    // narrow names are the last resort.
    List<String[]> candidates = Arrays.asList(
        PickerLabels.weekdayHeaders(locale, first),
        PickerLabels.inWeekOrder(symbols.getWeekdays(DateFormatSymbols.STANDALONE, DateFormatSymbols.SHORT), first),
        PickerLabels.withoutTrailingPeriods(
            PickerLabels.inWeekOrder(symbols.getWeekdays(DateFormatSymbols.STANDALONE, DateFormatSymbols.SHORT), first)),
        PickerLabels.inWeekOrder(symbols.getWeekdays(DateFormatSymbols.STANDALONE, DateFormatSymbols.NARROW), first));

    Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
    bold.setTypeface(Typeface.DEFAULT_BOLD);
    bold.setTextSize(activity.getResources().getDimension(R.dimen.qvr_date_picker_day_text_size));
    // 6 dp per column is reserved beside the label.
    float weekLaneCol = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics());

    calendarView.addOnLayoutChangeListener((cv, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // Height-only layout passes keep the current headers.
      if ((right - left) == (oldRight - oldLeft)) return; // width unchanged
      // A 350 px view at density 3 gives 350 / 7 - 18 = 32 px per label.
      float available = (right - left) / 7.0f - weekLaneCol;
      String[] fitting = PickerLabels.firstThatFits(candidates, header -> bold.measureText(header) <= available);
      calendarView.setDayColumnNames(fitting);
      calendarView.invalidate();
    });
  }

  /**
   * Query the channel's recordings from the given first day to the last day of that month.
   */
  private static void queryMonth(
      QVRCalendarView calendarView, String recordingsChannelGuid, Date firstDayOfNewMonth, TimeZone timeZone) {
    Calendar lastDay = Calendar.getInstance(timeZone);
    lastDay.setTime(firstDayOfNewMonth);
    // getActualMaximum handles 28 to 31 day months. The range ends at the last moment of that
    // day, so Feb 1 00:00 ends at Feb 28 or 29 23:59:59.999.
    lastDay.set(Calendar.DATE, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
    lastDay.set(Calendar.HOUR_OF_DAY, 23);
    lastDay.set(Calendar.MINUTE, 59);
    lastDay.set(Calendar.SECOND, 59);
    lastDay.set(Calendar.MILLISECOND, 999);
    calendarView.queryChannelTimeline(
        recordingsChannelGuid, firstDayOfNewMonth.getTime(), lastDay.getTimeInMillis());
  }
}
