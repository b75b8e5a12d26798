/*
 * Reads and writes what an open session holds: its database configuration, user and
 * congregation.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.DbConfiguration;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomUser;

import java.util.Optional;

public class SessionService {

	public ServiceResult<DbConfiguration> getConnectionConfiguration(String token) {
		// Looks the token up directly rather than through the current session, so any registered
		// session can be read or changed. A null or unknown token gives empty.
		Optional<SessionContext> context = SessionManager.instance().getSession(token);
		if (context.isEmpty()) {
			return notFound();
		}
		return ServiceResult.success(context.get().getSession().getDbConfiguration());
	}

	public ServiceResult<Void> setUser(String token, DomUser user) {
		Optional<SessionContext> context = SessionManager.instance().getSession(token);
		if (context.isEmpty()) {
			return notFound();
		}
		// Only the shared SessionContext object changes, so later lookups of the same token see
		// the new user. Nothing is written to the database.
		context.get().setUser(user);
		return ServiceResult.success(null);
	}

	public ServiceResult<Void> setCongregation(String token, DomCongregation congregation) {
		Optional<SessionContext> context = SessionManager.instance().getSession(token);
		if (context.isEmpty()) {
			return notFound();
		}
		context.get().setCongregation(congregation);
		return ServiceResult.success(null);
	}

	/**
	 * Generic so that one NOT_FOUND failure, with no cause, fits every method's result type.
	 */
	private static <T> ServiceResult<T> notFound() {
		return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Session not found.", null));
	}
}
