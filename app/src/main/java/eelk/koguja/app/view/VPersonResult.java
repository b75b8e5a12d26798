/*
 * Supplies the column headers and cell texts for person search results, mapping each PersonResult
 * to eight columns and reporting PERSON as its search mode.
 */
package eelk.koguja.app.view;

import eelk.koguja.lib.search.PersonResult;
import eelk.koguja.lib.search.SearchMode;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.Util;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;

public class VPersonResult extends VResult {
	
	public VPersonResult(Composite parent) {
		this(parent, 0);
	}

	public VPersonResult(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected String[] getColumns() {
		return new String[] { Resources.getString("VPersonResult.colName"),
				Resources.getString("VPersonResult.colFirstName"),
				Resources.getString("VPersonResult.colStreet"),
				Resources.getString("VPersonResult.colPostcode"),
				Resources.getString("VPersonResult.colCity"),
				Resources.getString("VPersonResult.colBirthDate"),
				Resources.getString("VPersonResult.colAge"),
				Resources.getString("VPersonResult.colCongregation") };
	}

	@Override
	public String getColumnLabel(Object o, int column) {
		// Null rows and column indexes outside 0 to 7 give an empty string.
		String res = "";
		
		if (o == null) {
			return res;
		}
		
		PersonResult result = (PersonResult)o;
		
		switch (column) {
		case 0:
			res = result.lastName;
			break;
		case 1:
			res = result.firstName;
			break;
		case 2:
			// Street and house are each passed through Util.d and joined with one space.
			res =  Util.d(result.street) + " " + Util.d(result.house);
			break;
		case 3:
			res = result.postCode;
			break;
		case 4:
			// City and county are joined with ", " only when Util.c is non-null for both. For
			// example, city "Tartu" and county "Tartumaa" give "Tartu, Tartumaa", while a county
			// alone gives just the county.
			if (Util.c(result.city) != null)
				res = result.city;
			if (Util.c(result.city) != null && Util.c(result.county) != null)
				res = res + ", ";
			if (Util.c(result.county) != null)
				res = res + result.county;
			break;
		case 5:
			res = Util.d(result.birthDate);
			break;
		case 6:
			res = Util.d(result.age);
			break;
		case 7:
			res = Util.d(result.congregationName);
			// A set membershipEndDate turns the cell into the formerMember message, with the
			// congregation text as argument 0 and the end date as argument 1.
			if (result.membershipEndDate != null) {
				res = MessageFormat.format(Resources.getString("VPersonResult.formerMember"), res, result.membershipEndDate);
			}
			break;
		}
		return res;
	}

	@Override
	public SearchMode getMode() {
		return SearchMode.PERSON;
	}
}
