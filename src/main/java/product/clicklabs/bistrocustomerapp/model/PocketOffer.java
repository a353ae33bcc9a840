/*
 * Holds one offer as plain public fields and, at construction, turns its list of weekday numbers
 * into a short label in offerDayStr. Both constructors copy their arguments into the fields, set
 * showMenu and showAnim to false and then call makeOfferDayString, so daysAL must be non-null by
 * the end of construction. Day numbers run from 1 for Sun to 7 for Sat, as intToDayStr maps them.
 * Equality and hashing go by offerId alone, so two instances with the same id match in hash-based
 * collections whatever their other fields hold.
 */
package product.clicklabs.bistrocustomerapp.model;

import java.util.ArrayList;

public class PocketOffer {
    public String offerId, brandId, locationId, brandName, brandImage, offerTitle, expireDate, startTime, endTime;
    public double latitude, longitude;
    public String offerDayStr;
    /**
     * Stored by reference, not copied, so changing the list later does not refresh offerDayStr
     * unless makeOfferDayString is called again.
     */
    public ArrayList<Integer> daysAL;
    public String postedOn;
    public int minPoints;
    public String offerDesc;
    public int brandPoints;
    public boolean showMenu, showAnim;
    public String terms;
    /**
     * Leaves terms null and otherwise matches the constructor below, which also takes terms.
     */
    public PocketOffer(String offerId, String brandId, String locationId, String brandName, String brandImage, String offerTitle,
                      String expireDate, String startTime, String endTime, double latitude, double longitude,
                       ArrayList<Integer> daysAL, String postedOn, int minPoints, String offerDesc, int brandPoints){
        this.offerId = offerId;
        this.brandId = brandId;
        this.locationId = locationId;
        this.brandName = brandName;
        this.brandImage = brandImage;
        this.offerTitle = offerTitle;
        this.expireDate = expireDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.daysAL = daysAL;
        this.postedOn = postedOn;
        this.minPoints = minPoints;
        this.offerDesc = offerDesc;
        this.brandPoints = brandPoints;
        showMenu = false;
        showAnim = false;
        makeOfferDayString();
    }

    public PocketOffer(String offerId, String brandId, String locationId, String brandName, String brandImage, String offerTitle,
                       String expireDate, String startTime, String endTime, double latitude, double longitude,
                       ArrayList<Integer> daysAL, String postedOn, int minPoints, String offerDesc, int brandPoints, String terms){
        this.offerId = offerId;
        this.brandId = brandId;
        this.locationId = locationId;
        this.brandName = brandName;
        this.brandImage = brandImage;
        this.offerTitle = offerTitle;
        this.expireDate = expireDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.daysAL = daysAL;
        this.postedOn = postedOn;
        this.minPoints = minPoints;
        this.offerDesc = offerDesc;
        this.brandPoints = brandPoints;
        this.terms = terms;
        showMenu = false;
        showAnim = false;
        makeOfferDayString();
    }


    /**
     * Picks a label by list size, from 1 to 7; for any other size, empty included, offerDayStr
     * keeps its earlier value, which is null on the first call. The range forms assume the days
     * are in ascending order, since a run is found only where neighbouring entries differ by
     * exactly 1.
     */
    public void makeOfferDayString(){
        if(daysAL.size() == 1){
            offerDayStr = ""+intToDayStr(daysAL.get(0));
        }

        else if(daysAL.size() == 2){
            // Sun and Sat in either order give "Weekends"; any other pair is listed, e.g. [3, 5]
            // gives "Tue, Thu".
            if(daysAL.contains(7) && daysAL.contains(1)){
                offerDayStr = "Weekends";
            }
            else{
                offerDayStr = intToDayStr(daysAL.get(0))+", "+intToDayStr(daysAL.get(1));
            }
        }

        else if(daysAL.size() == 3){
            int day0 = daysAL.get(0);
            int day1 = daysAL.get(1);
            int day2 = daysAL.get(2);
            // Three consecutive days collapse to a range: [2, 3, 4] gives "Mon to Wed", while [1,
            // 3, 5] gives "Sun, Tue, Thu".
            if(((day1 - day0) == 1) && ((day2 - day1) == 1)){
                offerDayStr = intToDayStr(day0)+" to "+intToDayStr(day2);
            }

            else{
                offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+", "+intToDayStr(day2);
            }
        }

        else if(daysAL.size() == 4){
            int day0 = daysAL.get(0);
            int day1 = daysAL.get(1);
            int day2 = daysAL.get(2);
            int day3 = daysAL.get(3);
            // Tries the full run of four first, then a run of three at the start, then one at the
            // end; e.g. [2, 3, 4, 6] gives "Mon to Wed, Fri" and [1, 4, 5, 6] gives "Sun, Wed to
            // Fri".
            if(((day1 - day0) == 1) && ((day2 - day1) == 1) && ((day3 - day2) == 1)){
                offerDayStr = intToDayStr(day0)+" to "+intToDayStr(day3);
            }

            else if(((day1 - day0) == 1) && ((day2 - day1) == 1)){
                offerDayStr = intToDayStr(day0)+" to "+intToDayStr(day2)+", "+intToDayStr(day3);
            }

            else if(((day2 - day1) == 1) && ((day3 - day2) == 1)){
                offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+" to "+intToDayStr(day3);
            }

            else{
                offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+", "+intToDayStr(day2)+", "+intToDayStr(day3);
            }
        }

        else if(daysAL.size() == 5){
            int day0 = daysAL.get(0);
            int day1 = daysAL.get(1);
            int day2 = daysAL.get(2);
            int day3 = daysAL.get(3);
            int day4 = daysAL.get(4);
            // Five distinct days in 1 to 7 with neither Sun nor Sat can only be Mon to Fri, hence
            // "Weekdays". Otherwise longer runs are tried before shorter ones, e.g. [1, 2, 3, 4,
            // 5] gives "Sun to Thu" and [1, 2, 3, 5, 7] gives "Sun to Tue, Thu, Sat".
            if(daysAL.contains(7) || daysAL.contains(1)){
                if(((day1 - day0) == 1) && ((day2 - day1) == 1) && ((day3 - day2) == 1) && ((day4 - day3) == 1)){
                    offerDayStr = intToDayStr(day0)+" to "+intToDayStr(day4);
                }

                else if(((day1 - day0) == 1) && ((day2 - day1) == 1) && ((day3 - day2) == 1)){
                    offerDayStr = intToDayStr(day0)+" to "+intToDayStr(day3)+", "+intToDayStr(day4);
                }

                else if(((day2 - day1) == 1) && ((day3 - day2) == 1) && ((day4 - day3) == 1)){
                    offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+" to "+intToDayStr(day4);
                }

                else if(((day1 - day0) == 1) && ((day2 - day1) == 1)){
                    offerDayStr = intToDayStr(day0)+" to "+intToDayStr(day2)+", "+intToDayStr(day3)+", "+intToDayStr(day4);
                }

                else if(((day2 - day1) == 1) && ((day3 - day2) == 1)){
                    offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+" to "+intToDayStr(day3)+", "+intToDayStr(day4);
                }

                else if(((day3 - day2) == 1) && ((day4 - day3) == 1)){
                    offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+", "+intToDayStr(day2)+" to "+intToDayStr(day4);
                }

                else{
                    offerDayStr = intToDayStr(day0)+", "+intToDayStr(day1)+", "+intToDayStr(day2)+", "+intToDayStr(day3)+", "+intToDayStr(day4);
                }
            }
            else{
                offerDayStr = "Weekdays";
            }
        }

        else if(daysAL.size() == 6){
            // Six entries cannot cover all seven days, so the scan always finds the first missing
            // day counting up from 1. Missing Sun gives "Mon to Sat"; missing 4 gives "All Days
            // except Wed".
            int dayNotIn = 0;
            for(int i=1; i<=7; i++){
                if(!daysAL.contains(i)){
                    dayNotIn = i;
                    break;
                }
            }
            if(dayNotIn == 1) {
                offerDayStr = "Mon to Sat";
            }
            else{
                offerDayStr = "All Days except "+intToDayStr(dayNotIn);
            }
        }

        else if(daysAL.size() == 7){
            offerDayStr = "All Days";
        }
    }

    /**
     * Maps 1 to 6 to Sun through Fri; every other value, 7 and also out-of-range numbers such as 0
     * or 8, yields "Sat".
     */
    String intToDayStr(int i){
        return (i == 1 ? "Sun" : (i == 2 ? "Mon" : (i == 3 ? "Tue" : (i == 4 ? "Wed" : (i == 5 ? "Thu" : (i == 6 ? "Fri" : "Sat"))))));
    }

    /**
     * Equality is by offerId only, and so is hashCode. A null or non-PocketOffer argument, or both
     * offerIds null, throws inside the try and yields false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        try {
            PocketOffer c = (PocketOffer) o;
            result = c.offerId.equals(this.offerId);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public int hashCode() {
        return offerId == null ? 0 : offerId.hashCode();
    }

    @Override
    public String toString(){
        // A null field prints as "null", e.g. "null null" when neither offerId nor offerTitle is
        // set.
        return offerId+" "+offerTitle;
    }

}
