/*
 * Lists nearby places close enough to check in at, and sends a check-in when one is tapped. Each
 * resume, and each pull-to-refresh, calls offersData(true) to load the first page. A touch scroll
 * that reaches the list's end calls offersData(false) for the next page, using the count already
 * loaded as the offset. A successful response merges offers into the shared Data.nearbyOffers and
 * fills the city list, profile fields and invite fields held as static fields of Data and
 * InviteFriends. refreshData then copies the offers within 200 into localNearbyOffers, the list
 * NearbyOffersAdapter draws. Location comes from the shared Data.gps fetcher, which onResume
 * connects and onPause destroys.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.InviteFriends;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.NearbySearchMode;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * Implements LocationUpdate so that onLocationChanged can copy the fetcher's coordinates into
 * Data.latitude and Data.longitude, which offersData sends with each request.
 */
public class CheckinFragment extends Fragment implements LocationUpdate {
    PullToRefreshListView nearbyOffersList;

    NearbyOffersAdapter nearbyOffersAdapter;
    /**
     * Preference key in "MyPref" whose stored device token goes to the API as the registration
     * value; an empty string is sent when it is absent.
     */
    String PROPERTY_REG_ID = "device_token";
    int mLastFirstVisibleItem = 0;
    private boolean userScrolled = false;

    LinearLayout  frame;

    /**
     * Filtered copy of Data.nearbyOffers that refreshData rebuilds after every response; the
     * adapter reads rows from this list only, never from Data.nearbyOffers directly.
     */
    ArrayList<NearbyOffer> localNearbyOffers = new ArrayList<NearbyOffer>();
    /**
     * Server-reported total number of offers, read from "offers_length". It is static, so the
     * value outlives a single fragment instance. It starts at 0, so no further page is asked for
     * until a response sets it. Example: a total of 25 with 10 loaded lets a scroll to the end
     * request offset 10.
     */
    static int nearbyTotalCount = 0;
    private int visibleThreshold = 4;
    double realDistance;
    /**
     * Taken from the host activity's view hierarchy rather than this fragment's layout, so the
     * activity must contain a view with this id before a response arrives; each successful
     * response gives it a new CitiesAdapter.
     */
    ListView citiesList;
    TextView  noEntriesTV;
    ImageView noFavImg;
    RelativeLayout loadingLayout;
    ProgressBar load;

    public CheckinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nearby_offers_fragment, container, false);
        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        nearbyOffersList = (PullToRefreshListView) rootView.findViewById(R.id.nearbyOffersList);
        load = (ProgressBar) rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);


        // The header added here holds the empty-state text and image, and the footer holds the
        // paging spinner loadingLayout; both sit inside the pull-to-refresh list's inner ListView.
        ListView lvO = nearbyOffersList.getRefreshableView();

        // Inflated with a null parent, so it gets no layout params from a parent; AbsListView
        // params are set after the header is added.
        RelativeLayout viewO = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.no_entries_list_header_white, null);
        lvO.addHeaderView(viewO);
        viewO.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewO);

        LinearLayout viewB = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_loading_footer, null);
        lvO.addFooterView(viewB);
        viewB.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(viewB);
        loadingLayout = (RelativeLayout) viewB.findViewById(R.id.loadingLayout);
        // Stays hidden except while offersData(false) waits for the next page.
        loadingLayout.setVisibility(View.GONE);

        noEntriesTV = (TextView) viewO.findViewById(R.id.noEntriesTV);
        noEntriesTV.setTypeface(Data.mediumFont(getActivity()));
        noEntriesTV.setTextColor(getActivity().getResources().getColor(R.color.red_bright));
        noEntriesTV.setVisibility(View.GONE);
        noFavImg = (ImageView) viewO.findViewById(R.id.noFavImg);
        noFavImg.setVisibility(View.GONE);


        // citiesList is filled only inside the success callback, so until the first response it
        // keeps whatever adapter it had.
        citiesList = (ListView) getActivity().findViewById(R.id.citiesList);


        nearbyOffersAdapter = new NearbyOffersAdapter();
        nearbyOffersList.setAdapter(nearbyOffersAdapter);
        nearbyOffersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // A pull-to-refresh drops any active search by setting the activity's mode to ALL
                // and its search string to empty, then reloads from the first page.
                HomeActivity.nearbySearchMode = NearbySearchMode.ALL;
                HomeActivity.nearbySearchString = "";
                offersData(true);

            }
        });
        // Makes the activity's shared top bar and offer tabs visible each time this fragment
        // builds its view.
        HomeActivity.topBar.setVisibility(View.VISIBLE);
        HomeActivity.mainOffersTabsRL.setVisibility(View.VISIBLE);

        /**
         * Its a load more listener which executes when you reach at the end of list
         */
        nearbyOffersList.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Acts only on scroll events from this fragment's inner ListView.
                if (view.getId() == nearbyOffersList.getRefreshableView().getId()) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    // userScrolled turns true only on a touch scroll, so the onScroll calls fired
                    // by layout do not start a load. This matters when a short list already shows
                    // its last row. A load clears it, so one scroll asks for one page.
                    // totalItemCount counts the header and footer views too.
                    if (userScrolled && lastItem == totalItemCount) {
                        // Requests more only while the server total exceeds what is loaded.
                        // Example: with 30 total and 10 loaded the request goes out with offset
                        // 10, and with 30 loaded no request is sent.
                        if (nearbyTotalCount > Data.nearbyOffers.size()) {
                            userScrolled = false;
                            offersData(false);
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Only destroys the fetcher, leaving the object in Data.gps, so onResume calls connect on
        // the same instance instead of building a new one.
        if (Data.gps != null) {
            Data.gps.destroy();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Built lazily with the host activity as its listener, so the activity must implement
        // LocationUpdate or the cast throws ClassCastException.
        if (Data.gps == null) {
            Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1);
        }
        Data.gps.connect();

        // Every resume reloads the first page, which clears Data.nearbyOffers before the request
        // goes out.
        offersData(true);


        // Restores the list to the row last tapped. At this point the adapter still shows the
        // previous localNearbyOffers, because refreshData runs only when the response arrives.
        try {
            nearbyOffersList.getRefreshableView().setSelection(HomeActivity.offerPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
    /**
     * Rebuilds the visible rows from the shared offers, keeping those whose distance is 200 or
     * less. Example: distances "150", "" and "350" leave only the first row. The empty-state
     * message is set again on every call.
     */
    public void refreshData() {
        noEntriesTV.setText("No restaurants to Check-In at this location");
        localNearbyOffers.clear();

        for(int i=0;i<Data.nearbyOffers.size();i++){
            // An empty distance is unknown, so that place is not offered for check-in.
            // Double.parseDouble throws NumberFormatException on a null or other non-numeric
            // distance.
            if (!"".equals(Data.nearbyOffers.get(i).distance) && Double.parseDouble(Data.nearbyOffers.get(i).distance) <= 200) {
                localNearbyOffers.add(Data.nearbyOffers.get(i));
            }
        }

        // INVISIBLE keeps the image's space in the header while it is hidden, whereas GONE in the
        // other branch removes it from the layout.
        if (localNearbyOffers.size() == 0) {
            noFavImg.setVisibility(View.INVISIBLE);
            noEntriesTV.setVisibility(View.VISIBLE);
        } else {
            noFavImg.setVisibility(View.GONE);
            noEntriesTV.setVisibility(View.GONE);
        }


        // Must follow the rebuild, because the adapter's count and rows come straight from
        // localNearbyOffers.
        nearbyOffersAdapter.notifyDataSetChanged();

    }

    /**
     * With refresh true it starts over: the shared list is cleared, so the offset sent is 0, and a
     * modal loading dialog is shown. With false it shows the footer spinner and sends the current
     * list size as the offset. When offline no request is made; the pull-to-refresh animation
     * stops and the no-network popup is shown.
     */
    public void offersData(final boolean refresh) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            noEntriesTV.setVisibility(View.GONE);
            if (refresh){
                Data.nearbyOffers.clear();
                // Dismisses any dialog already open before showing a new one, so only one loading
                // dialog is on screen.
                if(Data.isDialogShowing()){
                    Data.dismissLoadingDialog();
                }
                try {
                    Data.showLoadingDialog(getActivity(), "Loading...");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            else
                loadingLayout.setVisibility(View.VISIBLE);
            // A missing token is sent as an empty string.
            final SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Activity.MODE_PRIVATE);
            String acctoken = pref.getString("app_access_token", "");

            // Refreshes the coordinates from the fetcher when one exists; otherwise the last
            // values stored in Data are sent.
            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }
            // These stay empty strings if the package lookup or locale read throws, because the
            // catch below ignores the error.
            String appVersion = "", osVersion = "", countryCode = "";

            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                appVersion = "" + pInfo.versionCode;
                osVersion = Build.VERSION.RELEASE;
                // Sends the country's display name in the default locale, such as "India", rather
                // than a country code.
                countryCode = getActivity().getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            } catch (Exception e) {
            }

            String uniqueId = DeviceUniqueID.getUniqueId(getActivity());

            // Longitude is passed before latitude. The offset is Data.nearbyOffers.size(): 0 after
            // a refresh has cleared the list, otherwise the number of offers already merged.
            RestClient.getApiService(getActivity()).NearByOffers(acctoken, ""+Data.longitude, ""+Data.latitude, pref.getString(PROPERTY_REG_ID, ""), countryCode, appVersion, osVersion, Build.MANUFACTURER + Build.MODEL, "1", "" + Data.nearbyOffers.size(), uniqueId, new Callback<String>() {
                // Holds the parsed response for the rest of this callback.
                JSONObject jObj;
                @Override
                public void success(String s, Response response) {
                    Log.e("Server response", "response = " + response);
                    try {
                        jObj = new JSONObject(s);

                        // Reads preferences through HomeActivity.act rather than this fragment's
                        // activity.
                        final SharedPreferences pref = HomeActivity.act.getSharedPreferences("MyPref", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Only a first page without an error is cached, so the nearby tab's next
                        // start shows that page.
                        if (refresh && jObj.isNull("error")) {
                            editor.putString("cacheNearbyResponse", s);
                            editor.commit();
                        }

                        // An "error" key selects a popup by flag. 401 logs the user out, and 403
                        // shows the server's own error text. In every error case refreshData still
                        // runs below, so after a refresh the list shows empty and the empty-state
                        // message appears.
                        if (!jObj.isNull("error")) {
                            int flag = jObj.getInt("flag");
                            if (flag == 400) {
                                ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
                            } else if (flag == 401) {
                                HomeActivity.logoutUser(getActivity());
                            } else if (flag == 402) {
                                ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
                            } else if (flag == 403) {
                                String message = jObj.getString("error");
                                ApiCalls.dialogPopup(getActivity(), message);
                            } else {
                                ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
                            }
                        } else {
                            // no error
                            // success
                            JSONArray joffers = null;
                            // A missing or non-array "offers" leaves joffers null, so no offers
                            // are added.
                            try {
                                joffers = jObj.getJSONArray("offers");
                            } catch (Exception e) {
                            }

                            try{
                                // When the response carries a "popup" key, the whole response is
                                // stored under cacheUpdateVersion.
                                if(jObj.has("popup")){
                                    SharedPreferences.Editor editorVersion = pref.edit();
                                    editorVersion.putString("cacheUpdateVersion", jObj.toString());
                                    editorVersion.commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            if (joffers != null) {
                                if (joffers.length() > 0) {
                                    for (int i = 0; i < joffers.length(); i++) {
                                        JSONObject joffer = joffers.getJSONObject(i);
                                        // The ids are read as ints and turned into strings; a
                                        // non-numeric id throws and lands in the outer catch.
                                        // Distance stays a string and is parsed later by
                                        // refreshData and the adapter.
                                        String locationId = "" + joffer.getInt("location_id");
                                        String brandId = "" + joffer.getInt("brand_id");
                                        String brandName = joffer.getString("brand_name");
                                        String brandImage = joffer.getString("brand_image");
                                        String offerTitle = joffer.getString("offer_title");
                                        String offerId = "" + joffer.getInt("offer_id");
                                        String distance = joffer.getString("distance");
                                        String address = joffer.getString("address");

                                        NearbyOffer nearbyOffer = new NearbyOffer(locationId, brandId, brandName, brandImage, offerTitle, offerId, "", distance, address);

                                        // contains compares with NearbyOffer's equals, so an offer
                                        // equal to one already loaded is not added twice when
                                        // pages overlap.
                                        if (!Data.nearbyOffers.contains(nearbyOffer)) {
                                            Data.nearbyOffers.add(nearbyOffer);
                                        }
                                    }
                                }
                            }

                            // The city list is rebuilt from scratch on every successful response.
                            Data.cities.clear();

                            // getJSONObject throws if personal_data is absent. The outer catch
                            // then hides the indicators and shows the server error popup, and
                            // refreshData below never runs.
                            JSONObject personalInfo = jObj.getJSONObject("personal_data");
                            Data.referral_code = personalInfo.getString("referral_code");
                            Data.socialStatus = personalInfo.getInt("social_status");
                            Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
                            InviteFriends.ReferralCode = Data.referral_code;

                            JSONArray array = null;
                            JSONArray staticArray = null;
                            // Both arrays are read in one try, so if either "cities" or
                            // "static_info" is missing, both end up null and neither is processed.
                            try {
                                array = jObj.getJSONArray("cities");
                                staticArray = jObj.getJSONArray("static_info");
                            } catch (Exception e) {
                                array = null;
                                staticArray = null;
                            }
                            if (array != null) {
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jCities = array.getJSONObject(i);
                                        String CityId = jCities.getString("city_id");
                                        String CityName = jCities.getString("city_name");
                                        PlacePoint point = new PlacePoint(CityId, CityName);
                                        Data.cities.add(point);
                                    }
                                }
                            }


                            CitiesAdapter citiesAdapter;
                            List<String> cities = new ArrayList<String>();
                            // The adapter wraps Data.cities itself, so later changes to that list
                            // show through it once it is notified.
                            citiesAdapter = new CitiesAdapter(Data.cities);

                            for (int i = 0; i < Data.cities.size(); i++) {
                                cities.add(Data.cities.get(i).CityName);
                            }
                            String[] stockArr = new String[cities.size()];
                            stockArr = cities.toArray(stockArr);

                            citiesList.setAdapter(citiesAdapter);

                            // Each entry overwrites the same static fields, so with several
                            // entries the last one's image and referral points remain.
                            if (staticArray != null) {
                                if (staticArray.length() > 0) {
                                    for (int i = 0; i < staticArray.length(); i++) {
                                        JSONObject staticInfo = staticArray.getJSONObject(i);
                                        String congrats_image = staticInfo.getString("congrats_image");
                                        String referral_points = String.valueOf(staticInfo.getInt("referral_points"));
                                        Data.congrats_image = congrats_image;
                                        Data.referralPoints = referral_points;

                                        InviteFriends.ReferPoints = Data.referralPoints;
                                    }
                                }
                            }

                            // The reads run in order, so a missing "offers_length" keeps the
                            // previous total and skips the invite text. A missing "message" or
                            // "invite_screen" still leaves the new total set.
                            try {
                                nearbyTotalCount = jObj.getInt("offers_length");
                                String message = jObj.getString("message");
                                String invite_text = jObj.getString("invite_screen");
                                InviteFriends.inviteMessage = message;
                                InviteFriends.inviteText = invite_text;

                            } catch (Exception e) {
                               e.printStackTrace();
                            }
                            Log.e("nearbyTotalCount=", "=" + nearbyTotalCount);
                        }
                        // Runs for both the error and success branches; the list is redrawn first,
                        // then the refresh animation, dialog and footer spinner are all cleared.
                        refreshData();
                        nearbyOffersList.onRefreshComplete();
                        Data.dismissLoadingDialog();
                        loadingLayout.setVisibility(View.GONE);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        nearbyOffersList.onRefreshComplete();
                        Data.dismissLoadingDialog();
                        loadingLayout.setVisibility(View.GONE);
                        ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                    nearbyOffersList.onRefreshComplete();
                    loadingLayout.setVisibility(View.GONE);
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                }
            });

        } else {
            // No dialog or footer spinner was shown on this path, so only the pull-to-refresh
            // animation needs stopping.
            nearbyOffersList.onRefreshComplete();
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }

    }


    /**
     * Draws the filtered offers from localNearbyOffers. One holder field is shared across calls
     * and replaced on every bind and every click.
     */
    public class NearbyOffersAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        ViewHolderNearbyOffer holder;

        public NearbyOffersAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return localNearbyOffers.size();
        }

        @Override
        public NearbyOffer getItem(int position) {
            return localNearbyOffers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Creates the fetcher if it is still null, so the distance logic below can ask whether
            // location is enabled even before onResume has run.
            if (Data.gps == null) {
                Data.gps = new LocationFetcher((LocationUpdate)getActivity(), 1000, 1);
            }

            // nearby offers section
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.nearby_offers_list_item, null);
                holder = new ViewHolderNearbyOffer();
                holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);
                holder.brandImage = (ImageView) convertView.findViewById(R.id.brandImage);
                holder.brandName = (TextView) convertView.findViewById(R.id.brandName);
                holder.brandName.setTypeface(Data.mediumFont(getActivity()));
                holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);
                holder.offerTitle.setTypeface(Data.regularFont(getActivity()));
                holder.locIcon = (ImageView) convertView.findViewById(R.id.locIcon);
                holder.offerDistance = (TextView) convertView.findViewById(R.id.offerDistance);
                holder.offerDistance.setTypeface(Data.mediumFont(getActivity()));
                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, 190));
                holder.relative.setTag(holder);
                ASSL.DoMagic(holder.relative);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderNearbyOffer) convertView.getTag();
            }
            NearbyOffer nearbyOffer = localNearbyOffers.get(position);
            holder.locIcon.setVisibility(View.VISIBLE);
            // Both views are made visible first, because a recycled row may have hidden them for a
            // previous offer.
            holder.offerDistance.setVisibility(View.VISIBLE);
            if (Data.gps == null) {
                holder.offerDistance.setText("");
                holder.locIcon.setVisibility(View.GONE);
                Log.e("Data.gps ", "= null");
            } else {

                // A null distance hides the icon and text with GONE, while an empty distance or
                // disabled location services only blanks the text and hides the icon.
                if (nearbyOffer.distance != null) {
                    if (Data.gps.isLocationEnabled(getActivity())) {
                        if (!"".equalsIgnoreCase(nearbyOffer.distance)) {
                            double dist = Double.parseDouble(nearbyOffer.distance);
                            // Values above 999 are shown in kilometres to one decimal, and the
                            // rest in whole metres. Example: 1500 gives "1.5 kms", 1000 gives "1
                            // km" because 1.0 is not above 1, and 250.4 gives "250 m".
                            // DecimalFormat rounds half-even, so 1250 gives "1.2 kms".
                            if (dist > 999) {
                                dist = dist / 1000;
                                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                                if (dist > 1) {
                                    holder.offerDistance.setText(decimalFormat.format(dist) + " kms");
                                    holder.locIcon.setVisibility(View.VISIBLE);
                                } else {
                                    holder.offerDistance.setText(decimalFormat.format(dist) + " km");
                                    holder.locIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                DecimalFormat decimalFormat = new DecimalFormat("#");
                                holder.offerDistance.setText(decimalFormat.format(dist) + " m");
                                holder.locIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.offerDistance.setText("");
                            holder.locIcon.setVisibility(View.GONE);
                        }
                    } else {
                        holder.offerDistance.setText("");
                        holder.locIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.locIcon.setVisibility(View.GONE);
                    holder.offerDistance.setVisibility(View.GONE);
                }
            }

            // Records which adapter position this row currently shows.
            holder.idPos = position;

            holder.brandName.setText(nearbyOffer.brandName);
            holder.offerTitle.setText(nearbyOffer.offerTitle);
            try {
                // Rewrites an http prefix on that host to https before loading. For an empty URL
                // the loader shows its placeholder.
                nearbyOffer.brandImage = nearbyOffer.brandImage.replace("http://graph.facebook","https://graph.facebook");
                ImageLoader.getInstance().displayImage(nearbyOffer.brandImage, holder.brandImage, UILOptions.options);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Even and odd positions get alternating background drawables, so a recycled row
            // always takes the background for its new position.
            if (position % 2 == 0) {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white);
            } else {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white_inv);
            }
          
            // A fresh listener is attached on every bind, capturing this position; the offer is
            // read from localNearbyOffers at click time.
            holder.relative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder = (ViewHolderNearbyOffer) v.getTag();
                    Log.e("expireDate", "=" + localNearbyOffers.get(position).expireDate);
                    Log.e("offerId", "=" + localNearbyOffers.get(position).offerId);
                    Log.e("distance", "=" + localNearbyOffers.get(position).distance);

                    double distance = Double.parseDouble(localNearbyOffers.get(position).distance);

                    try {

                        // Remembered so that onResume can scroll back to this row.
                        HomeActivity.offerPosition = position;
                        // Only places within 500 start a check-in. The request sends the location
                        // id and a label of the brand name and address joined by a space.
                        if (distance <= 500) {
                            // singleOpen blocks repeat taps: it is set here and cleared 300 ms
                            // later by a Handler on the current thread's looper, so a second tap
                            // within that time does nothing.
                            if (!HomeActivity.singleOpen) {
                                HomeActivity.singleOpen = true;
                                ApiCalls.checkinAPI(localNearbyOffers.get(position).locationId, localNearbyOffers.get(position).brandName+" "+localNearbyOffers.get(position).address, getActivity());

                                FlurryAgent.logEvent("Main offers location pressed");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        HomeActivity.singleOpen = false;
                                    }
                                }, 300);
                            }
                        } else {
                            ApiCalls.dialogPopup(getActivity(), "You have to be at this location for check-in.");
                        }

                    } catch (Exception e) {
                        Log.e("exception", "=" + e);
                    }
                }
            });


            return convertView;
        }
    }

//=================================================ListView Cities=============================================

    public class CitiesAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        ViewHolderCities holder;
        ArrayList<PlacePoint> mCities = new ArrayList<PlacePoint>();


        public CitiesAdapter( ArrayList<PlacePoint> cities) {

            inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mCities = cities;
        }

        @Override
        public int getCount() {
            return mCities.size();
        }

        @Override
        public Object getItem(int position) {
            return mCities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.activity_citieslist, null);
                holder = new ViewHolderCities();
                holder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
                holder.cityName = (TextView) convertView.findViewById(R.id.cityName);
                holder.cityName.setTypeface(Data.mediumFont(getActivity()));
                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, 100));
                holder.relative.setTag(holder);
                ASSL.DoMagic(holder.relative);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCities) convertView.getTag();
            }
            // The empty-string prefix turns a null city name into the text "null" instead of
            // passing null to setText.
            holder.cityName.setText("" + Data.cities.get(position).CityName);

            return convertView;
        }
    }

    /**
     * Row holder for the offers list; it is set as the tag on both the row view and its inner
     * layout, and onClick reads it back from the clicked view.
     */
    class ViewHolderNearbyOffer {
        LinearLayout relative;
        ImageView brandImage;
        TextView brandName, offerTitle;
        ImageView locIcon;
        TextView offerDistance;
        int idPos;
    }
    class ViewHolderCities {
        RelativeLayout relative;
        TextView  cityName;
    }



    @Override
    public void onLocationChanged(Location location, int priority) {
        if (Data.gps != null) {
            Data.latitude = Data.gps.getLatitude();
            Data.longitude = Data.gps.getLongitude();
        }
    }
}
