/*
 * Holds one offer's details and, at construction, builds offerDayStr, a short readable summary of
 * the weekday numbers in daysAL. Both constructors copy their arguments, reset showMenu and
 * showAnim to false, and then call makeOfferDayString. That call reads daysAL, so daysAL must be
 * non-null by then. Day numbers run from 1 for Sunday to 7 for Saturday, as intToDayStr maps them.
 */
package product.clicklabs.bistrocustomerapp.model;

import java.util.ArrayList;

/**
 * To store a single offer's details
 */
public class Offer {
	public String offerId, offerTitle, offerImage, offerDesc, expiresOn,
			offerDayStr;
	String postedOn;
	public boolean showAnim = false;

	public int inPocket, minPoints;
	int offerPosition;
	public String startTime, endTime;
	public ArrayList<Integer> daysAL;
	ArrayList<String> locationsAL;

	public boolean showMenu;
	public String terms;

	public Offer(String offerId, String offerTitle, String offerImage, String offerDesc,
				 String postedOn, String expiresOn,  String startTime, String endTime,
				 int inPocket, int minPoints,	int offerPosition,
				 ArrayList<Integer> daysAL,
				 ArrayList<String> locationsAL) {
		this.offerId = offerId;
		this.offerTitle = offerTitle;
		this.offerImage = offerImage;
		this.offerDesc = offerDesc;
		this.postedOn = postedOn;
		this.expiresOn = expiresOn;
		this.inPocket = inPocket;
		this.minPoints = minPoints;
		this.offerPosition = offerPosition;

		this.startTime = startTime;
		this.endTime = endTime;
		this.daysAL = daysAL;
		this.locationsAL = locationsAL;

		showMenu = false;
		showAnim = false;
		makeOfferDayString();
	}

	/**
	 * Same as the first constructor, but it also stores terms; the first constructor leaves terms
	 * null.
	 */
	public Offer(String offerId, String offerTitle, String offerImage, String offerDesc,
				 String postedOn, String expiresOn, String startTime, String endTime,
				 int inPocket, int minPoints, int offerPosition,
				 ArrayList<Integer> daysAL,
				 ArrayList<String> locationsAL, String terms) {
		this.offerId = offerId;
		this.offerTitle = offerTitle;
		this.offerImage = offerImage;
		this.offerDesc = offerDesc;
		this.postedOn = postedOn;
		this.expiresOn = expiresOn;
		this.inPocket = inPocket;
		this.minPoints = minPoints;
		this.offerPosition = offerPosition;
		this.terms = terms;
		this.startTime = startTime;
		this.endTime = endTime;
		this.daysAL = daysAL;
		this.locationsAL = locationsAL;

		showMenu = false;
		showAnim = false;
		makeOfferDayString();
	}

    /**
     * Chooses a wording by the number of days. Runs of days are found only through differences of
     * exactly one between neighbouring entries, so ranges are recognised only when the list is in
     * ascending order. For an empty list or more than seven entries, offerDayStr is left as it
     * was, which is null on the first call. For example, [2,3,4] gives Mon to Wed, while [2,4,5]
     * gives Mon, Wed, Thu.
     */
    public void makeOfferDayString(){
		if(daysAL.size() == 1){
			offerDayStr = "" + intToDayStr(daysAL.get(0));
		}
		else if(daysAL.size() == 2){
			// Sunday (1) and Saturday (7) together read as Weekends in either order; [2,6] gives
			// Mon, Fri.
			if(daysAL.contains(7) && daysAL.contains(1))
				offerDayStr = "Weekends";
			else
				offerDayStr = intToDayStr(daysAL.get(0)) + ", " + intToDayStr(daysAL.get(1));
		}
		else if(daysAL.size() == 3){
			int day0 = daysAL.get(0), day1 = daysAL.get(1), day2 = daysAL.get(2);
			if((day1 - day0 == 1) && (day2 - day1 == 1))
				offerDayStr = intToDayStr(day0) + " to " + intToDayStr(day2);
			else
				offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + ", " + intToDayStr(day2);
		}
		else if(daysAL.size() == 4){
			int day0 = daysAL.get(0), day1 = daysAL.get(1), day2 = daysAL.get(2);
			int day3 = daysAL.get(3);

			// Tries a full run first, then a leading run, then a trailing run. For example,
			// [2,3,4,6] gives Mon to Wed, Fri, and [2,4,5,6] gives Mon, Wed to Fri.
			if((day1 - day0 == 1) && (day2 - day1 == 1) && (day3 - day2 == 1))
				offerDayStr = intToDayStr(day0) + " to " + intToDayStr(day3);
			else if((day1 - day0 == 1) && (day2 - day1 == 1))
				offerDayStr = intToDayStr(day0) + " to " + intToDayStr(day2) + ", " + intToDayStr(day3);
			else if((day2 - day1 == 1) && (day3 - day2 == 1))
				offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + " to " + intToDayStr(day3);
			else
				offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + ", " + intToDayStr(day2)
						+ ", " + intToDayStr(day3);
		}
		else if(daysAL.size() == 5){
			int day0 = daysAL.get(0), day1 = daysAL.get(1), day2 = daysAL.get(2);
			int day3 = daysAL.get(3), day4 = daysAL.get(4);

			// Five days with neither Sunday nor Saturday can only be 2 through 6, so the else
			// branch labels them Weekdays. Otherwise runs are merged, so [1,2,3,4,5] gives Sun to
			// Thu.
			if(daysAL.contains(7) || daysAL.contains(1)){
				if((day1 - day0 == 1) && (day2 - day1 == 1) && (day3 - day2 == 1) && (day4 - day3 == 1))
					offerDayStr = intToDayStr(day0) + " to " + intToDayStr(day4);
				else if((day1 - day0 == 1) && (day2 - day1 == 1) && (day3 - day2 == 1))
					offerDayStr = intToDayStr(day0) + " to " + intToDayStr(day3) + ", " + intToDayStr(day4);
				else if((day2 - day1 == 1) && (day3 - day2 == 1) && (day4 - day3 == 1))
					offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + " to " + intToDayStr(day4);
				else if((day1 - day0 == 1) && (day2 - day1 == 1))
					offerDayStr = intToDayStr(day0) + " to " + intToDayStr(day2) + ", " +
							intToDayStr(day3) + ", " + intToDayStr(day4);
				else if((day2 - day1 == 1) && (day3 - day2 == 1))
					offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + " to " + intToDayStr(day3) + ", " +
							intToDayStr(day4);
				else if((day3 - day2 == 1) && (day4 - day3 == 1))
					offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + ", " +
							intToDayStr(day2) + " to " + intToDayStr(day4);
				else
					offerDayStr = intToDayStr(day0) + ", " + intToDayStr(day1) + ", " +
							intToDayStr(day2) + ", " + intToDayStr(day3) + ", "+ intToDayStr(day4);
			}
			else
				offerDayStr = "Weekdays";
		}
		else if(daysAL.size() == 6){
			// Finds the one day missing from 1 to 7. When Sunday is the missing day the text reads
			// Mon to Sat; [1,2,3,4,5,7] is missing 6 and gives All Days except Fri.
			int notToday = 0;
			for(int i=1; i<=7; i++){
				if(!daysAL.contains(i)){
					notToday = i;
					break;
				}
			}

			if(notToday == 1) offerDayStr = "Mon to Sat";
			else offerDayStr = "All Days except " + intToDayStr(notToday);
		}
		else if(daysAL.size() == 7){
			offerDayStr = "All Days";
		}
	}

	/**
	 * Maps 1 to 6 onto Sun to Fri; any other value, not only 7, falls through to Sat.
	 */
	String intToDayStr(int d) {
		return (d==1) ? "Sun"
				: (d==2) ? "Mon"
				: (d==3) ? "Tue"
				: (d==4) ? "Wed"
				: (d==5) ? "Thu"
				: (d==6) ? "Fri" : "Sat";
	}
}
