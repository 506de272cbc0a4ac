/*
 * Stand-in for the chenglei DatePicker widget (org.chenglei.widget.datepicker; not served by any
 * registry): three wheels side by side, year, month and day, starting at today, the day wheel
 * following the month's length. Written from the calls in EditInfoActivity.kt, which sets its look:
 * - setTextSize(px): text size in px;
 * - setRowNumber(rows): the wheels' height, in rows of text;
 * - setBackground(color): background colour;
 * - setTextColor(color): text colour;
 * and reads year, month (1 to 12) and dayOfMonth.
 */
package org.chenglei.widget.datepicker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A year or month change caps the day wheel at that month's length (28 to 31). Text size and
 * colour reach the wheels only from API 29, where NumberPicker has those setters. The height
 * follows rows times twice the text size once both are positive, so 5 rows of 40 px give 400 px.
 */
public class DatePicker extends LinearLayout {
    public static final int MIN_YEAR = 1900;
    public static final int MAX_YEAR = 2100;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private int textSize;
    private int rows;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Calendar today = Calendar.getInstance();
        yearPicker = addWheel(MIN_YEAR, MAX_YEAR, today.get(Calendar.YEAR));
        monthPicker = addWheel(1, 12, today.get(Calendar.MONTH) + 1);
        dayPicker = addWheel(1, today.getActualMaximum(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_MONTH));
        NumberPicker.OnValueChangeListener fitDays = (picker, oldValue, newValue) -> fitDays();
        yearPicker.setOnValueChangedListener(fitDays);
        monthPicker.setOnValueChangedListener(fitDays);
    }

    private NumberPicker addWheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private void fitDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /** 1 for January to 12 for December. */
    public int getMonth() {
        return monthPicker.getValue();
    }

    public int getDayOfMonth() {
        return dayPicker.getValue();
    }

    /** Text size in px. */
    public void setTextSize(int px) {
        textSize = px;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (NumberPicker p : new NumberPicker[] {yearPicker, monthPicker, dayPicker}) {
                p.setTextSize(px);
            }
        }
        fitHeight();
    }

    /** The wheels' height in rows of text. */
    public void setRowNumber(int rows) {
        this.rows = rows;
        fitHeight();
    }

    /** Background colour. */
    public void setBackground(int color) {
        setBackgroundColor(color);
    }

    /** Text colour. */
    public void setTextColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (NumberPicker p : new NumberPicker[] {yearPicker, monthPicker, dayPicker}) {
                p.setTextColor(color);
            }
        }
    }

    private void fitHeight() {
        if (rows <= 0 || textSize <= 0) {
            return;
        }
        // A row is the text with half its size of space above and below.
        int height = rows * textSize * 2;
        for (NumberPicker p : new NumberPicker[] {yearPicker, monthPicker, dayPicker}) {
            p.getLayoutParams().height = height;
            p.requestLayout();
        }
    }
}
