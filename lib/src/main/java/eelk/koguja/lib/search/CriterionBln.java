/*
 * A search criterion whose value is a yes or no; encode gives the message key of the value.
 */
package eelk.koguja.lib.search;

public class CriterionBln extends Criterion<Boolean> {
	public CriterionBln(String key, String userName) {
		super(key, userName);
	}

	public String encode(Boolean value) {
		return Boolean.TRUE.equals(value) ? "Yes" : "No";
	}
}
