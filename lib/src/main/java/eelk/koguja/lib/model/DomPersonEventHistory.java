/*
 * One line of a person's history: what happened, when, and to which target.
 */
package eelk.koguja.lib.model;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;

@Getter
public class DomPersonEventHistory {
	private final String eventType;
	private final String timeType;
	private final Date eventDate;
	private final String targetName;

	public DomPersonEventHistory(ResultSet rs, Set<String> fields) throws SQLException {
		Columns c = new Columns(rs, fields);
		eventType = c.str("event_type");
		timeType = c.str("time_type");
		eventDate = c.date("event_date");
		targetName = c.str("target_name");
	}
}
