/*
 * Provides the SessionManager's current session.
 */
package eelk.koguja.lib.service;

import java.util.Optional;

public class DefaultServiceSessionProvider implements ServiceSessionProvider {
	@Override
	public Optional<SessionContext> getSessionContext() {
		// Empty when no token is current, or when the current token's session was closed but the
		// token was not cleared.
		return SessionManager.instance().getCurrentSession();
	}
}
