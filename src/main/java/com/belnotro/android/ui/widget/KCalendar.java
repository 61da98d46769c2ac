/*
 * Builds a fixed grid once in the constructor: a header row and 6x7 day cells. showCalendar then
 * refills the texts, colours and the parallel dates array for any month. A cell click reports its
 * row, column and yyyy-MM-dd date. Marks map dates to background resources and are reapplied after
 * each refill, so a marked day shows in whichever grid contains it. lastMonth and nextMonth step
 * the stored year and month through showCalendar, which also tells the date-change listener.
 */
package com.belnotro.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A month calendar: a week-day header and six weeks of days from Sunday, the days of the
 * neighbouring months greyed. Months are 1 to 12. It starts on the current month.
 */
public class KCalendar extends LinearLayout {

    public interface OnCalendarClickListener {
        void onCalendarClick(int row, int col, String dateFormat);
    }

    public interface OnCalendarDateChangedListener {
        void onCalendarDateChanged(int year, int month);
    }

    /**
     * Header labels start on Sunday, so index c matches Calendar.DAY_OF_WEEK minus one.
     */
    static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * cells and dates share indices: dates[r][c] is the yyyy-MM-dd of the day shown in
     * cells[r][c].
     */
    final TextView[][] cells = new TextView[6][7];
    final String[][] dates = new String[6][7];
    /**
     * Keyed by the same yyyy-MM-dd text that fills dates, which is how showMarks finds the cell
     * for a mark.
     */
    final Map<String, Integer> marks = new HashMap<String, Integer>();

    int calendarYear;
    int calendarMonth;
    OnCalendarClickListener onCalendarClickListener;
    OnCalendarDateChangedListener onCalendarDateChangedListener;

    public KCalendar(Context context) {
        this(context, null);
    }

    public KCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Null cells with r = -1 build the week-day header; rows 0 to 5 then fill cells[r] and get
        // click listeners.
        addView(row(null, -1));
        for (int r = 0; r < 6; r++) {
            addView(row(cells[r], r));
        }
        Calendar today = Calendar.getInstance();
        // Calendar months are 0-based, so +1 gives the 1 to 12 this class uses. No listener is set
        // yet, so this first fill notifies nobody.
        showCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
    }

    LinearLayout row(TextView[] rowCells, final int r) {
        LinearLayout layout = new LinearLayout(getContext());
        for (int c = 0; c < 7; c++) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            layout.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (rowCells == null) {
                cell.setText(WEEK[c]);
                continue;
            }
            rowCells[c] = cell;
            final int col = c;
            // The listener reads dates[r][col] at click time, so the reported date follows
            // whatever month is shown now.
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCalendarClickListener != null) {
                        onCalendarClickListener.onCalendarClick(r, col, dates[r][col]);
                    }
                }
            });
        }
        return layout;
    }

    public void showCalendar(int year, int month) {
        calendarYear = year;
        calendarMonth = month;
        Calendar day = Calendar.getInstance();
        // clear() drops the current time of day, so only the year, month and day set next count.
        day.clear();
        day.set(year, month - 1, 1);
        // Steps back to the Sunday on or before the 1st. DAY_OF_WEEK is 1 for Sunday, so a month
        // starting on a Wednesday (4) moves back 3 days. 42 cells then always cover up to 6
        // leading days plus 31.
        day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK));
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 7; c++) {
                dates[r][c] = format.format(day.getTime());
                cells[r][c].setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                // Days of the neighbouring months, leading or trailing, are greyed; Calendar's
                // MONTH is 0-based, hence month - 1.
                cells[r][c].setTextColor(day.get(Calendar.MONTH) == month - 1 ? Color.BLACK : Color.LTGRAY);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // Marks are reapplied for the new dates. This also clears the background of cells whose
        // date is no longer marked.
        showMarks();
        if (onCalendarDateChangedListener != null) {
            onCalendarDateChangedListener.onCalendarDateChanged(year, month);
        }
    }

    public void lastMonth() {
        // January steps back to December of the previous year; nextMonth mirrors this at December.
        if (calendarMonth == 1) {
            showCalendar(calendarYear - 1, 12);
        } else {
            showCalendar(calendarYear, calendarMonth - 1);
        }
    }

    public void nextMonth() {
        if (calendarMonth == 12) {
            showCalendar(calendarYear + 1, 1);
        } else {
            showCalendar(calendarYear, calendarMonth + 1);
        }
    }

    public int getCalendarMonth() {
        return calendarMonth;
    }

    /** Marks the day "yyyy-MM-dd" with a background; it stays marked across months. */
    public void setCalendarDayBgColor(String date, int resId) {
        marks.put(date, resId);
        showMarks();
    }

    public void setCalendarDayBgColor(Date date, int resId) {
        // Formats with the grid's own pattern, so the Date and String overloads hit the same key.
        setCalendarDayBgColor(format.format(date), resId);
    }

    public void removeAllBgColor() {
        marks.clear();
        showMarks();
    }

    void showMarks() {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 7; c++) {
                Integer resId = marks.get(dates[r][c]);
                if (resId != null) {
                    cells[r][c].setBackgroundResource(resId);
                } else {
                    // Unmarked cells are reset explicitly, because each cell shows a different
                    // date from month to month.
                    cells[r][c].setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        onCalendarClickListener = listener;
    }

    public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
        onCalendarDateChangedListener = listener;
    }
}
