/*
 * Builds the fixed set of person search criteria, each a typed criterion with an internal key and
 * a localized label, and registers them through addCriterion in the order they are created.
 * Several criteria override toString so that a readable summary shows names instead of ids, leaves
 * out unchecked flags and empty attribute lists, and spells sex as a word. Inherited fields such
 * as lastName, firstName, ageFrom, ageTo and sex are also assigned here. The full-member labels
 * use the calendar year read at construction, so an instance built before a year change keeps the
 * old years in its labels.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MGroup;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.util.Resources;

import java.util.Calendar;
import java.util.StringTokenizer;

public class PersonExpression extends IndividualEventExpression {
	/**
	 * Separator placed between attribute names in the summary text; the stored attribute values
	 * themselves are split on ";", not on this.
	 */
	public static final String P_ATTR_DELIM = ",";
	public static final int ALL_CONGREGATIONS = 0;

	public final CriterionStr code;
	public final CriterionInt congregation;

	public CriterionBln fullMember;
	public final CriterionBln fullMemberThisYear;
	public final CriterionBln fullMemberLastYear;
	public final CriterionBln includeFormerMembers;

	public final CriterionInt dayOfBirthFrom;
	public final CriterionInt monthOfBirthFrom;
	public final CriterionInt dayOfBirthTo;
	public final CriterionInt monthOfBirthTo;

	public final CriterionStr city;
	public final CriterionStr postcode;

	public final CriterionStr comment;

	public final CriterionStr positiveAttributes;
	public final CriterionStr negativeAttributes;
	public final CriterionInt group;

	// donations
	public final CriterionFlt donationFrom;
	public final CriterionFlt donationTo;
	public final CriterionDdt donationDateFrom;
	public final CriterionDdt donationDateTo;
	public final CriterionInt donationType;

	// death
	public final CriterionDdt deathDateFrom;
	public final CriterionDdt deathDateTo;

	// events
	public final CriterionInt eventType;
	public final CriterionDdt eventDateFrom;
	public final CriterionDdt eventDateTo;
	
	/**
	 * Each criterion gets its key and its label from the resource bundle, then is registered; a
	 * criterion only takes part once addCriterion has been called for it.
	 */
	public PersonExpression() {
		// person personal data
		lastName = new CriterionStr("lastname", Resources.getString("VPersonSearchAdvanced.lblSurename"));
		addCriterion(lastName);
		
		firstName = new CriterionStr("firstname", Resources.getString("VPersonSearchAdvanced.lblGivenName"));
		addCriterion(firstName);
		
		code = new CriterionStr("code", Resources.getString("VPersonSearchAdvanced.lblIdNumber"));
		addCriterion(code);
		
		// Holds a congregation id; toString resolves it through the cached congregation lookup,
		// and an id with no cached entry gives an empty string, so it drops out of the summary.
		congregation = new CriterionInt("congregation", Resources.getString("VPersonSearchAdvanced.lblCongregation")) {
			@Override
			public String toString() { // user name has the congregations name not id
				DomCongregation c = MCongregation.instance().getCashed(getValue());
				if(c == null)
					return "";
				return getUserName() + "=" + c.getName();
			}};
		addCriterion(congregation);
		
		// The year is read once; with current year N, the first flag is labelled "N-1 " plus the
		// full-member text and the second is labelled "N " plus the same text.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String fullMemberPrefix = (currentYear-1) + " ";
		// Starts false below, and toString returns "" while false, so an untouched flag adds
		// nothing to the summary; when true it prints the label and the localized text of the
		// encoded value.
		fullMemberLastYear = new CriterionBln(fullMemberPrefix+" fullmember", fullMemberPrefix + Resources.getString("VPersonSearchAdvanced.chkFullMember")) {
			@Override public String toString() {
				if (!getValue())
					return "";
				return getUserName() + "=" + Resources.getGenString(encode(getValue()));
			}
		};
		fullMemberLastYear.setValue(false);
		addCriterion(fullMemberLastYear);
	
		// The prefix variable is reused, now for the current year, after the last-year criterion
		// has already taken its own copy.
		fullMemberPrefix = (currentYear ) + " ";
		fullMemberThisYear = new CriterionBln(fullMemberPrefix+" fullmember", fullMemberPrefix + Resources.getString("VPersonSearchAdvanced.chkFullMember")) {
			@Override public String toString() {
				if (!getValue())
					return "";
				return getUserName() + "=" + Resources.getGenString(encode(getValue()));
			}
		};
		fullMemberThisYear.setValue(false);
		addCriterion(fullMemberThisYear);

		// Summarized only when the value equals Boolean.TRUE; false gives "", like the year flags.
		includeFormerMembers = new CriterionBln("includeformermembers",
				Resources.getString("VPersonSearchAdvanced.chkFormerMembers")) {
			@Override public String toString() {
				if (!Boolean.TRUE.equals(getValue()))
					return "";
				return getUserName() + "=" + Resources.getGenString(encode(getValue()));
			}
		};
		includeFormerMembers.setValue(false);
		addCriterion(includeFormerMembers);
		
		// age and birth
		ageFrom = new CriterionInt("agefrom", Resources.getString("VPersonSearchAdvanced.criAgeFrom"));
		addCriterion(ageFrom);
		ageTo = new CriterionInt("ageTo", Resources.getString("VPersonSearchAdvanced.criAgeTo"));
		addCriterion(ageTo);
		
		dayOfBirthFrom = new CriterionInt("dayofbirthfrom", Resources.getString("VPersonSearchAdvanced.criDayOfBirthFrom"));
		addCriterion(dayOfBirthFrom);
		monthOfBirthFrom = new CriterionInt("monthofbirthfrom", Resources.getString("VPersonSearchAdvanced.criMonthOfBirthFrom"));
		addCriterion(monthOfBirthFrom);
		dayOfBirthTo = new CriterionInt("dayofbirthto", Resources.getString("VPersonSearchAdvanced.criDayOfBirthTo"));
		addCriterion(dayOfBirthTo);
		monthOfBirthTo = new CriterionInt("monthofbirthto", Resources.getString("VPersonSearchAdvanced.criMonthOfBirthTo"));
		addCriterion(monthOfBirthTo);
		
		city = new CriterionStr("city", Resources.getString("VPersonSearchAdvanced.lblPlace"));
		addCriterion(city);
		postcode = new CriterionStr("postcode", Resources.getString("VPersonSearchAdvanced.lblPostal"));
		addCriterion(postcode);
		
		comment = new CriterionStr("comment", Resources.getString("VPersonSearchAdvanced.lblNotes"));
		addCriterion(comment);
		
		// Any value other than 0 is summarized as Female, so only 0 maps to Male.
		sex = new CriterionInt("sex", Resources.getString("VPersonSearchAdvanced.lblSex")) {
			@Override public String toString() {
				if (getValue() == 0)
					return getUserName() + "=" + Resources.getGenString("Male");
				else
					return getUserName() + "=" + Resources.getGenString("Female");
			}
		};
		addCriterion(sex);
		
		// attributes
		positiveAttributes = new CriterionStr("positiveattributes", Resources.getString("VPersonSearchAdvanced.criAttrPos")) {
			@Override
			public String toString() {
				StringBuilder result = new StringBuilder(getUserName() + "=");
				StringTokenizer st = new StringTokenizer(getValue(), ";");
				if(!st.hasMoreTokens())
					return "";
				while(st.hasMoreTokens()) {
					int i = Integer.parseInt(st.nextToken());
					result.append(MAttribute.instance().getCashed(i)).append(P_ATTR_DELIM);
				}
				return result.substring(0, result.length()-1);
			}
		};
		addCriterion(positiveAttributes);
		// Same summary rules as positiveAttributes, applied to the ids of attributes to exclude.
		negativeAttributes = new CriterionStr("negativeattributes", Resources.getString("VPersonSearchAdvanced.criAttrNeg")) {
			@Override
			public String toString() {
				StringBuilder result = new StringBuilder(getUserName() + "=");
				StringTokenizer st = new StringTokenizer(getValue(), ";");
				if(!st.hasMoreTokens())
					return "";
				while(st.hasMoreTokens()) {
					int i = Integer.parseInt(st.nextToken());
					result.append(MAttribute.instance().getCashed(i)).append(P_ATTR_DELIM);
				}
				return result.substring(0,result.length()-1);
			}
		};
		addCriterion(negativeAttributes);
		
		// groups
		group = new CriterionInt("group", Resources.getString("VPersonSearchAdvanced.lblGroup")) {
			@Override
			public String toString() { // user name has the group's name not id
				DomGroup g = MGroup.instance().getCashed(getValue());
				if(g == null)
					return "";
				return getUserName() + "=" + g.getName();
			}};
		addCriterion(group);
		
		// fundraising
		donationFrom = new CriterionFlt("donationfrom", Resources.getString("VPersonSearchAdvanced.criDonationFrom"));
		addCriterion(donationFrom);
		donationTo = new CriterionFlt("donationTo", Resources.getString("VPersonSearchAdvanced.criDonationTo"));
		addCriterion(donationTo);
		donationDateFrom = new CriterionDdt("donationdatefrom", Resources.getString("VPersonSearchAdvanced.criDonationDateFrom"));
		addCriterion(donationDateFrom);
		donationDateTo = new CriterionDdt("donationdateTo", Resources.getString("VPersonSearchAdvanced.criDonationDateTo"));
		addCriterion(donationDateTo);
		donationType = new CriterionInt("donationType", Resources.getString("VPersonSearchAdvanced.criDonationType"));
		addCriterion(donationType);
		
		// death
		deathDateFrom = new CriterionDdt("deathdatefrom", Resources.getString("VPersonSearchAdvanced.criDeathDateFrom"));
		addCriterion(deathDateFrom);
		deathDateTo = new CriterionDdt("deathdateTo", Resources.getString("VPersonSearchAdvanced.criDeathDateTo"));
		addCriterion(deathDateTo);

		// events
		eventType = new CriterionInt("eventtype", Resources.getString("VPersonSearchAdvanced.lblEventType"));
		addCriterion(eventType);
		eventDateFrom = new CriterionDdt("eventdatefrom", Resources.getString("VPersonSearchAdvanced.criEventDateFrom"));
		addCriterion(eventDateFrom);
		eventDateTo = new CriterionDdt("eventdateto", Resources.getString("VPersonSearchAdvanced.criEventDateTo"));
		addCriterion(eventDateTo);
	}
	
	@Override
	protected int getType() {
		return 5;
	}
}
