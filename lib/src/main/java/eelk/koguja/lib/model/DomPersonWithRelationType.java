/*
 * A relative of a person, with the kind of relation.
 */
package eelk.koguja.lib.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;

@Getter
public class DomPersonWithRelationType extends DomPerson {
	private final int mainPersonId;
	private final String relationType;

	public DomPersonWithRelationType(ResultSet rs) throws SQLException {
		super(rs);
		mainPersonId = rs.getInt("main_person_id");
		relationType = rs.getString("relation_type");
	}
}
