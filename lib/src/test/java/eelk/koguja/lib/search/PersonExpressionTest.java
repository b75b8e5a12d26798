/*
 * Checks that the expression's summary names only the criteria that hold a value, in a fixed order
 * rather than the order they were set: sex is set before the full-member flag but is listed after
 * it.
 */
package eelk.koguja.lib.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PersonExpressionTest {

	@Test
	void summaryNamesTheCriteriaThatHoldAValue() {
		PersonExpression e = new PersonExpression();
		e.lastName.setValue("Tamm*");
		e.sex.setValue(1);
		e.fullMemberThisYear.setValue(true);
		e.donationType.setValue(1);
		e.eventType.setValue(2);
		// The full-member label uses the current year, so its expected text changes with the year
		// the test runs in.
		assertEquals("Surname=Tamm*; " + java.time.Year.now() + " full member=yes; Sex=female; Donation type=1; Event type=2", e.toString());
	}
}
