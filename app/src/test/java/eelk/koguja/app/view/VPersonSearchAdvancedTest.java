/*
 * The advanced person search form under a real display: the form's rules (membership boxes, sex
 * boxes, the all-congregation validation), attribute clicks, and widgets -> fillExp -> loadExp.
 */
package eelk.koguja.app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.app.gui.FuzzyDatePickerSearch;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.search.PersonExpression;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class VPersonSearchAdvancedTest {

	private VPersonSearchAdvanced form;

	/**
	 * Reads a private widget field of the form by name; the unchecked cast means a wrong expected
	 * type only fails with a ClassCastException where the value is used.
	 */
	@SuppressWarnings("unchecked")
	private <T> T w(String name) throws ReflectiveOperationException {
		Field field = VPersonSearchAdvanced.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(form);
	}

	/**
	 * A programmatic select does not send a Selection event in SWT, so the event is fired by hand
	 * to run the form's handlers as a user choice would.
	 */
	private static void select(Combo combo, int index) {
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Toggles the check state first and then fires Selection, matching the order of a real click.
	 */
	private static void click(Button button) {
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Collects eight criteria in a fixed order so a whole expression can be compared against one
	 * expected list.
	 */
	private static List<Object> values(PersonExpression e) {
		return Arrays.asList(e.lastName.getValue(), e.congregation.getValue(), e.fullMemberLastYear.getValue(),
				e.sex.getValue(), e.group.getValue(), e.donationType.getValue(), e.eventType.getValue(),
				e.deathDateFrom.getValue());
	}

	@Test
	void formRulesAndExpressionRoundTrip() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		Configuration.congregation = null;
		form = new VPersonSearchAdvanced(shell);
		// The -1 congregation and the id 0 group and donation type act as the placeholder entries,
		// as in VPersonSearch.fillForm.
		form.setCongregations(List.of(new DomCongregation(-1, null), new DomCongregation(5, "Pauluse")));
		form.setGroups(List.of(new DomGroup(0, null), new DomGroup(8, "Koor")));
		form.setDonationTypes(List.of(new DomDonationType(0, null), new DomDonationType(2, "Kirik")));
		form.setEventTypes(new ArrayList<>(List.of("Ristimine", "Laulatus")));
		form.setAttributes(List.of(new DomAttributeSearch(3, "A"), new DomAttributeSearch(7, "B")));

		// all congregations without surname or code: refused with a dialog, membership boxes off
		Button lastYear = w("chkFullMemberLastYear");
		assertFalse(lastYear.isEnabled());
		// A one-element array lets the anonymous Runnable increment a counter that the test then
		// reads.
		int[] dialogs = { 0 };
		// validateSearch blocks in the dialog's own event loop, and this timer runs inside that
		// loop, closing the first child shell it finds and counting it, or trying again after 50
		// ms while no dialog is open yet.
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell other : shell.getShells()) {
					dialogs[0]++;
					other.close();
					return;
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		assertFalse(form.validateSearch());
		// A negative delay cancels the pending timer so it cannot close a later dialog.
		display.timerExec(-1, closer);
		assertEquals(1, dialogs[0]);

		((Text) w("txtSurename")).setText("Tamm");
		// Index 1 is the congregation with id 5, which turns the membership boxes on.
		select(w("cmbCongregation"), 1);
		assertTrue(lastYear.isEnabled());
		click(lastYear);
		Button male = w("chkSexMale");
		click(male);
		click(w("chkSexFemale"));
		// Checking female after male clears male, so the sex boxes behave as exclusive choices and
		// the expression gets 1.
		assertFalse(male.getSelection());
		select(w("cmbGroup"), 1);
		select(w("cmbDonationType"), 1);
		select(w("cmbEventType"), 2);
		((Text) ((FuzzyDatePickerSearch) w("dpcDeathDate")).getChildren()[0]).setText("02.03.1990");
		// clicks on the usage column: A once (yes), B twice (no)
		TableViewer viewer = ((DomTableViewer<?>) w("vwrAttributes")).getViewer();
		for (int row : new int[] { 0, 1, 1 })
			viewer.getCellModifier().modify(viewer.getTable().getItem(row), "used_in_search", true);
		// With a surname entered and a specific congregation chosen, validation now passes without
		// a dialog.
		assertTrue(form.validateSearch());

		PersonExpression exp = form.createExp();
		form.fillExp(exp);
		// The death date "02.03.1990" is read as dd.MM.yyyy, giving 2 March 1990; 5, 8 and 2 are
		// the ids of the chosen congregation, group and donation type.
		List<Object> expected = Arrays.asList("Tamm", 5, true, 1, 8, 2, 2, Date.valueOf("1990-03-02"));
		assertEquals(expected, values(exp));
		// Each attribute id is followed by a semicolon: A (id 3) lands in the positive list and B
		// (id 7) in the negative list.
		assertEquals(Arrays.asList("3;", "7;"), Arrays.asList(exp.positiveAttributes.getValue(), exp.negativeAttributes.getValue()));

		form.loadExp(form.createExp());
		// Loading an empty expression clears the widgets, so the next load starts from a blank
		// form.
		assertEquals("", ((Text) w("txtSurename")).getText());
		form.loadExp(exp);
		PersonExpression back = form.createExp();
		form.fillExp(back);
		// Loading the filled expression and reading it back must reproduce every value, which
		// checks that loadExp and fillExp are exact inverses for these fields.
		assertEquals(expected, values(back));
		shell.dispose();
	}
}
