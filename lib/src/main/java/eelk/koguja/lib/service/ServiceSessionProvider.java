/*
 * Hands the data access classes the session whose connections they use.
 */
package eelk.koguja.lib.service;

import java.util.Optional;

public interface ServiceSessionProvider {
	Optional<SessionContext> getSessionContext();
}
