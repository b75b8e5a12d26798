/*
 * Has the database recompute who is a full member, per person, congregation and year.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.Session;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class MUpdateIsFullyQualified {
	private static MUpdateIsFullyQualified theInstance = null;

	public static MUpdateIsFullyQualified instance() {
		if (theInstance == null) {
			theInstance = new MUpdateIsFullyQualified();
		}
		return theInstance;
	}

	/**
	 * Opens its own connection, runs the procedure and commits, so other sessions see the result
	 * at once.
	 */
	public void UpdateIsFullyQualified() throws SQLException {
		try (Connection connection = MBaseDao.connection();
				CallableStatement cs = Session.prepareCall(connection, "{call update_is_fully_qualified()}")) {
			// A null statement means it could not be prepared; then nothing runs and nothing is
			// committed.
			if (cs != null) {
				cs.execute();
				connection.commit();
			}
		}
	}
}
