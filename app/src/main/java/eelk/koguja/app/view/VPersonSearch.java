/*
 * The person search page: the advanced search form filled with the reference data, a search
 * button with the summary of the last search's criteria, and the result table. Enter in the name
 * and code fields searches too.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.util.util.SwtExceptionHandler;
import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.dao.MPerson;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.service.PersonReferenceDataService;
import eelk.koguja.lib.service.ServiceError;
import eelk.koguja.lib.service.ServiceResult;
import eelk.koguja.lib.util.Resources;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Lays out a two-column grid: the form spans both columns, the search button and the summary label
 * share the middle row, and the result table spans both columns below them and takes the remaining
 * height.
 */
public class VPersonSearch extends Composite {
	private static final Logger logger = LogManager.getLogger(VPersonSearch.class);

	private final VPersonSearchAdvanced form;
	private final Label lblSummary;
	private final VPersonResult result;

	public VPersonSearch(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));

		// The form is built first, so its widgets exist before the Enter listener is registered
		// and before fillForm fills its combos and tables.
		form = new VPersonSearchAdvanced(this);
		GridData formData = new GridData(GridData.FILL_HORIZONTAL);
		formData.horizontalSpan = 2;
		form.setLayoutData(formData);

		Button btnSearch = new Button(this, SWT.PUSH);
		btnSearch.setText(Resources.getString("DlgMain.btnSearch"));
		btnSearch.addListener(SWT.Selection, e -> search());
		// SWT.WRAP together with the horizontal fill lets a long criteria summary break into
		// several lines instead of widening the window.
		lblSummary = new Label(this, SWT.WRAP);
		lblSummary.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		result = new VPersonResult(this);
		GridData resultData = new GridData(GridData.FILL_BOTH);
		resultData.horizontalSpan = 2;
		result.setLayoutData(resultData);

		// Fires on every key press but searches only on a carriage return, so typing in the
		// registered fields does nothing else.
		form.registerSubmitOnEnter(KeyListener.keyPressedAdapter(e -> {
			if (e.character == SWT.CR)
				search();
		}));
		fillForm();
	}

	private void fillForm() {
		PersonReferenceDataService service = new PersonReferenceDataService();

		// the -1 entry becomes the form's "all congregations" entry
		List<DomCongregation> congregations = new ArrayList<>();
		DomCongregation all = new DomCongregation();
		all.setId(-1);
		congregations.add(all);
		// Configuration.congregations must already be filled by the login, because addAll throws a
		// NullPointerException on a null list.
		congregations.addAll(Configuration.congregations);
		form.setCongregations(congregations);

		DomGroup noGroup = new DomGroup();
		noGroup.setId(0);
		// List.of gives an immutable list, so it is copied into an ArrayList before the service's
		// groups are appended after the id 0 placeholder.
		List<DomGroup> groups = new ArrayList<>(List.of(noGroup));
		groups.addAll(valueOf(service.listGroups()));
		form.setGroups(groups);

		DomDonationType noType = new DomDonationType();
		noType.setId(0);
		List<DomDonationType> types = new ArrayList<>(List.of(noType));
		types.addAll(valueOf(service.listDonationTypes()));
		form.setDonationTypes(types);

		// Event types get no placeholder entry here, unlike groups and donation types.
		form.setEventTypes(new ArrayList<>(valueOf(service.listEventTypes())));
		form.setAttributes(valueOf(service.listAttributesForSearch()));
	}

	/**
	 * The list of a successful result; a failure is reported and gives an empty list.
	 */
	private static <T> List<T> valueOf(ServiceResult<List<T>> serviceResult) {
		if (serviceResult.isSuccess())
			return serviceResult.getValue();
		ServiceError error = serviceResult.getError();
		// The service error is wrapped in an SQLException so the shared handler can log it and
		// show its message as both title and text; the caller still receives a usable list.
		SwtExceptionHandler.instance().Ex(new SQLException(error.getMessage(), error.getCause()), logger, error.getMessage());
		return List.of();
	}

	private void search() {
		// An invalid form stops the search before any expression is built.
		if (!form.validateSearch())
			return;
		PersonExpression expression = form.createExp();
		// createExp gives an empty expression that fillExp then fills from the widgets, so both
		// calls are needed in this order.
		form.fillExp(expression);
		try {
			result.setResults(MPerson.instance().search(expression, PersonResult.fieldList()));
			// The summary changes only after the search succeeds, so a failed search leaves the
			// previous results and summary in place.
			lblSummary.setText(expression.toString());
		} catch (Exception e) {
			SwtExceptionHandler.instance().Ex(e, logger, e.getMessage());
		}
		// Re-lays the page because the summary's new text can change the label's height.
		layout();
	}
}
