/*
 * Builds an SWT form for advanced person search and converts between its widgets and a
 * PersonExpression. initControls creates every widget and must run before any other method,
 * because they all read or write those fields. fillExp copies the widget state into an expression.
 * loadExp does the reverse, and each time it also reloads the searchable attributes from
 * PersonReferenceDataService. The setters fill the combo and table viewers with reference data,
 * and setCongregations also decides whether the three membership checkboxes start enabled.
 * widgetSelected keeps that enabled state in step with the congregation combo and keeps the two
 * sex checkboxes mutually exclusive; validateSearch rejects an all-congregation search that has no
 * surname and no code.
 */
package eelk.koguja.app.view;

import eelk.koguja.app.gui.FillDtpc;
import eelk.koguja.app.gui.FuzzyDatePickerSearch;
import eelk.koguja.app.util.util.GuiUtil;
import eelk.koguja.app.util.util.ImageFactory;
import eelk.koguja.app.viewer.DomComboViewer;
import eelk.koguja.app.viewer.DomLabelProvider;
import eelk.koguja.app.viewer.DomTableViewer;
import eelk.koguja.lib.Configuration;
import eelk.koguja.lib.model.DomAttributeSearch;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationType;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.search.PersonExpression;
import eelk.koguja.lib.search.SearchMode;
import eelk.koguja.lib.service.PersonReferenceDataService;
import eelk.koguja.lib.service.ServiceResult;
import eelk.koguja.lib.util.DateProvider;
import eelk.koguja.lib.util.DateUtils;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.ServerDateProvider;
import eelk.koguja.lib.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class VPersonSearchAdvanced extends VAdvancedSearch<PersonExpression> implements SelectionListener {
	/**
	 * Supplies the current date to updateControls, which labels the full-membership checkboxes
	 * with the previous and the current year.
	 */
	private final DateProvider dateProvider = new ServerDateProvider();
	/**
	 * Queried by loadExp for the full list of searchable attributes; that list replaces the
	 * attribute table's content on every load.
	 */
	private final PersonReferenceDataService personReferenceDataService = new PersonReferenceDataService();

	private Text txtSurename;
	private Text txtGivenName;
	private Text txtIdNumber;

	private Combo cmbCongregation;

	private Button chkFullMemberLastYear;
	private Button chkFullMemberThisYear;
	private Button chkFormerMembers;

	private Text txtAgeBegin;
	private Text txtAgeEnd;

	private Button chkSexMale;
	private Button chkSexFemale;

	private Text txtDayOfBirthBegin;
	private Text txtDayOfBirthEnd;
	private Text txtMonthOfBirthBegin;
	private Text txtMonthOfBirthEnd;

	private Text txtPlace;
	private Text txtPostal;

	private Text txtNotes;
	private Combo cmbGroup;

	private Text txtDonationFrom;
	private Text txtDonationTo;
	private FuzzyDatePickerSearch dpcDonationDate;
	private FuzzyDatePickerSearch dpcDeathDate;
	private DomComboViewer<DomGroup> vwrGroup;
	private Combo cmbEventType;

	private FuzzyDatePickerSearch dpcEventDate;

	private Combo cmbDonationType;
	private DomComboViewer<DomDonationType> vwrDonationType;

	/**
	 * Rows of the attribute table. In fillExp, each row's used-in-search and yes flags decide
	 * whether its id goes into the positive list, the negative list or neither.
	 */
	private DomTableViewer<DomAttributeSearch> vwrAttributes;

	public VPersonSearchAdvanced(Composite parent) {
		super(parent, SWT.NONE);
	}

	public VPersonSearchAdvanced(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Only the surname, given name and ID code fields get the listener, so Enter in any other
	 * field does not submit. These fields exist only after initControls, so calling this earlier
	 * throws NullPointerException.
	 */
	@Override
	public void registerSubmitOnEnter(KeyListener keyListener) {
		txtSurename.addKeyListener(keyListener);
		txtGivenName.addKeyListener(keyListener);
		txtIdNumber.addKeyListener(keyListener);
	}

	/**
	 * Lays out a two-column grid: the person criteria group on the left and the attribute table on
	 * the right. The person group has six columns, which holds three label-and-control pairs per
	 * row. Widgets are added to grpPerson in reading order, so moving one label/control pair
	 * shifts every later pair in the grid flow. Any composite that fills a single cell keeps the
	 * pairs aligned.
	 */
	@Override
	protected void initControls() {
		setLayout(new GridLayout(2, false));
		Group grpPerson = new Group(this, SWT.NONE);
		grpPerson.setText(Resources.getString("VPersonSearchAdvanced.grpPerson"));
		grpPerson.setLayout(new GridLayout(6, false));
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		grpPerson.setLayoutData(gdata);
		grpPerson.pack();

		Group grpAttributes = new Group(this, SWT.NONE);
		grpAttributes.setText(Resources.getString("VPersonSearchAdvanced.grpAttributes"));
		grpAttributes.setLayout(new GridLayout(1, false));
		gdata = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		// match the height of the person group
		gdata.heightHint = grpPerson.getSize().y;
		grpAttributes.setLayoutData(gdata);

		// attributes
		int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION;
		Table tblAttributes = new Table(grpAttributes, style);
		tblAttributes.setHeaderVisible(true);
		tblAttributes.setLinesVisible(true);
		gdata = new GridData(GridData.FILL_BOTH);
		tblAttributes.setLayoutData(gdata);

		// Column 0 shows only a check or cross image and column 1 the attribute name. The label
		// provider below picks its text and images by these indexes, so the column order must stay
		// as it is.
		TableColumn colUsage = new TableColumn(tblAttributes, SWT.CENTER);
		colUsage.setText(Resources.getString("VPersonSearchAdvanced.colUsage"));
		colUsage.pack();
		TableColumn colAttributes = new TableColumn(tblAttributes, SWT.LEFT);
		colAttributes.setText(Resources
				.getString("VPersonSearchAdvanced.colAttributes"));
		colAttributes.pack();
		// Returns null text for column 0 so that only the image shows there. The image is a check
		// when the attribute is used in the search with yes, a red cross when it is used with no,
		// and nothing when it is not used. This mirrors the positive and negative id lists that
		// fillExp builds.
		final DomLabelProvider<DomAttributeSearch> labelProvider = new DomLabelProvider<DomAttributeSearch>() {
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return "";
				}
				DomAttributeSearch attribute = (DomAttributeSearch) element;

				switch (columnIndex) {
				case 0:
					return null;
				case 1:
					return attribute.getName();
				}

				return "";
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				if (element == null) {
					return null;
				}

				DomAttributeSearch attribute = (DomAttributeSearch) element;

				switch (columnIndex) {
				case 0:
					return attribute.isUsedInSearch() ? attribute.isYes() ? ImageFactory
							.getImage(ImageFactory.ImageCollection.CHECK)
							: ImageFactory.getImage(ImageFactory.ImageCollection.REDX)
							: null;
				case 1:
					return null;
				}

				return null;
			}

		};

		vwrAttributes = new DomTableViewer<DomAttributeSearch>(tblAttributes,
				labelProvider);

		TableViewer tableViewer = vwrAttributes.getViewer();
		// Property names match columns by position. Only column 0 gets an editor, a checkbox, so
		// the name column cannot be edited in place.
		tableViewer.setColumnProperties(new String[] { "used_in_search",
				"name" });
		tableViewer.setCellEditors(new CellEditor[] { new CheckboxCellEditor(
				tblAttributes), null });
		// Each click on column 0 moves the attribute on: unused -> yes -> no -> unused.
		tableViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return "used_in_search".equals(property);
			}

			@Override
			public Object getValue(Object element, String property) {
				return ((DomAttributeSearch) element).isUsedInSearch();
			}

			@Override
			public void modify(Object element, String property, Object value) {
				DomAttributeSearch attribute = (DomAttributeSearch) ((TableItem) element).getData();
				boolean used = !attribute.isUsedInSearch() || attribute.isYes();
				attribute.setYes(!attribute.isUsedInSearch());
				attribute.setUsedInSearch(used);
				tableViewer.refresh(attribute);
			}
		});

		// person
		Label lblSurename = new Label(grpPerson, SWT.NONE);
		lblSurename.setText(Resources
				.getString("VPersonSearchAdvanced.lblSurename"));
		lblSurename.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtSurename = new Text(grpPerson, SWT.BORDER | SWT.SINGLE);
		txtSurename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblGivenName = new Label(grpPerson, SWT.NONE);
		lblGivenName.setText(Resources
				.getString("VPersonSearchAdvanced.lblGivenName"));
		lblGivenName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtGivenName = new Text(grpPerson, SWT.BORDER | SWT.SINGLE);
		txtGivenName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblPlace = new Label(grpPerson, SWT.NONE);
		lblPlace.setText(Resources.getString("VPersonSearchAdvanced.lblPlace"));
		lblPlace.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtPlace = new Text(grpPerson, SWT.BORDER | SWT.SINGLE);
		txtPlace.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblGroup = new Label(grpPerson, SWT.NONE);
		lblGroup.setText(Resources.getString("VPersonSearchAdvanced.lblGroup"));
		lblGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// fillExp treats index 0 of this combo as no group filter.
		cmbGroup = new Combo(grpPerson, Combo.LIMIT);
		cmbGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		vwrGroup = new DomComboViewer<DomGroup>(cmbGroup);

		Label lblIdNumber = new Label(grpPerson, SWT.NONE);
		lblIdNumber.setText(Resources
				.getString("VPersonSearchAdvanced.lblIdNumber"));
		lblIdNumber.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtIdNumber = new Text(grpPerson, SWT.BORDER | SWT.SINGLE);
		txtIdNumber.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblPostal = new Label(grpPerson, SWT.NONE);
		lblPostal.setText(Resources
				.getString("VPersonSearchAdvanced.lblPostal"));
		lblPostal.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtPostal = new Text(grpPerson, SWT.BORDER | SWT.SINGLE);
		txtPostal.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblCongregation = new Label(grpPerson, SWT.NONE);
		lblCongregation.setText(Resources
				.getString("VPersonSearchAdvanced.lblCongregation"));
		lblCongregation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		cmbCongregation = new Combo(grpPerson, Combo.LIMIT);
		cmbCongregation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Registered so that widgetSelected can enable the membership checkboxes only when a
		// congregation past index 0 is picked.
		cmbCongregation.addSelectionListener(this);
		vwrCongregation = new DomComboViewer<DomCongregation>(cmbCongregation);

		// Spans two grid cells so that the three membership checkboxes fill exactly one
		// label/control pair slot. Their year labels are set later, by updateControls.
		Composite cmp = new Composite(grpPerson, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		cmp.setLayoutData(gridData);
		cmp.setLayout(new GridLayout(3, true));

		chkFullMemberLastYear = new Button(cmp, SWT.CHECK);
		chkFullMemberLastYear.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Starts disabled; setCongregations, widgetSelected and loadExp change the enabled state
		// depending on the congregation selection.
		chkFullMemberLastYear.setEnabled(false);

		chkFullMemberThisYear = new Button(cmp, SWT.CHECK);
		chkFullMemberThisYear.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkFullMemberThisYear.setEnabled(false);

		chkFormerMembers = new Button(cmp, SWT.CHECK);
		chkFormerMembers.setText(Resources
				.getString("VPersonSearchAdvanced.chkFormerMembers"));
		chkFormerMembers.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chkFormerMembers.setEnabled(false);

		Label lblNotes = new Label(grpPerson, SWT.NONE);
		lblNotes.setText(Resources.getString("VPersonSearchAdvanced.lblNotes"));
		lblNotes.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		txtNotes = new Text(grpPerson, SWT.BORDER | SWT.SINGLE);
		txtNotes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblBirthday = new Label(grpPerson, SWT.NONE);
		lblBirthday.setText(Resources
				.getString("VPersonSearchAdvanced.lblBirthday"));
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_BEGINNING);
		lblBirthday.setLayoutData(data);

		// Holds five cells in this order: start day, start month, a dash, end day, end month.
		// fillExp reads them back into dayOfBirthFrom/To and monthOfBirthFrom/To.
		Composite cmpBDayPane = new Composite(grpPerson, SWT.NONE);
		GridLayout bDayLayout = new GridLayout(5, false);
		bDayLayout.marginWidth = 0;
		bDayLayout.marginHeight = 0;
		cmpBDayPane.setLayout(bDayLayout);
		data = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_BEGINNING);
		cmpBDayPane.setLayoutData(data);

		// One GridData instance is shared by all four day and month fields, so they get identical
		// narrow widths.
		GridData dataB = new GridData(GridData.FILL_HORIZONTAL);
		dataB.widthHint = 15;
		dataB.grabExcessHorizontalSpace = true;

		txtDayOfBirthBegin = new Text(cmpBDayPane, SWT.BORDER | SWT.SINGLE);
		txtDayOfBirthBegin.setLayoutData(dataB);

		txtMonthOfBirthBegin = new Text(cmpBDayPane, SWT.BORDER | SWT.SINGLE);
		txtMonthOfBirthBegin.setLayoutData(dataB);

		Label lblLine2 = new Label(cmpBDayPane, SWT.NONE);
		lblLine2.setText("-");

		txtDayOfBirthEnd = new Text(cmpBDayPane, SWT.BORDER | SWT.SINGLE);
		txtDayOfBirthEnd.setLayoutData(dataB);

		txtMonthOfBirthEnd = new Text(cmpBDayPane, SWT.BORDER | SWT.SINGLE);
		txtMonthOfBirthEnd.setLayoutData(dataB);
		// Two characters fit any day from 1 to 31 and any month from 1 to 12.
		txtMonthOfBirthBegin.setTextLimit(2);
		txtMonthOfBirthEnd.setTextLimit(2);
		txtDayOfBirthBegin.setTextLimit(2);
		txtDayOfBirthEnd.setTextLimit(2);

		// Adds the sex label and checkbox pair as the next cells of grpPerson, between the
		// birthday and death date pairs.
		createSexComposite(grpPerson);

		Label lblDeathDate = new Label(grpPerson, SWT.NONE);
		lblDeathDate.setText(Resources
				.getString("VPersonSearchAdvanced.lblDeathDate"));
		lblDeathDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		dpcDeathDate = new FuzzyDatePickerSearch(grpPerson, SWT.BORDER);
		GridLayout deathLayout = new GridLayout(3, false);
		deathLayout.marginWidth = 0;
		deathLayout.marginHeight = 0;
		GridData deathDateData = new GridData(GridData.FILL_HORIZONTAL);
		deathDateData.grabExcessHorizontalSpace = true;
		dpcDeathDate.setLayout(deathLayout);
		dpcDeathDate.setLayoutData(deathDateData);

		Label lblDonation = new Label(grpPerson, SWT.NONE);
		lblDonation.setText(Resources
				.getString("VPersonSearchAdvanced.lblDonation"));
		lblDonation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Composite donation = new Composite(grpPerson, SWT.NONE);
		GridLayout donLayout2 = new GridLayout(3, false);
		donLayout2.marginWidth = 0;
		donLayout2.marginHeight = 0;
		donation.setLayout(donLayout2);
		donation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData donData = new GridData(GridData.FILL_HORIZONTAL);
		donData.grabExcessHorizontalSpace = true;
		donData.widthHint = 5;

		txtDonationFrom = new Text(donation, SWT.BORDER | SWT.SINGLE);
		// Limits each donation bound to 12 characters; fillExp parses the text with
		// Util.strToFloat and loadExp writes it back with Util.floatToStr.
		txtDonationFrom.setTextLimit(12);
		txtDonationFrom.setLayoutData(donData);

		Label lblLine3 = new Label(donation, SWT.NONE);
		lblLine3.setText("-");

		txtDonationTo = new Text(donation, SWT.BORDER | SWT.SINGLE);
		txtDonationTo.setTextLimit(12);
		txtDonationTo.setLayoutData(donData);

		Label lblDonationDate = new Label(grpPerson, SWT.NONE);
		lblDonationDate.setText(Resources
				.getString("VPersonSearchAdvanced.lblDonationDate"));
		lblDonationDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		dpcDonationDate = new FuzzyDatePickerSearch(grpPerson, SWT.BORDER);
		GridLayout donLayout = new GridLayout(3, false);
		donLayout.marginWidth = 0;
		donLayout.marginHeight = 0;
		dpcDonationDate.setLayout(donLayout);
		GridData donDateData = new GridData(GridData.FILL_HORIZONTAL);
		donDateData.grabExcessVerticalSpace = false;
		dpcDonationDate.setLayoutData(donDateData);

		Label lblAge = new Label(grpPerson, SWT.NONE);
		lblAge.setText(Resources.getString("VPersonSearchAdvanced.lblAge"));
		lblAge.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Composite age = new Composite(grpPerson, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		age.setLayout(layout);
		age.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData ageData = new GridData(GridData.FILL_HORIZONTAL);
		ageData.widthHint = 5;
		ageData.grabExcessHorizontalSpace = true;

		txtAgeBegin = new Text(age, SWT.BORDER | SWT.SINGLE);
		txtAgeBegin.setLayoutData(ageData);

		Label lblLine1 = new Label(age, SWT.NONE);
		lblLine1.setText("-");

		txtAgeEnd = new Text(age, SWT.BORDER | SWT.SINGLE);
		txtAgeEnd.setLayoutData(ageData);

		// Called at this point so that the donation type pair follows the age pair in the grid
		// flow.
		createDonationTypeFields(grpPerson);

		Label lblEventType = new Label(grpPerson, SWT.NONE);
		lblEventType.setText(Resources
				.getString("VPersonSearchAdvanced.lblEventType"));
		lblEventType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		cmbEventType = new Combo(grpPerson, Combo.LIMIT);
		cmbEventType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Item 0 is the blank entry added by setEventTypes, and fillExp maps it to no event type.
		cmbEventType.addSelectionListener(this);

		Label lblEventDate = new Label(grpPerson, SWT.NONE);
		lblEventDate.setText(Resources
				.getString("VPersonSearchAdvanced.lblEventDate"));
		lblEventDate.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		dpcEventDate = new FuzzyDatePickerSearch(grpPerson, SWT.BORDER);
		GridLayout eventLayout = new GridLayout(3, false);
		eventLayout.marginWidth = 0;
		eventLayout.marginHeight = 0;
		GridData eventDateData = new GridData(GridData.FILL_HORIZONTAL);
		eventDateData.grabExcessHorizontalSpace = true;
		dpcEventDate.setLayout(eventLayout);
		dpcEventDate.setLayoutData(eventDateData);

		// donation date defaults to the first day of the current year
		Calendar defaultDate = Calendar.getInstance();
		// Calendar counts months from 0, so month 0 with day 1 gives the first day of the current
		// year in local time.
		defaultDate.setTime(new Date());
		defaultDate.set(Calendar.MONTH, 0);
		defaultDate.set(Calendar.DAY_OF_MONTH, 1);
		new FillDtpc(dpcDonationDate, defaultDate.getTime());
		// Sets the year-based checkbox labels now that the checkboxes exist.
		updateControls();
	}

	/**
	 * Adds a label and a three-column composite holding the male and female checkboxes to the
	 * parent grid. Both boxes report to widgetSelected, which unticks the other box, so at most
	 * one stays selected.
	 */
	private void createSexComposite(Group parent) {
		Label lblSex = new Label(parent, SWT.NONE);
		lblSex.setText(Resources.getString("VPersonSearchAdvanced.lblSex"));
		lblSex.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_CENTER));

		Composite sexComposite = new Composite(parent, SWT.NONE);
		GridLayout sexLayout = new GridLayout(3, false);
		sexLayout.marginWidth = 0;
		sexLayout.marginHeight = 0;
		sexComposite.setLayout(sexLayout);
		sexComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		chkSexMale = new Button(sexComposite, SWT.CHECK);
		chkSexMale.setText(Resources
				.getString("VPersonSearchAdvanced.chkSexMale"));
		chkSexMale.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		chkSexMale.addSelectionListener(this);

		chkSexFemale = new Button(sexComposite, SWT.CHECK);
		chkSexFemale.setText(Resources
				.getString("VPersonSearchAdvanced.chkSexFemale"));
		chkSexFemale.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		chkSexFemale.addSelectionListener(this);
	}

	/**
	 * Adds the donation type label and combo as one label/control pair. fillExp ignores a
	 * selection at index 0, so the first entry supplied through setDonationTypes acts as no
	 * filter.
	 */
	private void createDonationTypeFields(Group parent) {
		Label lblDonationType = new Label(parent, SWT.NONE);
		lblDonationType.setText(Resources
				.getString("VPersonSearchAdvanced.lblDonationType"));
		lblDonationType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_CENTER));

		cmbDonationType = new Combo(parent, Combo.LIMIT);
		cmbDonationType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbDonationType.addSelectionListener(this);
		vwrDonationType = new DomComboViewer<DomDonationType>(cmbDonationType);
	}

	/**
	 * Writes every widget value into the given expression; a null expression is ignored. Text
	 * fields pass through Util.c or Util.i, and combos are turned into ids. Each fuzzy date picker
	 * fills both a From and a To field. Every criterion is assigned, so values from an earlier
	 * search held in the same expression are overwritten.
	 */
	@Override
	public void fillExp(PersonExpression expression) {
		if (expression == null) {
			return;
		}
		expression.lastName.setValue(Util.c(txtSurename.getText()));
		expression.firstName.setValue(Util.c(txtGivenName.getText()));
		expression.code.setValue(Util.c(txtIdNumber.getText()));

		DomCongregation congregation = vwrCongregation.getSelectedObject();
		// Uses 0 when nothing is selected; the all-congregations entry built in setCongregations
		// also has id 0, and validateSearch treats 0 the same way.
		expression.congregation.setValue(congregation != null ? congregation
				.getId() : PersonExpression.ALL_CONGREGATIONS);
		expression.fullMemberLastYear.setValue(chkFullMemberLastYear
				.getSelection());
		expression.fullMemberThisYear.setValue(chkFullMemberThisYear
				.getSelection());
		expression.includeFormerMembers.setValue(chkFormerMembers
				.getSelection());
		expression.ageFrom.setValue(Util.i(txtAgeBegin.getText()));
		expression.ageTo.setValue(Util.i(txtAgeEnd.getText()));
		expression.dayOfBirthFrom.setValue(Util.i(txtDayOfBirthBegin.getText()));
		expression.dayOfBirthTo.setValue(Util.i(txtDayOfBirthEnd.getText()));
		expression.monthOfBirthFrom.setValue(Util
				.i(txtMonthOfBirthBegin.getText()));
		expression.monthOfBirthTo
				.setValue(Util.i(txtMonthOfBirthEnd.getText()));
		expression.city.setValue(Util.c(txtPlace.getText()));
		expression.postcode.setValue(Util.c(txtPostal.getText()));
		expression.comment.setValue(Util.c(txtNotes.getText()));

		DomGroup group = vwrGroup.getSelectedObject();
		// Skipping index 0 means the first combo entry never restricts by group. In that case
		// group becomes null, not 0.
		expression.group
				.setValue(group != null && cmbGroup.getSelectionIndex() > 0 ? group
						.getId()
						: null);

		expression.donationFrom.setValue(Util.strToFloat(txtDonationFrom
				.getText()));
		expression.donationTo.setValue(Util.strToFloat(txtDonationTo.getText()));
		expression.donationDateFrom.setValue(dpcDonationDate.getSqlDate());
		// From takes getSqlDate and To takes getSqlFuzzyDate, so one picker defines both ends of
		// the range. The same pattern is used for the death and event dates.
		expression.donationDateTo.setValue(dpcDonationDate.getSqlFuzzyDate());

		DomDonationType donationType = vwrDonationType.getSelectedObject();
		expression.donationType
				.setValue(donationType != null && cmbDonationType.getSelectionIndex() > 0 ? donationType
						.getId()
						: null);

		expression.deathDateFrom.setValue(dpcDeathDate.getSqlDate());
		expression.deathDateTo.setValue(dpcDeathDate.getSqlFuzzyDate());
		// The stored event type is the combo index itself. For example, after setEventTypes is
		// called with [A, B] the items are blank, A, B, so choosing B stores 2 and choosing the
		// blank stores null.
		expression.eventType
				.setValue(cmbEventType.getSelectionIndex() <= 0 ? null : cmbEventType
						.getSelectionIndex());
		expression.eventDateFrom.setValue(dpcEventDate.getSqlDate());
		expression.eventDateTo.setValue(dpcEventDate.getSqlFuzzyDate());

		// 0 = male, 1 = female
		if (chkSexMale.getSelection()) {
			// Checked first, so male wins if both boxes are ticked; widgetSelected normally keeps
			// them exclusive. When neither box is ticked, sex is null and the search is not
			// restricted by it.
			expression.sex.setValue(0);
		} else if (chkSexFemale.getSelection()) {
			expression.sex.setValue(1);
		} else {
			expression.sex.setValue(null);
		}

		List<DomAttributeSearch> modified = vwrAttributes.getSource();

		// Ids are joined with a trailing semicolon: attributes 3 and 7 marked yes give "3;7;".
		// Unused attributes appear in neither list. When no attribute qualifies, the builder's
		// empty string is what gets passed to Util.c.
		StringBuilder positiveAttr = new StringBuilder();
		StringBuilder negativeAttr = new StringBuilder();
		for (DomAttributeSearch element : modified) {
			if (element.isUsedInSearch() && element.isYes()) {
				positiveAttr.append(element.getId()).append(";");
			}
			if (element.isUsedInSearch() && !element.isYes()) {
				negativeAttr.append(element.getId()).append(";");
			}
		}
		expression.positiveAttributes.setValue(Util.c(positiveAttr.toString()));
		expression.negativeAttributes.setValue(Util.c(negativeAttr.toString()));
	}

	/**
	 * Restores the form from a saved expression; null is ignored. Unlike fillExp, this also
	 * reloads the attribute table from the service, so the table shows the current attributes with
	 * flags taken from the expression's id lists.
	 */
	@Override
	public void loadExp(PersonExpression expression) {
		if (expression == null) {
			return;
		}
		txtSurename.setText(Util.d(expression.lastName.getValue()));
		txtGivenName.setText(Util.d(expression.firstName.getValue()));
		txtIdNumber.setText(Util.d(expression.code.getValue()));

		// A missing congregation is treated as 0, the all entry, and the three membership
		// checkboxes below are then cleared.
		Integer congId = expression.congregation.getValue() != null ? expression.congregation
				.getValue()
				: PersonExpression.ALL_CONGREGATIONS;
		vwrCongregation.setSelectedObject(congId);
		if (congId == PersonExpression.ALL_CONGREGATIONS) {
			chkFullMemberLastYear.setSelection(false);
			chkFullMemberThisYear.setSelection(false);
			chkFormerMembers.setSelection(false);
		} else {
			// kongragatsioon valitud
			chkFormerMembers.setSelection(Boolean.TRUE.equals(expression.includeFormerMembers
					.getValue()));
			// Null flags are shown unticked, because unboxing a null Boolean for setSelection
			// would throw.
			if (expression.fullMemberLastYear.getValue() == null) {
				chkFullMemberLastYear.setSelection(false);
			} else {
				chkFullMemberLastYear
						.setSelection(expression.fullMemberLastYear.getValue());
			}
			if (expression.fullMemberThisYear.getValue() == null) {
				chkFullMemberThisYear.setSelection(false);
			} else {
				chkFullMemberThisYear
						.setSelection(expression.fullMemberThisYear.getValue());
			}

		}
		txtAgeBegin.setText(Util.dInt(expression.ageFrom.getValue()));
		txtAgeEnd.setText(Util.dInt(expression.ageTo.getValue()));
		txtDayOfBirthBegin.setText(Util
				.dInt(expression.dayOfBirthFrom.getValue()));
		txtMonthOfBirthBegin.setText(Util.dInt(expression.monthOfBirthFrom
				.getValue()));
		txtDayOfBirthEnd.setText(Util.dInt(expression.dayOfBirthTo.getValue()));
		txtMonthOfBirthEnd.setText(Util.dInt(expression.monthOfBirthTo
				.getValue()));

		txtPlace.setText(Util.d(expression.city.getValue()));
		txtPostal.setText(Util.d(expression.postcode.getValue()));
		txtNotes.setText(Util.d(expression.comment.getValue()));

		txtDonationFrom.setText(Util.floatToStr(expression.donationFrom
				.getValue()));
		txtDonationTo
				.setText(Util.floatToStr(expression.donationTo.getValue()));
		dpcDonationDate.setDate(expression.donationDateFrom.getValue());
		dpcDonationDate.setFuzzyDate(expression.donationDateTo.getValue());
		vwrDonationType.setSelectedObject(expression.donationType.getValue());

		dpcDeathDate.setDate(expression.deathDateFrom.getValue());
		dpcDeathDate.setFuzzyDate(expression.deathDateTo.getValue());
		// Uses the stored value directly as the combo index, the inverse of the mapping in
		// fillExp.
		if (expression.eventType.getValue() != null) {
			cmbEventType.select(expression.eventType.getValue());
		} else {
			cmbEventType.select(-1);
		}

		dpcEventDate.setDate(expression.eventDateFrom.getValue());
		dpcEventDate.setFuzzyDate(expression.eventDateTo.getValue());

		// Only 0 and 1 tick a box; null or any other value leaves both boxes unticked.
		if (expression.sex.getValue() != null
				&& (expression.sex.getValue() == 0 || expression.sex
						.getValue() == 1)) {

			if (expression.sex.getValue() == 0) {
				chkSexMale.setSelection(true);
				chkSexFemale.setSelection(false);
			} else if (expression.sex.getValue() == 1) {
				chkSexFemale.setSelection(true);
				chkSexMale.setSelection(false);
			}
		} else {
			chkSexMale.setSelection(false);
			chkSexFemale.setSelection(false);
		}
		// This only disables. When a congregation is selected, the enabled state set earlier is
		// left unchanged.
		if (cmbCongregation.getSelectionIndex() <= 0) {
			chkFullMemberLastYear.setEnabled(false);
			chkFullMemberThisYear.setEnabled(false);
			chkFormerMembers.setEnabled(false);
		}

		vwrGroup.setSelectedObject(expression.group.getValue());

		List<DomAttributeSearch> atrList = new ArrayList<DomAttributeSearch>();

		// If the service call fails, the table becomes empty and the saved attribute criteria have
		// no rows to mark.
		ServiceResult<List<DomAttributeSearch>> atrResult = personReferenceDataService.listAttributesForSearch();
		if (atrResult.isSuccess()) {
			atrList = atrResult.getValue();
		}

		// Ids are split on semicolons. StringTokenizer skips empty tokens, so the trailing
		// separator written by fillExp is harmless, but a non-numeric token throws
		// NumberFormatException. Negative ids are applied first and positive ones after, so an id
		// found in both lists ends up marked yes. Ids missing from the reloaded list are ignored.
		String attributes = expression.negativeAttributes.getValue();
		if (attributes != null) {
			StringTokenizer st = new StringTokenizer(attributes, ";");
			while (st.hasMoreTokens()) {
				int attributeId = Integer.parseInt(st.nextToken());
				for (DomAttributeSearch attribute : atrList) {
					if (attribute.getId() == attributeId) {
						attribute.setUsedInSearch(true);
						attribute.setYes(false);
					}
				}
			}
		}
		attributes = expression.positiveAttributes.getValue();

		if (attributes != null) {
			StringTokenizer st = new StringTokenizer(attributes, ";");
			while (st.hasMoreTokens()) {
				int attributeId = Integer.parseInt(st.nextToken());
				for (DomAttributeSearch attribute : atrList) {
					if (attribute.getId() == attributeId) {
						attribute.setUsedInSearch(true);
						attribute.setYes(true);
					}
				}
			}
		}

		vwrAttributes.setSource(atrList);
		// Refreshing redraws the check and cross images after the flags have changed.
		vwrAttributes.getViewer().refresh();
	}

	/**
	 * Returns a new empty expression for fillExp to populate.
	 */
	@Override
	public PersonExpression createExp() {
		return new PersonExpression();
	}

	/**
	 * Refuses a search over all congregations (id 0, or no selection) when Util.c returns null for
	 * both the surname and the ID code. It then shows an information dialog with the given message
	 * key and moves focus to the surname field.
	 */
	@Override
	public boolean validateSearch() {
		DomCongregation congregation = vwrCongregation.getSelectedObject();
		Integer congregationId = congregation != null ? congregation.getId() : PersonExpression.ALL_CONGREGATIONS;
		if (congregationId == PersonExpression.ALL_CONGREGATIONS && Util.c(txtSurename.getText()) == null
				&& Util.c(txtIdNumber.getText()) == null) {
			GuiUtil
					.informationDialog(
							this.getShell(),
							"Err.VPersonSearchAdvanced.AllCongregationsNeedsLastNameOrCode");
			txtSurename.setFocus();
			return false;
		}
		return true;
	}

	public void setGroups(List<DomGroup> groups) {
		vwrGroup.setSource(groups);
	}

	/**
	 * Inserts an empty string at position 0 of the passed list itself, so the caller's list gains
	 * an element and must be modifiable. The combo's first item becomes the no-type choice that
	 * fillExp maps to null. Calling this twice with the same list adds a second blank.
	 */
	public void setEventTypes(List<String> eventTypes) {
		eventTypes.add(0, "");
		String[] items = new String[eventTypes.size()];
		eventTypes.toArray(items);
		cmbEventType.setItems(items);
	}

	/**
	 * Replaces the table rows; the next loadExp replaces them again with a freshly loaded list.
	 */
	public void setAttributes(final List<DomAttributeSearch> attributes) {
		vwrAttributes.setSource(attributes);
	}

	/**
	 * Enables the three membership checkboxes only when a congregation past index 0 is selected.
	 * When one sex box is clicked, it unticks the other.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		if (cmbCongregation == event.getSource()) {
			boolean fullMemberEnabled = vwrCongregation.getSelectedObject() != null
					&& cmbCongregation.getSelectionIndex() > 0;
			chkFullMemberLastYear.setEnabled(fullMemberEnabled);
			chkFullMemberThisYear.setEnabled(fullMemberEnabled);
			chkFormerMembers.setEnabled(fullMemberEnabled);

		} else if (chkSexMale == event.getSource()) {
			chkSexFemale.setSelection(false);
		} else if (chkSexFemale == event.getSource()) {
			chkSexMale.setSelection(false);
		}

	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	/**
	 * Identifies this form to its caller as the person search.
	 */
	@Override
	public SearchMode getMode() {
		return SearchMode.PERSON;
	}

	/**
	 * Labels the two checkboxes with the previous and the current year; a date in year Y gives
	 * labels starting "Y-1" and "Y". If the provider returns null, the local clock is used
	 * instead.
	 */
	@Override
	public void updateControls() {
		Date date = (this.dateProvider != null) ? this.dateProvider.getDate()
				: null;
		date = date != null ? date : Calendar.getInstance().getTime();
		// The subtraction comes before the string concatenation, so it is evaluated as numbers and
		// the label starts with the previous year's number.
		chkFullMemberLastYear.setText(DateUtils.getYear(date) - 1 + " "
				+ Resources.getString("VPersonSearchAdvanced.chkFullMember"));
		chkFullMemberThisYear.setText(DateUtils.getYear(date) + " "
				+ Resources.getString("VPersonSearchAdvanced.chkFullMember"));
	}

	/**
	 * Left empty; this form has no standard list to fill.
	 */
	@Override
	protected void fillStandardList() {
	}

	/**
	 * Package-private. Fills the donation type combo, in which fillExp treats index 0 as no
	 * filter.
	 */
	void setDonationTypes(final List<DomDonationType> donationTypes) {
		vwrDonationType.setSource(donationTypes);
	}

	/** Feature - Kõikide koguduste otsing. */
	@Override
	public void setCongregations(List<DomCongregation> congregations) {
		// Works on a copy, so the caller's list stays unchanged. A first entry with id -1 is
		// replaced by a new all-congregations entry with id 0, which matches the 0 used in fillExp
		// and validateSearch.
		List<DomCongregation> list = new ArrayList<DomCongregation>(
				congregations);
		if (!list.isEmpty() && list.get(0).getId() == -1) {
			DomCongregation all = new DomCongregation();
			all.setId(PersonExpression.ALL_CONGREGATIONS);
			all.setName(Resources
					.getString("VPersonSearchAdvanced.allCongregations"));
			list.set(0, all);
		}
		vwrCongregation.setSource(list);
		// Preselects the congregation from Configuration when one is set; otherwise it selects the
		// id-0 entry.
		if (Configuration.congregation != null) {
			vwrCongregation.setSelectedObject(Configuration.congregation.getId());
		}
		else {
			//all congregations
			vwrCongregation.setSelectedObject(PersonExpression.ALL_CONGREGATIONS);
		}
		// The enabled state comes from the combo index, so index 0 (the all entry, or whatever
		// comes first) keeps the membership checkboxes disabled.
		final boolean hasCong = cmbCongregation.getSelectionIndex() > 0;
		chkFullMemberLastYear.setEnabled(hasCong);
		chkFullMemberThisYear.setEnabled(hasCong);
		chkFormerMembers.setEnabled(hasCong);
	}

}
