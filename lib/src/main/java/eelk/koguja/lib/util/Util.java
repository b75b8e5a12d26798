/*
 * Small conversions between form text, database values and display text.
 */
package eelk.koguja.lib.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Util {
	public static final String DATE_FORMAT = "dd.MM.yyyy";

	/** Display text: "" for null. */
	public static String d(String s) {
		return s == null ? "" : s;
	}

	/** Criterion text: null for empty or blank text, else the text trimmed. */
	public static String c(String s) {
		return s == null || s.isBlank() ? null : s.trim();
	}

	/** A whole number from text, null for empty text or text that is no number. */
	public static Integer i(String s) {
		try {
			return c(s) == null ? null : Integer.valueOf(c(s));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Display text of a whole number: "" for null. */
	public static String dInt(Integer i) {
		return i == null ? "" : i.toString();
	}

	/** A decimal number from text, with a comma or a point; null for empty text or no number. */
	public static Float strToFloat(String s) {
		try {
			return c(s) == null ? null : Float.valueOf(c(s).replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String floatToStr(Float f) {
		return f == null ? "" : f.toString();
	}

	/** A date as dd.MM.yyyy, null for null. */
	public static String dateToStr(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/** Turns a user's wildcards * and ? into the database's % and _. */
	public static String metaToDb(String s) {
		return s == null ? null : s.replace('*', '%').replace('?', '_');
	}

	/**
	 * Whole years from a date up to another, or up to today when the second is null; 0 without a
	 * start date.
	 */
	public static int age(Date from, Date to) {
		if (from == null) {
			return 0;
		}
		LocalDate end = to == null ? LocalDate.now() : toLocalDate(to);
		return Period.between(toLocalDate(from), end).getYears();
	}

	private static LocalDate toLocalDate(Date date) {
		return new java.sql.Date(date.getTime()).toLocalDate();
	}

	public static Set<String> createStringSet(String... values) {
		return new LinkedHashSet<String>(java.util.Arrays.asList(values));
	}

	/** The names joined by commas, as a select list. */
	public static String setToStr(Set<String> set) {
		return String.join(", ", set);
	}

	/** The labels of every column of a result. */
	public static Set<String> columns(ResultSet rs) throws SQLException {
		Set<String> names = new HashSet<String>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			names.add(meta.getColumnLabel(i));
		}
		return names;
	}
}
