/*
 * Reference data for the person forms: attributes, groups, donation types and event types.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.dao.MBaseDao;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;

import java.sql.SQLException;
import java.util.List;

public class PersonReferenceDataService {

	public ServiceResult<List<DomAttributeSearch>> listAttributesForSearch() {
		return list("SELECT id, name FROM attribute ORDER BY name", rs -> new DomAttributeSearch(rs.getInt("id"), rs.getString("name")));
	}

	public ServiceResult<List<DomGroup>> listGroups() {
		return list("SELECT id, name FROM groups ORDER BY name", rs -> new DomGroup(rs.getInt("id"), rs.getString("name")));
	}

	public ServiceResult<List<DomDonationType>> listDonationTypes() {
		return list("SELECT id, name FROM donation_type ORDER BY id", rs -> new DomDonationType(rs.getInt("id"), rs.getString("name")));
	}

	/** Names in id order: the search form takes an event type's place in this list as its id. */
	public ServiceResult<List<String>> listEventTypes() {
		return list("SELECT name FROM event_type ORDER BY id", rs -> rs.getString("name"));
	}

	/** The rows of the SQL, or an infrastructure failure. */
	static <X> ServiceResult<List<X>> list(String sql, MBaseDao.Row<X> row, Object... params) {
		try {
			return ServiceResult.success(MBaseDao.query(sql, row, params));
		} catch (SQLException e) {
			return ServiceResult.failure(ServiceError.infrastructure("Failed to read: " + sql, e));
		}
	}
}
