/*
 * Opens database sessions: a Session with its own pool, registered in SessionManager under a new
 * token.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Session;
import eelk.koguja.lib.model.DomConnectionConfiguration;

import java.sql.SQLException;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionService {
	private static final Logger logger = LogManager.getLogger(ConnectionService.class);

	/**
	 * Returns the new session's token; on failure what was opened is closed again.
	 */
	public ServiceResult<String> openSession(DomConnectionConfiguration conn, String username, String password) {
		Session session = new Session();
		try {
			session.createSession(conn, username, password);
			String token = UUID.randomUUID().toString();
			SessionManager.instance().register(new SessionContext(token, session));
			return ServiceResult.success(token);
		} catch (SQLException | RuntimeException e) {
			logger.error("Failed to open session", e);
			try {
				session.close();
			} catch (SQLException closeEx) {
				logger.warn("Failed to close session", closeEx);
			}
			return ServiceResult.failure(ServiceError.infrastructure(e.getMessage(), e));
		}
	}
}
