/*
 * The login user: the user row of the current database role.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomUser;

import java.sql.SQLException;
import java.util.List;

public class MUser {
	private static MUser theInstance = null;

	public static MUser instance() {
		if (theInstance == null) {
			theInstance = new MUser();
		}
		return theInstance;
	}

	/** The current role's user, or null when the role has no user row. */
	public DomUser getCurrent() throws SQLException {
		List<DomUser> users = MBaseDao.query("SELECT id, username, person_id FROM v_my_users WHERE username = current_user",
				rs -> new DomUser(rs.getInt("id"), rs.getString("username"), rs.getObject("person_id", Integer.class)));
		return users.isEmpty() ? null : users.get(0);
	}
}
