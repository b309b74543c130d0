/*
 * Gives the bounds of the current local day in milliseconds, built on
 * ApplicationUtils.getDateAtMidnight, and formats the current time.
 */
package com.bralavan.mwr.netutils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Today's local midnight, in epoch milliseconds.
	 */
	public static long getTodayBeginMsec() {
		return ApplicationUtils.getDateAtMidnight(0).getTime();
	}

	/**
	 * The last millisecond of today.
	 */
	public static long getTodayEndMsec() {
		// The next midnight minus one millisecond, so a time t falls on today when begin <= t <=
		// end.
		return ApplicationUtils.getDateAtMidnight(1).getTime() - 1;
	}

	public static String getCurrentDateString(String format) {
		// format is a SimpleDateFormat pattern, such as "yyyy-MM-dd", applied in the default time
		// zone.
		return new SimpleDateFormat(format).format(new Date());
	}
}
