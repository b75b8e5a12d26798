/*
 * A search criterion whose value is a whole number.
 */
package eelk.koguja.lib.search;

public class CriterionInt extends Criterion<Integer> {
	public CriterionInt(String key, String userName) {
		super(key, userName);
	}
}
