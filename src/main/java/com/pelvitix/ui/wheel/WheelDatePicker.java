package com.pelvitix.ui.wheel;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Content of the "wheel" date dialog: a row of wheels for year, month and day, then hour and
 * minute when withTime. Months are 0-based in setDateTime and getMonth, as in Calendar.
 */
public class WheelDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	private final NumberPicker year;
	private final NumberPicker month;
	private final NumberPicker day;
	private final NumberPicker hour;
	private final NumberPicker minute;

	public WheelDatePicker(Context context, boolean withTime) {
		super(context);
		setGravity(Gravity.CENTER);
		year = addWheel(1900, 2100, true);
		month = addWheel(1, 12, true);
		day = addWheel(1, 31, true);
		// Without withTime the time wheels are not shown and keep the time given to setDateTime.
		hour = addWheel(0, 23, withTime);
		minute = addWheel(0, 59, withTime);
		year.setOnValueChangedListener(this);
		month.setOnValueChangedListener(this);
	}

	private NumberPicker addWheel(int min, int max, boolean shown) {
		NumberPicker wheel = new NumberPicker(getContext());
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		if (shown)
			addView(wheel);
		return wheel;
	}

	public final void setDateTime(int year, int month0, int day, int hour, int minute) {
		this.year.setValue(year);
		this.month.setValue(month0 + 1);
		onValueChange(this.month, 0, 0);
		this.day.setValue(Math.min(day, this.day.getMaxValue()));
		this.hour.setValue(hour);
		this.minute.setValue(minute);
	}

	/**
	 * Limits the day wheel to the chosen month's length; a day past it drops to the last day.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		Calendar calendar = new GregorianCalendar(year.getValue(), month.getValue() - 1, 1);
		day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public final int getYear() {
		return year.getValue();
	}

	public final int getMonth() {
		return month.getValue() - 1;
	}

	public final int getDay() {
		return day.getValue();
	}

	public final int getHour() {
		return hour.getValue();
	}

	public final int getMinute() {
		return minute.getValue();
	}
}
