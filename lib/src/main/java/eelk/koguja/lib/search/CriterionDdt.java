/*
 * A search criterion whose value is a date.
 */
package eelk.koguja.lib.search;

public class CriterionDdt extends Criterion<java.sql.Date> {
	public CriterionDdt(String key, String userName) {
		super(key, userName);
	}
}
