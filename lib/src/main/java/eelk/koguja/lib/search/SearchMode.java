/*
 * What a search form looks for.
 */
package eelk.koguja.lib.search;

public enum SearchMode {
	PERSON
}
