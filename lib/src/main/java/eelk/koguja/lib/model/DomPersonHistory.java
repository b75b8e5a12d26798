/*
 * An earlier version of a person's record.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;

@Getter
public class DomPersonHistory extends DomPerson {
	private final Integer personId;
	private final boolean deleted;

	public DomPersonHistory(ResultSet rs, Set<String> fields) throws SQLException {
		super(rs, fields);
		// A second reader over the same row and fields reads the two columns that DomPerson does
		// not.
		Columns c = new Columns(rs, fields);
		personId = c.integer("person_id");
		// False when deleted is not among the fields.
		deleted = c.bool("deleted");
	}
}
