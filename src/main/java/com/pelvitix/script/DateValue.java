package com.pelvitix.script;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Script date: epoch milliseconds, the current time when made. */
public class DateValue extends ScriptObject {

	public static final ScriptObject DEFAULT = new ScriptObject(PROTOTYPE);

	long time = System.currentTimeMillis();

	public DateValue(ScriptObject prototype) {
		super(prototype);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/** Sets year, month (0-based) and day, in UTC or local time; the time of day stays. */
	public void setDate(boolean utc, int year, int month, int day) {
		Calendar c = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(year, month, day);
		time = c.getTimeInMillis();
	}

	@Override
	public String toString() {
		return new Date(time).toString();
	}
}
