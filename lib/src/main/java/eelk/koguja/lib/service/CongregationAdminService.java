/*
 * Congregations as the current user may see them.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MBaseDao;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.util.IDbUtil;

import java.util.List;

public class CongregationAdminService {
	/**
	 * Maps each row's id and name columns to a DomCongregation. Both queries select exactly these
	 * two columns.
	 */
	private static final MBaseDao.Row<DomCongregation> ROW = rs -> new DomCongregation(rs.getInt("id"), rs.getString("name"));

	/** The congregations on which the user has at least that permission, by id. */
	public ServiceResult<List<DomCongregation>> listMyCongregations(IDbUtil.Permission permission) {
		// The level passed is the permission's ordinal, so Read sends 0. A read failure comes back
		// as an infrastructure error.
		return PersonReferenceDataService.list("SELECT id, name FROM f_my_congregations(?) ORDER BY id", ROW, permission.ordinal());
	}

	public ServiceResult<DomCongregation> getCongregation(int congregationId) {
		ServiceResult<List<DomCongregation>> result = PersonReferenceDataService.list("SELECT id, name FROM congregation WHERE id = ?", ROW,
				congregationId);
		if (result.isFailure()) {
			return ServiceResult.failure(result.getError());
		}
		// No row becomes NOT_FOUND without a cause, so callers can tell an unknown id from a
		// failed read, which keeps its own error.
		if (result.getValue().isEmpty()) {
			return ServiceResult.failure(new ServiceError(ServiceErrorType.NOT_FOUND, "Congregation not found.", null));
		}
		return ServiceResult.success(result.getValue().get(0));
	}
}
