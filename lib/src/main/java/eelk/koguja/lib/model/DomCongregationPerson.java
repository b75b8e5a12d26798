/*
 * A person's access to a congregation: read, write or admin.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class DomCongregationPerson {
	/**
	 * The id columns are Integer, so a NULL or left-out column stays null instead of becoming 0.
	 */
	private Integer congregationId;
	private String congregationName;
	private Integer personId;
	/**
	 * Each flag is false when its column is not among the fields, so a missing column means no
	 * such access.
	 */
	private boolean readAccess;
	private boolean writeAccess;
	private boolean adminAccess;

	/**
	 * Reads only the columns named in fields.
	 */
	public DomCongregationPerson(ResultSet rs, Set<String> fields) throws SQLException {
		Columns c = new Columns(rs, fields);
		congregationId = c.integer("congregation_id");
		congregationName = c.str("congregation_name");
		personId = c.integer("person_id");
		readAccess = c.bool("read_access");
		writeAccess = c.bool("write_access");
		adminAccess = c.bool("admin_access");
	}
}
