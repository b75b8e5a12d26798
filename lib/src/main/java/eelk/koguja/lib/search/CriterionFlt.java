/*
 * A search criterion whose value is a decimal number.
 */
package eelk.koguja.lib.search;

public class CriterionFlt extends Criterion<Float> {
	public CriterionFlt(String key, String userName) {
		super(key, userName);
	}
}
