/*
 * A search expression about persons: its criteria in the order they were added. Its text is the
 * readable summary of the criteria that hold a value.
 */
package eelk.koguja.lib.search;

import java.util.ArrayList;
import java.util.List;

public abstract class IndividualEventExpression {
	public CriterionStr lastName;
	public CriterionStr firstName;
	public CriterionInt ageFrom;
	public CriterionInt ageTo;
	public CriterionInt sex;

	private final List<Criterion<?>> criteria = new ArrayList<Criterion<?>>();

	protected void addCriterion(Criterion<?> criterion) {
		criteria.add(criterion);
	}

	protected abstract int getType();

	@Override
	public String toString() {
		List<String> parts = new ArrayList<String>();
		for (Criterion<?> criterion : criteria) {
			String text = criterion.getValue() == null ? "" : criterion.toString();
			if (!text.isEmpty()) {
				parts.add(text);
			}
		}
		return String.join("; ", parts);
	}
}
