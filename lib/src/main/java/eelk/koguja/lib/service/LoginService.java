/*
 * Coordinates login and current-user lookups, handing congregation reads to
 * CongregationAdminService and session opening to ConnectionService. login must run first: it
 * opens a session, makes its token current in SessionManager and Configuration, then resolves the
 * user and stores it in the session, so later getCurrentUser calls can be answered from the
 * session. Failures come back as ServiceResult values, not exceptions, for the exception types
 * each method catches.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.dao.MUpdateIsFullyQualified;
import eelk.koguja.lib.dao.MUser;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnectionConfiguration;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomUser;
import eelk.koguja.lib.model.ObjectNotFound;
import eelk.koguja.lib.util.IDbUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Business facade for login and session-bound user context workflows.
 */
public class LoginService {
	private final CongregationAdminService congregationAdminService;
	private final ConnectionService connectionService;

	public LoginService() {
		this(new ConnectionService());
	}

	public LoginService(ConnectionService connectionService) {
		this(connectionService, new CongregationAdminService());
	}

	/**
	 * Package-private so both collaborators can be passed in directly; the public constructors
	 * create default instances.
	 */
	LoginService(ConnectionService connectionService, CongregationAdminService congregationAdminService) {
		this.connectionService = connectionService;
		this.congregationAdminService = congregationAdminService;
	}

	public ServiceResult<List<DomCongregation>> listMyCongregations() {
		// Limited to congregations the current user has read permission on.
		return congregationAdminService.listMyCongregations(IDbUtil.Permission.Read);
	}

	public ServiceResult<DomCongregation> getCongregation(int congregationId) {
		return congregationAdminService.getCongregation(congregationId);
	}

	/**
	 * A session user is used only when it has a username and a positive personId; otherwise the
	 * user is loaded through MUser.getCurrent(), and a null there becomes an infrastructure
	 * failure.
	 */
	public ServiceResult<DomUser> getCurrentUser() {
		Optional<SessionContext> current = SessionManager.instance().getCurrentSession();
		if (current.isPresent()) {
			DomUser sessionUser = current.get().getUser();
			if (sessionUser != null
					&& sessionUser.getUsername() != null
					&& sessionUser.getPersonId() != null
					&& sessionUser.getPersonId() > 0) {
				return ServiceResult.success(sessionUser);
			}
		}
		try {
			DomUser full = MUser.instance().getCurrent();
			if (full != null) {
				return ServiceResult.success(full);
			}
			return ServiceResult.failure(ServiceError.infrastructure("Current user not found.", null));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to load current user.", e));
		}
	}

	public ServiceResult<DomPerson> getProfile(int personId) {
		try {
			return ServiceResult.success(MPerson.instance().getProfile(personId));
		} catch (ObjectNotFound e) {
			// Only ObjectNotFound is turned into a NOT_FOUND result; any other exception from the
			// lookup propagates.
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Person profile not found.", e));
		}
	}

	public ServiceResult<Void> updateIsFullyQualified() {
		try {
			MUpdateIsFullyQualified.instance().UpdateIsFullyQualified();
			return ServiceResult.success(null);
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to update full qualification flag.", e));
		}
	}

	static String normalizeUsername(String username) {
		// Trims and lowercases with Locale.ROOT so the result does not depend on the default
		// locale; null passes through unchanged.
		return username == null ? null : username.trim().toLowerCase(Locale.ROOT);
	}

	public ServiceResult<String> login(DomConnectionConfiguration conn, String username, String password) {
		ServiceResult<String> result = connectionService.openSession(conn, normalizeUsername(username), password);
		if (result.isSuccess()) {
			String token = result.getValue();
			// The token must be current before getCurrentUser runs, because that method first
			// reads the current session.
			SessionManager.instance().setCurrentSession(token);
			Configuration.sessionToken = token;
			// Auto-populate session with the authenticated user
			ServiceResult<DomUser> userResult = getCurrentUser();
			if (userResult.isFailure()) {
				// On either failure the new session is closed and the error returned, so a session
				// without a stored user is not kept.
				SessionManager.instance().closeSession(token);
				return ServiceResult.failure(userResult.getError());
			}
			ServiceResult<Void> setUserResult = new SessionService().setUser(token, userResult.getValue());
			if (setUserResult.isFailure()) {
				SessionManager.instance().closeSession(token);
				return ServiceResult.failure(setUserResult.getError());
			}
		}
		// On success this is the token from openSession; a failed openSession result is returned
		// unchanged, without touching any session state.
		return result;
	}
}
