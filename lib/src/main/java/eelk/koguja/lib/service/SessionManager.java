/*
 * Keeps the open sessions by token and which one is current. The current token is shared by all
 * threads, so work run on another thread sees the same session.
 */
package eelk.koguja.lib.service;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionManager {
	private static final Logger logger = LogManager.getLogger(SessionManager.class);
	private static final SessionManager theInstance = new SessionManager();

	private final Map<String, SessionContext> sessions = new ConcurrentHashMap<String, SessionContext>();
	private volatile String currentToken;

	public static SessionManager instance() {
		return theInstance;
	}

	void register(SessionContext context) {
		sessions.put(context.getSessionId(), context);
	}

	public Optional<SessionContext> getSession(String token) {
		return token == null ? Optional.empty() : Optional.ofNullable(sessions.get(token));
	}

	public Optional<SessionContext> getCurrentSession() {
		return getSession(currentToken);
	}

	public void setCurrentSession(String token) {
		currentToken = token;
	}

	public void clearCurrentSession() {
		currentToken = null;
	}

	/** Removes the session and closes its pool; the current token stays until cleared. */
	public void closeSession(String token) {
		SessionContext context = token == null ? null : sessions.remove(token);
		if (context != null) {
			try {
				context.getSession().close();
			} catch (SQLException e) {
				logger.warn("Failed to close session", e);
			}
		}
	}
}
