/*
 * An attribute as a row of the search form: used in the search or not, and wanted (yes) or
 * excluded (no).
 */
package eelk.koguja.lib.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomAttributeSearch {
	private final int id;
	private final String name;
	private boolean usedInSearch;
	private boolean yes;

	public DomAttributeSearch(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
