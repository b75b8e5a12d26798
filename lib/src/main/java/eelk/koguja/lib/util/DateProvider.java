/*
 * Tells today's date.
 */
package eelk.koguja.lib.util;

import java.util.Date;

public interface DateProvider {
	Date getDate();
}
