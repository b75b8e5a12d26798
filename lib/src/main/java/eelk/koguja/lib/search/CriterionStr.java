/*
 * A search criterion whose value is a text.
 */
package eelk.koguja.lib.search;

public class CriterionStr extends Criterion<String> {
	public CriterionStr(String key, String userName) {
		super(key, userName);
	}
}
