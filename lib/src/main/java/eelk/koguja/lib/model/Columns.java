/*
 * Reads the named columns of a row for the model classes; a column outside the wanted set gives
 * null.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

/**
 * Each reader checks the wanted set first, so a row need not contain the columns outside it.
 */
class Columns {
	private final ResultSet rs;
	private final Set<String> fields;

	Columns(ResultSet rs, Set<String> fields) {
		this.rs = rs;
		this.fields = fields;
	}

	String str(String column) throws SQLException {
		return fields.contains(column) ? rs.getString(column) : null;
	}

	/**
	 * getObject with Integer.class keeps an SQL NULL as null rather than 0.
	 */
	Integer integer(String column) throws SQLException {
		return fields.contains(column) ? rs.getObject(column, Integer.class) : null;
	}

	/**
	 * An unwanted column gives 0, and getInt also gives 0 for NULL, so 0 stands for no id.
	 */
	int id(String column) throws SQLException {
		return fields.contains(column) ? rs.getInt(column) : 0;
	}

	Date date(String column) throws SQLException {
		return fields.contains(column) ? rs.getDate(column) : null;
	}

	Timestamp timestamp(String column) throws SQLException {
		return fields.contains(column) ? rs.getTimestamp(column) : null;
	}

	/**
	 * An unwanted column gives false, and the && stops before the row is read.
	 */
	boolean bool(String column) throws SQLException {
		return fields.contains(column) && rs.getBoolean(column);
	}
}
