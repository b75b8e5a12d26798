/*
 * Congregations by id, for the names a search summary shows.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomCongregation;

/**
 * Not a base DAO: it reads congregations only through the cache that its single instance holds.
 */
public class MCongregation {
	private static MCongregation theInstance = null;

	/**
	 * The whole congregation table keyed by id, read again when an unknown id is asked for.
	 */
	private final Cache<DomCongregation> cache = new Cache<DomCongregation>("SELECT id, name FROM congregation",
			rs -> new DomCongregation(rs.getInt("id"), rs.getString("name")), DomCongregation::getId);

	public static MCongregation instance() {
		if (theInstance == null) {
			theInstance = new MCongregation();
		}
		return theInstance;
	}

	/**
	 * Null for a null id, or for one still absent after the reread.
	 */
	public DomCongregation getCashed(Integer id) {
		return cache.get(id);
	}
}
