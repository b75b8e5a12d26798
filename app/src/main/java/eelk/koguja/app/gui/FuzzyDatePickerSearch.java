/*
 * A date range for search forms: a from-date field, a "-" label and a to-date field, both in
 * dd.MM.yyyy. The caller lays the three children out, e.g. with a 3-column GridLayout.
 */
package eelk.koguja.app.gui;

import eelk.koguja.lib.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FuzzyDatePickerSearch extends Composite {

	private final Text txtFrom;
	private final Text txtTo;

	public FuzzyDatePickerSearch(Composite parent, int style) {
		super(parent, style);
		txtFrom = createText();
		new Label(this, SWT.NONE).setText("-");
		txtTo = createText();
	}

	private Text createText() {
		Text text = new Text(this, SWT.BORDER | SWT.SINGLE);
		text.setTextLimit(Util.DATE_FORMAT.length());
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * The from-date, or null when the field is empty or holds no valid date.
	 */
	public java.sql.Date getSqlDate() {
		return parse(txtFrom.getText());
	}

	/**
	 * The to-date, or null when the field is empty or holds no valid date.
	 */
	public java.sql.Date getSqlFuzzyDate() {
		return parse(txtTo.getText());
	}

	public void setDate(Date date) {
		txtFrom.setText(Util.d(Util.dateToStr(date)));
	}

	public void setFuzzyDate(Date date) {
		txtTo.setText(Util.d(Util.dateToStr(date)));
	}

	private static java.sql.Date parse(String text) {
		SimpleDateFormat format = new SimpleDateFormat(Util.DATE_FORMAT);
		format.setLenient(false);
		try {
			return new java.sql.Date(format.parse(text.trim()).getTime());
		} catch (ParseException e) {
			return null;
		}
	}
}
