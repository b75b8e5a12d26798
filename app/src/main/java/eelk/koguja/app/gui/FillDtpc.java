/*
 * Puts a date into the from-date of a date range picker.
 */
package eelk.koguja.app.gui;

import java.util.Date;

public class FillDtpc {

	public FillDtpc(FuzzyDatePickerSearch picker, Date date) {
		picker.setDate(date);
	}
}
