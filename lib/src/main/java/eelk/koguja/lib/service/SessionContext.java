/*
 * An open session under its token: the database session with its pool, and the user and
 * congregation bound to it.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;

import java.sql.Connection;

import org.apache.commons.dbcp2.BasicDataSource;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SessionContext {
	private final String sessionId;
	private final Session session;
	private DomUser user;
	private DomCongregation congregation;

	public SessionContext(String sessionId, Session session) {
		this.sessionId = sessionId;
		this.session = session;
	}

	/** A connection from the session's pool; the caller closes it. */
	public Connection getConnection() {
		return session.getConnection();
	}

	public BasicDataSource getDataSource() {
		return session.getDataSource();
	}
}
