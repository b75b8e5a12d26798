/*
 * Groups by id, for the names a search summary shows.
 */
package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomGroup;

/**
 * Reads groups only through the cache that its single instance holds.
 */
public class MGroup {
	private static MGroup theInstance = null;

	/**
	 * Id and name of every row of groups; an unknown id makes it read them all again.
	 */
	private final Cache<DomGroup> cache = new Cache<DomGroup>("SELECT id, name FROM groups",
			rs -> new DomGroup(rs.getInt("id"), rs.getString("name")), DomGroup::getId);

	public static MGroup instance() {
		if (theInstance == null) {
			theInstance = new MGroup();
		}
		return theInstance;
	}

	/**
	 * Null for a null id, or for one still absent after the reread.
	 */
	public DomGroup getCashed(Integer id) {
		return cache.get(id);
	}
}
