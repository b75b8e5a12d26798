/*
 * An event that a person took part in, in short.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;

/**
 * Every field is final and only getters exist, so an event is fixed once it is read.
 */
@Getter
public class DomShortEvent {
	private final int id;
	private final String state;
	private final String type;
	private final Date eventDate;
	private final Date eventDateFuzzyEnd;
	private final String congregationName;

	/**
	 * Reads only the columns in fields; when they are left out, id stays 0 and the others stay
	 * null.
	 */
	public DomShortEvent(ResultSet rs, Set<String> fields) throws SQLException {
		Columns c = new Columns(rs, fields);
		id = c.id("id");
		state = c.str("state");
		type = c.str("type");
		eventDate = c.date("event_date");
		eventDateFuzzyEnd = c.date("event_date_fuzzy_end");
		congregationName = c.str("congregation_name");
	}
}
