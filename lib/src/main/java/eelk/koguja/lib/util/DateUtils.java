/*
 * Date parts.
 */
package eelk.koguja.lib.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static int getYear(Date date) {
		// The calendar uses the default time zone, so the year is the local one.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}
}
