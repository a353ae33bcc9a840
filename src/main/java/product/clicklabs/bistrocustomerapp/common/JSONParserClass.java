/*
 * Turns server JSON responses into the app's shared static state. parseNearby fills
 * Data.nearbyOffers, Data.cities and the referral and invite fields, and copies them into static
 * fields of InviteFriends and NearbyOffersFragment. parseTopDeals builds Data.topDeals and picks
 * each deal's location by matching against Data.nearbyOffers, so it depends on parseNearby having
 * run first. parseLocationData builds one LocationData, with its offers, into Data.locationData.
 * Missing optional sections are swallowed, but a missing field inside an entry throws out of the
 * method and leaves that list cleared or partly filled.
 */
package product.clicklabs.bistrocustomerapp.common;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.activities.InviteFriends;
import product.clicklabs.bistrocustomerapp.fragments.NearbyOffersFragment;
import product.clicklabs.bistrocustomerapp.model.LocationData;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;
import product.clicklabs.bistrocustomerapp.model.Offer;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;

public class JSONParserClass {


    /**
     * Declares Exception because a bad offer or city entry, or a missing personal_data object, is
     * not caught here and reaches the caller.
     */
    public static void parseNearby(JSONObject jObj) throws Exception {
        JSONArray joffers = null;
        try {
            joffers = jObj.getJSONArray("offers");
        } catch (Exception e) {}

        // The list is cleared even when "offers" is absent, so a response without offers leaves it
        // empty rather than stale.
        Data.nearbyOffers.clear();

        if(joffers != null && joffers.length() > 0){
            for(int i = 0 ; i<joffers.length();i++){
                JSONObject joffer = joffers.getJSONObject(i);
                String locationId = joffer.getString("location_id");
                String brandId = joffer.getString("brand_id");
                String brandName = joffer.getString("brand_name");
                String brandImage = joffer.getString("brand_image");
                String offerTitle = joffer.getString("offer_title");
                String offerId = joffer.getString("offer_id");
                String distance = joffer.getString("distance");
                String address = joffer.getString("address");
                NearbyOffer nearbyOffer = new NearbyOffer(locationId,brandId, brandName, brandImage, offerTitle, offerId, "", distance,address);
                // contains relies on NearbyOffer's equals, so a repeated entry keeps only its
                // first occurrence.
                if(!Data.nearbyOffers.contains(nearbyOffer)){
                    Data.nearbyOffers.add(nearbyOffer);
                }
            }
        }


        try {
            // Any failure in this block is only printed. A missing offers_length, message or
            // fb_msg therefore skips the invite fields that follow, and parsing goes on.
            NearbyOffersFragment.nearbyTotalCount = jObj.getInt("offers_length");
            String message =  jObj.getString("message");
            if(!jObj.isNull("invite_screen")){
             String invite_text =  jObj.getString("invite_screen");
            String fb_msg =  jObj.getString("fb_msg");
                String[] fbMsgLines = fb_msg.split("\n");
                Data.fb_msg_caption = fbMsgLines[0];
                // Only the first two lines of fb_msg are used. "Title\nBody" gives caption "Title"
                // and description "Body"; text without a newline gives an empty description.
                Data.fb_msg_description = fbMsgLines.length > 1 ? fbMsgLines[1] : "";
                InviteFriends.fb_caption = Data.fb_msg_caption;
                InviteFriends.fb_desc =  Data.fb_msg_description;
                InviteFriends.inviteMessage =  message;
                InviteFriends.inviteText =  invite_text;

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        Data.cities.clear();
        // throws if the response has no personal_data
        jObj.getJSONObject("personal_data");
        JSONArray jCitiesArray = null,jStaticinfoArray = null;
          try {
              jCitiesArray = jObj.getJSONArray("cities");
              jStaticinfoArray = jObj.getJSONArray("static_info");
          } catch (Exception e) {
              // If "cities" throws, static_info is never read, and both arrays stay null. If only
              // static_info is missing, the cities still get parsed.
              jStaticinfoArray = null;
          }

        if(jCitiesArray != null && jCitiesArray.length() > 0){
            for(int i = 0 ; i<jCitiesArray.length();i++) {
                JSONObject jCities = jCitiesArray.getJSONObject(i);
                String CityId = jCities.getString("city_id");
                String CityName = jCities.getString("city_name");
                PlacePoint point = new PlacePoint(CityId,CityName);
                Data.cities.add(point);
            }
        }

        if(jStaticinfoArray != null && jStaticinfoArray.length() > 0){
            for(int i = 0 ; i<jStaticinfoArray.length();i++) {
                JSONObject jStaticinfo = jStaticinfoArray.getJSONObject(i);
                String congrats_image = jStaticinfo.getString("congrats_image");
                // referral_points must be an integer in the JSON and is stored as its string form.
                // Each entry overwrites the previous one, so the last entry wins.
                String referral_points = String.valueOf(jStaticinfo.getInt("referral_points"));
                Data.congrats_image = congrats_image;
                Data.referralPoints = referral_points;
                InviteFriends.ReferPoints = Data.referralPoints;

            }

        }
        Log.e("nearby filled","==");
    }


     //top deals parseing code //
    public static void parseTopDeals(JSONObject jObj) throws Exception {
        // A missing top_deals array leaves Data.topDeals empty after the clear below. A missing
        // field in any deal throws to the caller.
        JSONArray joffers = null;
        try {
            joffers = jObj.getJSONArray("top_deals");
        } catch (Exception e) {}

        Data.topDeals.clear();

        if(joffers != null && joffers.length() > 0){
            for(int i = 0 ; i<joffers.length();i++){
                JSONObject joffer = joffers.getJSONObject(i);
                String offerId = joffer.getString("offer_id");
                String brandId = joffer.getString("brand_id");
                String offerTitle = joffer.getString("offer_title");
                String expireDate = joffer.getString("expire_date");
                String brandName = joffer.getString("brand_name");
                String brandImage = joffer.getString("brand_image");
                ArrayList<String> locationIds = new ArrayList<String>();
                String locationId = "";
                JSONArray locations = joffer.getJSONArray("locations");

                for(int j =0 ; j<locations.length();j++)
                locationIds.add(locations.getString(j));


                // Prefers the first nearby offer whose location is one of this deal's locations.
                // With locations ["7","9"] and a nearby offer at "9", the result is "9". With no
                // match it falls back to "7", and with an empty locations array it stays "".
                for(int j =0 ; j< Data.nearbyOffers.size();j++){
                    if(locationIds.contains(Data.nearbyOffers.get(j).locationId)){
                        locationId = Data.nearbyOffers.get(j).locationId;
                        break;
                    }
                }
                if(locationId.equalsIgnoreCase("") && !locationIds.isEmpty())
                locationId = locationIds.get(0);

               NearbyOffer nearbyOffer = new NearbyOffer(locationId,brandId, brandName, brandImage, offerTitle,offerId,expireDate,"","");
                Data.topDeals.add(nearbyOffer);
            }
        }
    }

    /**
     * Required fields are read first, so a missing brand, location or coordinate throws before
     * Data.locationData is touched.
     */
    public static void parseLocationData(JSONObject jObj) throws Exception{
        String brandId = jObj.getString("brand_id");
        String brandName = jObj.getString("brand_name");
        String brandImage = jObj.getString("brand_image");
        String locationName = jObj.getString("location_name");
        int isFavourite = jObj.getInt("is_favourite");
        int brandPoints = jObj.getInt("brand_points");
        String locationId = jObj.getString("location_id");
        double latitude = jObj.getDouble("location_latitude");
        double longitude = jObj.getDouble("location_longitude");
        // Stays "0" when location_distance is absent.
        String locationDistance="0";
        try{
            locationDistance = jObj.getString("location_distance");
        }catch (Exception e){
            Log.e("e",""+"="+e);
        }
        Log.e("locationDistance",""+"="+locationDistance);
        JSONArray offersData = null;
        try{
            offersData = jObj.getJSONArray("location_offers");
        }catch (Exception e){}

        ArrayList<Offer> offersAL = new ArrayList<>();

        if(offersData != null && offersData.length()>0){
            for(int i = 0 ; i< offersData.length();i++){
                JSONObject jOffer = offersData.getJSONObject(i);
                String offerId = jOffer.getString("offer_id");
                String offerTitle = jOffer.getString("offer_title");
                String expireDate = jOffer.getString("expire_date");
                String offerTime1 = jOffer.getString("offer_time1");
                String offerTime2 = jOffer.getString("offer_time2");
                String offerDesc = jOffer.getString("offer_desc");
                String offerImage = jOffer.getString("offer_image");
                String postedDate = jOffer.getString("posted_date");
                String terms = jOffer.getString("terms");
                int minPoints =0  ;
                int inPocket = 0;
                try{
                   // optInt gives 0 for a missing min_points. getInt throws for a missing
                   // in_pocket, which leaves inPocket at 0 but keeps the minPoints already read.
                   minPoints = jOffer.optInt("min_points");
                   inPocket = jOffer.getInt("in_pocket");
                }catch (Exception e){
                    Log.e("e == ",""+"="+e);
                }

                ArrayList<String> locationsAL = new ArrayList<>();
                // Each offer is tied only to this response's single location_id.
                locationsAL.add(locationId);


                JSONArray validDays = null;
                try{
                    validDays = jOffer.getJSONArray("valid_days");
                }catch (Exception e){}

                ArrayList<Integer> daysAL = new ArrayList<>();
                if(validDays != null && validDays.length()>0){
                    for (int j = 0 ; j<validDays.length();j++){
                        JSONObject jDays = validDays.getJSONObject(j);
                        int dayId = jDays.getInt("day_id");
                        daysAL.add(dayId);
                    }
                }

                // The loop index i is passed as the offer's position within this location's list.
                Offer offer = new Offer(offerId,offerTitle,offerImage,offerDesc,postedDate,expireDate,offerTime1,offerTime2,inPocket,minPoints,i,daysAL,locationsAL,terms);
                offersAL.add(offer);
            }
        }

        // Replaced in one assignment only after every offer has parsed, so a failure earlier
        // leaves the previous LocationData in place.
        Data.locationData = new LocationData(brandId, brandName, brandImage, isFavourite, offersAL, locationId,locationDistance,locationName, latitude, longitude, brandPoints);

    }
}
