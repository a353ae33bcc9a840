/*
 * Shows one outlet of a brand from the shared Data.locationData: the brand header, the distance, a
 * favourite toggle, a map with the outlet marker and an expandable list of its offers.
 * onCreateView binds the views and handlers and calls setData to fill them. onResume closes the
 * row menus and starts AddRestaurantMarker, which reads the user's position off the UI thread and
 * then frames user and outlet on the map. LocationOffersAdapter's redeem handler checks time, day
 * and points on the device, then CheckUserDistanceAsync tests a 3000 m radius before
 * HomeActivity.verifyRedeemAPI is called. Favourite and pocket changes go to the server through
 * RestClient, and the reply updates Data.locationData. State is shared through statics in Data,
 * HomeActivity and this class, including the root view, the popups and the offer picked for a
 * share or redeem.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.AppRater;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.MapScreen;
import product.clicklabs.bistrocustomerapp.adapters.OfferAdapter;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.model.BrandLocation;
import product.clicklabs.bistrocustomerapp.model.Offer;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

public class LocationFragment extends Fragment{

	ExpandableListView offersList;
	ImageView brandImage;
	TextView brandName, brandAddress, brandPoints, locationDistance, noOffers;
	private Button back;
	Button favouriteBtn, getDirections;
	GoogleMap map;
	LinearLayout locRL, frame;
	RelativeLayout brandDetailsRl;
	/**
	 * Static, so the same inflated view outlives any one instance of this fragment and is reused
	 * by the next onCreateView.
	 */
	private static View rootView;
	OfferAdapter locationOffersAdapter;
	/**
	 * Static popup used by outOfRangePopup, isDialogShowing and dismissLoadingDialog; each new
	 * popup first dismisses the one held here.
	 */
	private static Dialog dialog;
	ImageView locIcon;

	/**
	 * Position of the last expanded offer group, or -1 before any group has been expanded; the
	 * expand listener reads it to collapse the earlier group.
	 */
	int prev = -1;
	/**
	 * The offer and brand name picked for the next share or redeem; they are set just before
	 * HomeActivity.facebookShareClick or HomeActivity.verifyRedeemAPI is called.
	 */
	public static Offer offerSelectedForPost;
	public static String shareBrandName = "";

	/**
	 * Static terms popup, replaced on each call to offerTermsAndConditions and also handed to
	 * ApiCalls.TermsDialog.
	 */
	private static Dialog offerTermsAndConditions;
	public static String StringTermsAndConditions;
	public static String expandOfferId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity must implement LocationUpdate or this cast throws; the fetcher is shared
		// through Data.gps and is built here only when none exists.
		if(Data.gps == null){
			Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
		}
		// A view can have only one parent, so the kept root view is detached from the container it
		// was last added to before inflating again.
		if(rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);
		}
		// If inflation throws InflateException, the static rootView still holds the earlier view
		// and every lookup below runs on that.
		try{
			rootView = inflater.inflate(R.layout.location_fragment, container, false);
		}
		catch (InflateException e){

		}


		frame = (LinearLayout) rootView.findViewById(R.id.frame);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ASSL.DoMagic(frame);
		brandDetailsRl = (RelativeLayout)rootView.findViewById(R.id.brandDetailsRl);
		// An empty click listener makes the details strip clickable, so it consumes taps and they
		// do not reach the views beneath it.
		brandDetailsRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Gets to GoogleMap from the MapFragment
		MapsInitializer.initialize(getActivity());
		// The layout's map fragment lands in this fragment's child manager. getMap can return
		// null, so every later map use checks for null.
		map =  ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();


		// All map setup is skipped when getMap returned null; infoWindow then stays null.
		if(map != null){
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setMyLocationEnabled(true);
			try {
				// The camera starts at Data's default LatLng at zoom 8 until AddRestaurantMarker
				// animates it to the user and the outlet.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(Data.getChandigarhLatLng(), 8));
			} catch (Exception e) {
				Log.e("e", "="+e.toString());
			}
			// locationDistance holds metres as a string, and the info window shows it in km with
			// at most one decimal. Example: "2460" gives 2.46, formatted as "2.5 kms"; an empty
			// string gives an empty snippet.
			if(!"".equalsIgnoreCase(Data.locationData.locationDistance)){
				double dist = Double.parseDouble(Data.locationData.locationDistance);
				dist = dist / 1000;
				DecimalFormat decimalFormat = new DecimalFormat("#.#");
				String distanceStr = decimalFormat.format(dist) + " kms";
				// The info window's title and snippet are fixed here, when the fragment is
				// created, and are not refreshed later.
				infoWindow = new CustomInfoWindow(Data.locationData.locationName, distanceStr);
				map.setInfoWindowAdapter(infoWindow);
			}
			else{
				infoWindow = new CustomInfoWindow(Data.locationData.locationName, "");
				map.setInfoWindowAdapter(infoWindow);
			}

		}

		brandImage = (ImageView) rootView.findViewById(R.id.brandImage);
		brandName = (TextView) rootView.findViewById(R.id.brandName);  brandName.setTypeface(Data.mediumFont(getActivity()));
		brandAddress = (TextView) rootView.findViewById(R.id.brandAddress);  brandAddress.setTypeface(Data.lightFont(getActivity()));
		brandPoints = (TextView) rootView.findViewById(R.id.brandPoints);  brandPoints.setTypeface(Data.lightFont(getActivity()));
		favouriteBtn = (Button) rootView.findViewById(R.id.favouriteBtn);
		locRL = (LinearLayout)rootView.findViewById(R.id.locRL);

		locIcon = (ImageView)rootView.findViewById(R.id.locIcon);
		locationDistance = (TextView) rootView.findViewById(R.id.locationDistance);  locationDistance.setTypeface(Data.mediumFont(getActivity()));
		getDirections = (Button) rootView.findViewById(R.id.getDirections);  getDirections.setTypeface(Data.mediumFont(getActivity()));
		offersList = (ExpandableListView) rootView.findViewById(R.id.offersList);
		offersList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapsing the previously open group keeps at most one offer expanded. Example:
				// expand group 2, then group 4, and group 2 collapses while prev becomes 4;
				// expanding the same group again collapses nothing.
				if (prev != -1 && prev != groupPosition) {
					offersList.collapseGroup(prev);
				}
				prev = groupPosition;
				
			}
		});
		
		
		// This header row carries the no-offers text; it starts hidden, and setData shows it only
		// when offersAL is empty.
		LinearLayout headerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.no_entries_list_header, null);
		offersList.addHeaderView(headerView);
		headerView.setLayoutParams(new AbsListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
		ASSL.DoMagic(headerView);
		noOffers = (TextView) headerView.findViewById(R.id.noEntriesTV); noOffers.setTypeface(Data.mediumFont(getActivity()));
		noOffers.setText("No offers at this outlet.");
		noOffers.setVisibility(View.GONE);
		// The adapter works on Data.locationData.offersAL, the same list that setData and the
		// loops here change, so notifyDataSetChanged is enough to redraw after a change.
		locationOffersAdapter = new OfferAdapter(Data.locationData.offersAL, getActivity());
		offersList.setAdapter(locationOffersAdapter);

		// The back button belongs to the activity's layout, not this fragment's, so this listener
		// replaces whatever handler was set on it before.
		back = (Button) getActivity().findViewById(R.id.back);


		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("screen open is<><><><><><><>","" + HomeActivity.screenOpen);
				// After a 300 ms loading dialog, one HomeActivity flag ending in Fetched is set
				// true and the others false, chosen by the open screen. Feed sets
				// FeedResultsFetched and congratulations sets HistoryResultsFetched. Any other
				// screen sets backResultsFetched when both Data.Restaurant and Data.City are
				// empty, and SearchResultsFetched otherwise.
				if(HomeActivity.screenOpen == ScreenOpen.feed){
					try {
						// Any loading dialog already up is dismissed first so that only one shows;
						// a failure while showing it is only printed.
						if (Data.isDialogShowing()) {
							Data.dismissLoadingDialog();
						}
						Data.showLoadingDialog(HomeActivity.act, "Loading...");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The flags change only when the delayed runnable fires; the Handler posts to
					// the UI thread's looper because the click runs there.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Data.dismissLoadingDialog();
							HomeActivity.FeedResultsFetched = true;

							HomeActivity.backResultsFetched = false;
							HomeActivity.SearchResultsFetched = false;
							HomeActivity.locationDataFetched = false;
							HomeActivity.brandPointsFetched = false;
							HomeActivity.RewardsDataFetched = false;
							HomeActivity.PremiumHistoryFetched = false;
							HomeActivity.HistoryResultsFetched = false;
						}
					}, 300);
				}
				else if(HomeActivity.screenOpen == ScreenOpen.congratulations){
					try {
						if (Data.isDialogShowing()) {
							Data.dismissLoadingDialog();
						}
						Data.showLoadingDialog(HomeActivity.act, "Loading...");
					} catch (Exception e) {
						e.printStackTrace();
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Data.dismissLoadingDialog();
							HomeActivity.HistoryResultsFetched = true;
							HomeActivity.FeedResultsFetched = false;
							HomeActivity.backResultsFetched = false;
							HomeActivity.SearchResultsFetched = false;
							HomeActivity.locationDataFetched = false;
							HomeActivity.brandPointsFetched = false;
							HomeActivity.RewardsDataFetched = false;
							HomeActivity.PremiumHistoryFetched = false;
						}
					}, 300);
				}
				else if(HomeActivity.screenOpen != ScreenOpen.feed){
					if (Data.Restaurant.equalsIgnoreCase("") && Data.City.equalsIgnoreCase("")) {
						try {
							if (Data.isDialogShowing()) {
								Data.dismissLoadingDialog();
							}
							Data.showLoadingDialog(HomeActivity.act, "Loading...");
						} catch (Exception e) {
							e.printStackTrace();
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Data.dismissLoadingDialog();
								HomeActivity.backResultsFetched = true;
								HomeActivity.SearchResultsFetched = false;
								HomeActivity.FeedResultsFetched = false;
								HomeActivity.locationDataFetched = false;
								HomeActivity.brandPointsFetched = false;
								HomeActivity.RewardsDataFetched = false;
								HomeActivity.PremiumHistoryFetched = false;
								HomeActivity.HistoryResultsFetched = false;
							}
						}, 300);
					} else {
						try {
							if (Data.isDialogShowing()) {
								Data.dismissLoadingDialog();
							}
							Data.showLoadingDialog(getActivity(), "Loading...");
						} catch (Exception e) {
							e.printStackTrace();
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Data.dismissLoadingDialog();
								HomeActivity.SearchResultsFetched = true;
								HomeActivity.backResultsFetched = false;
								HomeActivity.FeedResultsFetched = false;
								HomeActivity.locationDataFetched = false;
								HomeActivity.brandPointsFetched = false;
								HomeActivity.RewardsDataFetched = false;
								HomeActivity.PremiumHistoryFetched = false;
								HomeActivity.HistoryResultsFetched = false;
							}
						}, 300);
					}
				}

			}
		});

		favouriteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current isFavourite value, 0 or 1 as a string, is sent as the flag; the
				// server reply, not the tap, decides the new state.
				favouriteBrandAsync(Data.locationData.brandId, Data.locationData.locationId, ""+Data.locationData.isFavourite);
				FlurryAgent.logEvent("Location favorite pressed");
			}
		});
		
		
		
		getDirections.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Directions need the map, so when getMap returned null the tap does nothing.
				// Otherwise MapScreen.offerLocations is cleared and given only this outlet before
				// MapScreen starts.
				if(map != null){
					MapScreen.offerLocations.clear();
					MapScreen.offerLocations.add(new BrandLocation(Data.locationData.locationId, Data.locationData.locationName, Data.locationData.latitude, Data.locationData.longitude));
					Intent intent = new Intent(getActivity(), MapScreen.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
					FlurryAgent.logEvent("Favorite get directions pressed");
				}
			}
		});
		
		
		locRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the distance row acts as a tap on the directions button.
				getDirections.performClick();
			}
		});

		// Row menus and animations are reset so that every offer opens with its menu closed.
		for (int i = 0; i < Data.locationData.offersAL.size(); i++) {
			Data.locationData.offersAL.get(i).showAnim = false;
			Data.locationData.offersAL.get(i).showMenu = false;
			if(Data.locationData.offersAL.get(i).offerId.equalsIgnoreCase(expandOfferId)){
			}
		}
		
		// setData writes into the views bound above, so it must run after all of them are found.
		setData();


		// Popups left open by an earlier instance are closed: the terms popup, the out-of-range
		// popup in the static dialog and OfferAdapter's popup.
		if(isTermsDialogShowing()){
			dismissTermsLoadingDialog();
		}

		if(isDialogShowing()) {
			dismissLoadingDialog();
		}

		if(OfferAdapter.isDialogShowing()){
			OfferAdapter.dismissLoadingDialog();
		}

		// The rating prompt is considered only while Data.loc_frag_already_opened is false, and
		// this sets it true. AppRater runs only when redeem_counter is exactly 1, 10, 20 or 30,
		// and that count is passed on; any other value does nothing.
		if(!Data.loc_frag_already_opened){
			Data.loc_frag_already_opened = true;
			switch (Data.redeem_counter){
				case 1:
					AppRater.app_launched(getActivity(), false, getActivity(), 1);
					break;
				case 10:
					AppRater.app_launched(getActivity(), false, getActivity(), 10);
					break;
				case 20:
					AppRater.app_launched(getActivity(), false, getActivity(), 20);
					break;
				case 30:
					AppRater.app_launched(getActivity(), false, getActivity(), 30);
					break;
			}
		}

		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onPause() {
		// The shared location fetcher is destroyed when the screen pauses.
		if(Data.gps != null){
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

		if(Data.gps == null){
			Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
		}
		super.onResume();
		// Each time the screen returns, menus are closed and the adapter redrawn, and then
		// AddRestaurantMarker refreshes the map.
		for (int i = 0; i < Data.locationData.offersAL.size(); i++) {
			Data.locationData.offersAL.get(i).showAnim = false;
			Data.locationData.offersAL.get(i).showMenu = false;
		}
		locationOffersAdapter.notifyDataSetChanged();
		new AddRestaurantMarker().execute();
	
	}
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    try {
			// The layout's map goes with this fragment's child manager; any map fragment left under
			// R.id.map in the activity's fragment manager is removed, so the next inflation of this
			// layout does not meet a fragment already holding that id.
			FragmentManager fm = getActivity().getSupportFragmentManager();
		    Fragment fragment = (fm.findFragmentById(R.id.map));
		    if (fragment != null) {
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.remove(fragment);
		        ft.commit();
		    }
		} 
	    catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void setData(){
		// Facebook graph image links are rewritten from http to https before loading; an empty
		// link loads nothing and leaves brandImage as it was.
		Data.locationData.brandImage = Data.locationData.brandImage.replace("http://graph.facebook", "https://graph.facebook");
		try {
			if(!Data.locationData.brandImage.equalsIgnoreCase(""))
				ImageLoader.getInstance().displayImage(Data.locationData.brandImage, brandImage, UILOptions.options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		brandName.setText(Data.locationData.brandName);
		
		 brandAddress.setText(Data.locationData.locationName);
		
		 brandPoints.setText("Loyalty Credits: " + Data.locationData.brandPoints);
		
		
		// isFavourite 0 shows the favorite drawable and any other value shows favorite_onclick;
		// refreshFavourite repeats this choice after the server answers.
		if(Data.locationData.isFavourite == 0)
			 favouriteBtn.setBackgroundResource(R.drawable.favorite);
		else
			 favouriteBtn.setBackgroundResource(R.drawable.favorite_onclick);
		
		
		
		// The distance shows only when a fetcher exists, location is enabled and locationDistance
		// is not empty; in every other case the text is cleared and the icon hidden.
		if(Data.gps == null){
			 locationDistance.setText("");
			 locIcon.setVisibility(View.GONE);
		}
		else {
			if(Data.gps.isLocationEnabled(getActivity())){
				if(!"".equalsIgnoreCase(Data.locationData.locationDistance)){
					double dist = Double.parseDouble(Data.locationData.locationDistance);
					// Values over 999 m show in km with one decimal, with "km" at 1 or below and
					// "kms" above; 999 and under show whole metres. Examples: "1534" gives "1.5
					// kms", "1000" gives 1.0 shown as "1 km", and "850" gives "850 m".
					if(dist > 999){
						dist = dist / 1000;
						DecimalFormat decimalFormat = new DecimalFormat("#.#");
						if(dist > 1){
							locationDistance.setText(decimalFormat.format(dist) + " kms");
							locIcon.setVisibility(View.VISIBLE);
						}
						else{
							locationDistance.setText(decimalFormat.format(dist) + " km");
							locIcon.setVisibility(View.VISIBLE);
						}
					}
					else{
						DecimalFormat decimalFormat = new DecimalFormat("#");
						locationDistance.setText(decimalFormat.format(dist) + " m");
						locIcon.setVisibility(View.VISIBLE);
					}
				}
				else{
					 locationDistance.setText("");
					 locIcon.setVisibility(View.GONE);
				}
			}
			else{
				 locationDistance.setText("");
				 locIcon.setVisibility(View.GONE);
			}
		}

		
		if(Data.locationData.offersAL.size() == 0)
			 noOffers.setVisibility(View.VISIBLE);
		else 
			 noOffers.setVisibility(View.GONE);
		
		 locationOffersAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called by favouriteBrandAsync after the reply has updated isFavourite, so that only the
	 * button is redrawn.
	 */
	public void refreshFavourite(){
		if(Data.locationData.isFavourite == 0)
			 favouriteBtn.setBackgroundResource(R.drawable.favorite);
		else
			 favouriteBtn.setBackgroundResource(R.drawable.favorite_onclick);
	}



	/**
	 * Set in onCreateView only when the map exists, where it is installed as the map's info window
	 * adapter.
	 */
	CustomInfoWindow infoWindow;

	/**
	 * Reads the user's position off the UI thread, then, back on the UI thread, clears the map,
	 * adds the outlet marker and animates the camera to take in both points. Started from
	 * onResume.
	 */
	class AddRestaurantMarker extends AsyncTask<String, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			 try {
				 
				 // With no fetcher, one is built and given 1 s before the first read.
				 if(Data.gps == null){
						Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
						Thread.sleep(1000);
					}
					if(Data.gps != null){
						Data.latitude = Data.gps.getLatitude();
						Data.longitude= Data.gps.getLongitude();
					}
					// A reading of exactly 0,0 is taken as no position: the fetcher is rebuilt and
					// given 4 s, then read once more. If the reading is still 0,0, the map step
					// works with 0,0 as the user position.
					if(Data.latitude == 0.0 && Data.longitude == 0.0){
						if(Data.gps != null){
							Data.gps.destroy();
						}
						Data.gps = null;
						Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
						Thread.sleep(4000);
						if(Data.gps != null){
							Data.latitude = Data.gps.getLatitude();
							Data.longitude= Data.gps.getLongitude();
						}
					}
			 }catch (Exception e) {
				 Log.e("e", "=="+e.toString());
					e.printStackTrace();
				}
			// onPostExecute reads Data.latitude and Data.longitude, not this return value.
			return "";
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				
				// userLoc comes from the shared Data.latitude and Data.longitude that
				// doInBackground has just written.
				LatLng userLoc = new LatLng(Data.latitude, Data.longitude);
				
				Log.e("Data.latitude", "="+Data.latitude);
				Log.e("Data.longitude", "="+Data.longitude);
				
				// Clearing removes the marker from an earlier run, so repeated onResume calls do
				// not stack markers.
				if(map!=null)
					map.clear();
				

				if(map != null){
					try {
						LatLng restaurantLatLng = new LatLng(Data.locationData.latitude, Data.locationData.longitude);
						MarkerOptions marker = new MarkerOptions();
						// The marker's title is the location id and its snippet the outlet name,
						// but CustomInfoWindow shows the strings it was built with instead.
						marker.title(Data.locationData.locationId);
						marker.snippet(Data.locationData.locationName);
						marker.position(restaurantLatLng);
						map.addMarker(marker);
						
						// Four points, offset by 0.01 degrees, mix user and outlet coordinates,
						// and the builder keeps their lowest and highest latitude and longitude.
						// Example: user at 30.70, 76.78 and outlet at 30.72, 76.80 give latitudes
						// 30.69 to 30.73, and all four longitudes are 76.79.
						LatLng latLngMarker1 = new LatLng(userLoc.latitude - 0.01, restaurantLatLng.longitude - 0.01);
						LatLng latLngMarker2 = new LatLng(userLoc.latitude - 0.01, userLoc.longitude + 0.01);
						LatLng latLngMarker3 = new LatLng(restaurantLatLng.latitude + 0.01, restaurantLatLng.longitude - 0.01);
						LatLng latLngMarker4 = new LatLng(restaurantLatLng.latitude - 0.01, userLoc.longitude + 0.01);
						
						
						LatLngBounds bounds = new LatLngBounds.Builder()
							.include(latLngMarker1)
		                    .include(latLngMarker2)
		                    .include(latLngMarker3)
		                    .include(latLngMarker4)
		            .build();
		
						// The bounds get 50 px padding and the animation lasts 2000 ms; if
						// building or animating to the bounds throws, the camera only centres on
						// the outlet.
						map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50), 2000, null);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							LatLng restaurantLatLng = new LatLng(Data.locationData.latitude, Data.locationData.longitude);
							map.animateCamera(CameraUpdateFactory.newLatLng(restaurantLatLng));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		
		}
	}


	/**
	 * Supplies the map's whole info window from one view, inflated when the adapter is built.
	 * Because getInfoWindow returns a view, the map does not consult getInfoContents. The title
	 * and snippet are the strings passed in, whichever marker is tapped.
	 */
	class CustomInfoWindow implements GoogleMap.InfoWindowAdapter{

		String titleStr, snippetStr;

		View markerView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_info_window, null);

		CustomInfoWindow(String title, String snippet){
			titleStr = title;
			snippetStr = snippet;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, markerView);
			return markerView;
		}

		@Override
		public View getInfoContents(Marker marker){
			return null;
		}

		void render(Marker marker, View view){
			LinearLayout relative = (LinearLayout) view.findViewById(R.id.relative);
			TextView title = (TextView) view.findViewById(R.id.title);
			// Concatenating with an empty string shows a null title or snippet as the text null.
			title.setText(""+titleStr);
			
			TextView snippet = (TextView) view.findViewById(R.id.snippet);
			snippet.setText(""+snippetStr);
			relative.setLayoutParams(new AbsListView.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT));
			ASSL.DoMagic(relative);
		}
	}
	
	
	
	/**
	 * Full-screen popup that cannot be cancelled by back or outside taps, held in the static
	 * dialog and in ApiCalls.OutRangeDialog. Cancel only closes it. OK closes it and, when
	 * whichCase is "locationerror", opens the system location settings; any other whichCase value
	 * acts like Cancel.
	 */
	void outOfRangePopup(String title, String message, final String whichCase) {
		try {
			// A popup still showing from this field is dismissed before the new one takes its
			// place.
			if(dialog != null)
				if(dialog.isShowing())
					dialog.dismiss();

			dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			dialog.setContentView(R.layout.custom_message_dialog);
			FrameLayout rv = (FrameLayout) dialog.findViewById(R.id.rv);
			new ASSL(getActivity(), rv, 1184, 720, true);
			dialog.getWindow().getAttributes().dimAmount = 0.6f;
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);


			TextView textHead = (TextView) dialog.findViewById(R.id.textHead);  textHead.setTypeface(Data.mediumFont(getActivity()));
			TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);  textMessage.setTypeface(Data.lightFont(getActivity()));
			// The message scrolls inside the popup once it passes a height of 800 times
			// ASSL.Yscale.
			textMessage.setMovementMethod(new ScrollingMovementMethod());
			textMessage.setMaxHeight((int)(800f * ASSL.Yscale()));

			textHead.setText(title);
			textMessage.setText(message);
			
			Button btnOk = (Button) dialog.findViewById(R.id.btnOk);  btnOk.setTypeface(Data.mediumFont(getActivity()));
			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);  btnCancel.setTypeface(Data.mediumFont(getActivity()));
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();
					try {
						if(("locationerror").equalsIgnoreCase(whichCase)){
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			


			dialog.show();
			ApiCalls.OutRangeDialog = dialog;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * doInBackground returns "near", "notnear", "locationerror" or "error", and onPostExecute picks
	 * the popup or the redeem call from that string.
	 */
	class CheckUserDistanceAsync extends AsyncTask<String, Integer, String>{
		
		/**
		 * The offer to redeem and the outlet id that are passed on to verifyRedeemAPI.
		 */
		Offer offerTo; String locationId;
		
		public CheckUserDistanceAsync(Offer offerTo, String locationId){
			this.offerTo = offerTo;
			this.locationId = locationId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog stays up until onPostExecute, so it covers the waits for a
			// position in doInBackground.
			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(getActivity(), "Loading...");
		}
		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			try {
				
				Log.e("location_id", "="+locationId);
				
				
				// Same steps as AddRestaurantMarker: build a fetcher and wait 1 s if none exists,
				// and after a 0,0 reading rebuild it and wait 4 s before reading again.
				if(Data.gps == null){
					Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
					Thread.sleep(1000);

				}
				if(Data.gps != null){
					Data.latitude = Data.gps.getLatitude();
					Data.longitude= Data.gps.getLongitude();
				}
				if(Data.latitude == 0.0 && Data.longitude == 0.0){
					if(Data.gps != null){
						Data.gps.destroy();
					}
					Data.gps = null;
					Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
					Thread.sleep(4000);
					if(Data.gps != null){
						Data.latitude = Data.gps.getLatitude();
						Data.longitude= Data.gps.getLongitude();
					}
				}
				
				LatLng userLoc = new LatLng(Data.latitude, Data.longitude);


				// Example: an outlet 2500 m away gives "near" and one 3200 m away gives "notnear";
				// a user position still at 0,0 gives "locationerror" whatever the distance.
				boolean near = false;
				Log.e("Data.latitude", "="+Data.latitude);
				Log.e("Data.longitude", "="+Data.longitude);
				Log.e("Distance ", "=="+distanceinmeter(userLoc, new LatLng(Data.locationData.latitude, Data.locationData.longitude)));
				
				// The redeem radius is 3000 metres between the user and the outlet.
				if(distanceinmeter(userLoc, new LatLng(Data.locationData.latitude, Data.locationData.longitude)) <= 3000)
					near = true;
				
				// Still no fix after the retry: a distance from 0,0 means nothing.
				if(Data.latitude == 0.0 && Data.longitude == 0.0)
					msg = "locationerror";
				else if(near)
					msg = "near";
				else
					msg = "notnear";
				
			} catch (Exception e) {
				Log.e("e", "=="+e.toString());
				e.printStackTrace();
				// Any exception while reading or measuring yields "error", which onPostExecute
				// shows as an internal error popup.
				msg = "error";
			}
			return msg; 
				
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);


			Log.e("result", "="+result);
			

			// The loading dialog is closed before any of the outcomes below.
			Data.dismissLoadingDialog();

			if("notnear".equalsIgnoreCase(result)){
				outOfRangePopup("Alert!", "Offer can be redeemed only at " + Data.locationData.brandName + ".", "notnear");
			}
			else if("near".equalsIgnoreCase(result)){
				// The offer and brand name are stored in the statics before verifyRedeemAPI is
				// called with the brand, the outlet, the offer id and the title.
				offerSelectedForPost = offerTo;
				shareBrandName = Data.locationData.brandName;
				HomeActivity.verifyRedeemAPI(getActivity(), Data.locationData.brandId, locationId, offerTo.offerId, offerTo.offerTitle,"");
			}
			else if("locationerror".equalsIgnoreCase(result)){
				outOfRangePopup("Alert!", "This application requires Location Services to work. Please activate from the Settings.", "locationerror");
				// On a location error the fetcher is destroyed and Data.gps set to null, so the
				// next redeem or map refresh builds a new one.
				if(Data.gps != null){
					Data.gps.destroy();
				}
				Data.gps = null;
			}
			else{
				outOfRangePopup("Alert!", "Some internal error occured. Try again later.", "error");
			}
		}
	}

	/** Moves the list menu out of view once its hide animation ends. */
	class HideAnimationListener implements Animation.AnimationListener{

		ViewHolderLocationOffer holder;

		public HideAnimationListener(ViewHolderLocationOffer holder){
			this.holder = holder;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// clearAnimation comes first, so the menu rests where the new layout params place it
			// rather than at the animation's end transform. Its left margin becomes 721 times
			// Xscale, beyond the 720 times Xscale width it is given.
			holder.listMenuRl.clearAnimation();
			RelativeLayout.LayoutParams layoutParamsMenu = new RelativeLayout.LayoutParams((int)(720f * ASSL.Xscale()), (int)(186f * ASSL.Yscale()));
			layoutParamsMenu.setMargins((int)(721f * ASSL.Xscale()), 0, 0, 0);
			holder.listMenuRl.setLayoutParams(layoutParamsMenu);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/** Keeps the list menu in its shown position once its show animation ends. */
	class ShowAnimationListener implements Animation.AnimationListener{

		ViewHolderLocationOffer holder;

		public ShowAnimationListener(ViewHolderLocationOffer holder){
			this.holder = holder;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Same as the hide listener except that the left margin becomes 389 times Xscale.
			holder.listMenuRl.clearAnimation();
			RelativeLayout.LayoutParams layoutParamsMenu = new RelativeLayout.LayoutParams((int)(720f * ASSL.Xscale()), (int)(186f * ASSL.Yscale()));
			layoutParamsMenu.setMargins((int)(389f * ASSL.Xscale()), 0, 0, 0);
			holder.listMenuRl.setLayoutParams(layoutParamsMenu);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	/**
	 * Straight-line distance in metres from Location.distanceTo. The two Location objects only
	 * carry the coordinates, and any exception leaves the result at 0.
	 */
	double distanceinmeter(LatLng start, LatLng end ) {
		double distance = 0;
		try{
			Location locationA = new Location("locationA");
			locationA.setLatitude(start.latitude);
			locationA.setLongitude(start.longitude);
			Location locationB = new Location("locationA");
			locationB.setLatitude(end.latitude);
			locationB.setLongitude(end.longitude);
			distance = locationA.distanceTo(locationB);
			
		} catch (Exception e) {
			e.printStackTrace();  
		}
		return distance;
	}


	/**
	 * Sends the favourite toggle for one outlet, with the access token from the MyPref
	 * preferences. An error reply is handled by its flag: 400 and 402 show fixed messages, 401
	 * logs the user out, 403 shows the server's error text, and other flags show a generic
	 * message. A log of "Location added to favourites" or "Location removed from favourites", in
	 * any case, sets isFavourite to 1 or 0; any other log text leaves it as it was but still
	 * redraws the button.
	 */
	public void favouriteBrandAsync(String brandId, String locationId, String flag){
		
		if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			try {
				Data.showLoadingDialog(getActivity(), "Loading...");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When no token is stored, an empty string is sent.
			SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			String acctoken = pref.getString("app_access_token", "");


			RestClient.getApiService(getActivity()).FavLocation(acctoken, brandId, locationId, flag, new Callback<String>() {
				@Override
				public void success(String s, Response response) {
					Log.v("Server response", "response = " + response);

					JSONObject jObj;

					try {
						 jObj = new JSONObject(s);

						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");
							
							if(flag == 400)
								ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
							else if(flag == 401)
								HomeActivity.logoutUser(getActivity());
							else if(flag == 402)
								ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
							else if(flag == 403){
								String message = jObj.getString("error");
								ApiCalls.dialogPopup(getActivity(), message);
							}
							else
								ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
						}
						else if (!jObj.isNull("log")) {
							String logMessage = jObj.getString("log");

							if (logMessage.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Location added to favourites".toLowerCase(Locale.getDefault())))
								Data.locationData.isFavourite = 1;
							else if (logMessage.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Location removed from favourites".toLowerCase(Locale.getDefault())))
								Data.locationData.isFavourite = 0;

							refreshFavourite();
							// The favourites tab fetches its list again when the hub shows it.
							Data.favoriteFetched = false;

						} else {
							// A reply with neither an error nor a log counts as a network error.
							ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
						}

					} catch (Exception e) {
						e.printStackTrace();
						ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
					}

					// The loading dialog closes after every success outcome, including a parse
					// failure caught above.
					Data.dismissLoadingDialog();
				}
				@Override
				public void failure(RetrofitError error) {
					Data.dismissLoadingDialog();
					// On a transport failure the dialog closes and Data.errorMessage is shown.
					ApiCalls.dialogPopup(getActivity(), Data.errorMessage);
				}
			});
		}
		else{
			// When offline, nothing is sent and the no-network popup shows Data.errorMessage.
			ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
		}
	}
	
	/**
	 * Adds one offer to the user's pocket. index is the offer's position in offersAL, and that
	 * offer is marked inPocket = 1 when the reply's log is "Offer added to pocket", in any case.
	 * Error flags are handled as in favouriteBrandAsync. A reply without a log makes getString
	 * throw JSONException, which shows the network error popup.
	 */
	public void addOfferToPocketAsync(String brandId, String locationId, String offerId, final int index){

		if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(getActivity(), "Saving...");

			SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			String acctoken = pref.getString("app_access_token", "");

			Log.e("brand_id -=-=", ", "+brandId);
			Log.e("offer_id -=-=", ", "+offerId);
			Log.e("locationId -=-=", ", "+locationId);

			RestClient.getApiService(getActivity()).AddOffer(acctoken, ""+offerId, ""+brandId, ""+locationId, new Callback<String>() {
				private JSONObject jObj;

				@Override
				public void success(String s, Response response) {

					try {
						jObj = new JSONObject(s);

						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");
							
							if(flag == 400)
								ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
							else if(flag == 401)
								HomeActivity.logoutUser(getActivity());
							else if(flag == 402)
								ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
							else if(flag == 403){
								String message = jObj.getString("error");
								ApiCalls.dialogPopup(getActivity(), message);
							}
							else
								ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
						}
						else {
							
							String log = jObj.getString("log");
							
							if ("Offer added to pocket".equalsIgnoreCase(log)) {
								ApiCalls.dialogPopup(getActivity(), "Offer added to pocket");
								// The index is read inside its own try: if offersAL no longer has
								// that position, the popup has still shown and only the inPocket
								// update and redraw are skipped.
								try {
									Data.locationData.offersAL.get(index).inPocket = 1;
									locationOffersAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else {
								ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
							}
						
						}

					} catch (JSONException e) {
						e.printStackTrace();
						ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
					}
					
					Data.dismissLoadingDialog();
				}
				@Override
				public void failure(RetrofitError error) {
					Data.dismissLoadingDialog();
					ApiCalls.dialogPopup(getActivity(), Data.errorMessage);
				}
			});
		}
		else{
			ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
		}
	}

	
	/**
	 * True when the device reports the camera system feature.
	 */
	public boolean isCameraAvailable() {
	    return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	
	/**
	 * Row adapter over Data.locationData.offersAL in which each row has a hidden action menu for
	 * redeem, pocket, share and terms, toggled by tapping the row. Each handler reads the tapped
	 * row's position from the ViewHolderLocationOffer in its view tag. All handlers share the
	 * HomeActivity.singleOpen gate, which drops further taps for 300 ms after one is handled.
	 */
	public class LocationOffersAdapter extends BaseAdapter{
		/**
		 * holder is reassigned by getView and by each click handler; the handlers take it from the
		 * clicked view's tag, so they act on the tapped row's idPos.
		 */
		LayoutInflater inflater = null; ViewHolderLocationOffer holder; Offer offer;
		public LocationOffersAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return Data.locationData.offersAL.size();
		}
		@Override
		public Offer getItem(int position) {
			return Data.locationData.offersAL.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever offersAL is reordered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			Log.e("LocationOffersAdapter", "getView" + position);

			// A new row view gets a new holder, stored in its own tag and in the tags of its
			// tappable parts. A recycled view reuses that holder, so idPos is set again below for
			// the new position.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.offers_list_item, null);
				holder = new ViewHolderLocationOffer();

				holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);

				holder.offerImage = (ImageView) convertView.findViewById(R.id.offerImage);
				holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);  holder.offerTitle.setTypeface(Data.mediumFont(getActivity()));
				holder.offerDesc = (TextView) convertView.findViewById(R.id.offerDesc);  holder.offerDesc.setTypeface(Data.lightFont(getActivity()));
				holder.offerValidTime = (TextView) convertView.findViewById(R.id.offerValidTime);  holder.offerValidTime.setTypeface(Data.lightFont(getActivity()));
				holder.offerExpiry = (TextView) convertView.findViewById(R.id.offerExpiry);  holder.offerExpiry.setTypeface(Data.lightFont(getActivity()));
				
				holder.mainLay = (RelativeLayout) convertView.findViewById(R.id.mainLay);
				holder.greyLayout = (RelativeLayout) convertView.findViewById(R.id.greyLayout);
				holder.listMenuRl = (RelativeLayout) convertView.findViewById(R.id.listMenuRl);

				holder.redeem = (RelativeLayout) convertView.findViewById(R.id.redeem);
				holder.addToPocket = (RelativeLayout) convertView.findViewById(R.id.addTooPocket);
				holder.shareToFacebook = (RelativeLayout) convertView.findViewById(R.id.shareToFacebook);
				holder.terms = (RelativeLayout)convertView.findViewById(R.id.termsandconditions);

				holder.mainLay.setTag(holder);
				holder.redeem.setTag(holder);
				holder.addToPocket.setTag(holder);
				holder.shareToFacebook.setTag(holder);
				holder.terms.setTag(holder);

				holder.relative.setLayoutParams(new LinearLayout.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
				ASSL.DoMagic(holder.relative);

				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolderLocationOffer) convertView.getTag();
			}
			
			offer = Data.locationData.offersAL.get(position);
			holder.idPos = position;

			
			holder.offerTitle.setText(offer.offerTitle);
			holder.offerDesc.setText(offer.offerDesc);
			// expiresOn is taken as UTC, shifted to local time and then formatted by
			// DateOperations.
			holder.offerExpiry.setText("Expiry: " + DateOperations.convertDate(DateOperations.utcToLocal(offer.expiresOn)));
			

			// Offers that DateOperations.fullDay treats as all-day show only the day text; the
			// others put the start and end times in AM/PM form before it.
			if(DateOperations.fullDay(offer.startTime, offer.endTime))
				 holder.offerValidTime.setText(offer.offerDayStr);
			else
				 holder.offerValidTime.setText( DateOperations.timeAMPM(offer.startTime) +" - "+ DateOperations.timeAMPM(offer.endTime) +", "+ offer.offerDayStr);

			
			// The grey overlay marks offers the user cannot afford, where brandPoints is below the
			// offer's minPoints. Example: 40 points against a minPoints of 50 shows it, and 50
			// against 50 hides it.
			if(Data.locationData.brandPoints < Data.locationData.offersAL.get(holder.idPos).minPoints)
				 holder.greyLayout.setVisibility(View.VISIBLE);
			else
				 holder.greyLayout.setVisibility(View.GONE);
			
			
			
			try {
				// Same http to https rewrite as setData, and the rewritten link is stored back in
				// the offer.
				offer.offerImage = offer.offerImage.replace("http://graph.facebook", "https://graph.facebook");
				if(!offer.offerImage.equalsIgnoreCase(""))
					ImageLoader.getInstance().displayImage(offer.offerImage,  holder.offerImage, UILOptions.options);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			if(offer.showMenu)
				holder.listMenuRl.setVisibility(View.VISIBLE);
			else
				holder.listMenuRl.setVisibility(View.GONE);


			
		
		 holder.mainLay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// singleOpen is set true here and cleared after 300 ms, so a second tap on any
					// row action within that time does nothing.
					if (!HomeActivity.singleOpen) {
						HomeActivity.singleOpen = true;
						
						holder = (ViewHolderLocationOffer) view.getTag();
						// The tapped row's menu is toggled and every other row's menu is closed,
						// so at most one menu is open.
						for (int i = 0; i < Data.locationData.offersAL.size(); i++) {
							if (i == holder.idPos) {
								if (Data.locationData.offersAL.get(i).showMenu)
									Data.locationData.offersAL.get(i).showMenu = false;
								else
									Data.locationData.offersAL.get(i).showMenu = true;
							}
							else
								Data.locationData.offersAL.get(i).showMenu = false;
						}
					
						LocationOffersAdapter.this.notifyDataSetChanged();
	
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								HomeActivity.singleOpen = false;
							}
						}, 300);
					}
				}
			});


			holder.terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!HomeActivity.singleOpen) {
						HomeActivity.singleOpen = true;
						holder = (ViewHolderLocationOffer) v.getTag();

						// Terms are shown for the tapped offer together with the brand name,
						// expiry, days, times and description; a ParseException from the time
						// format is only printed.
						String brand_name = Data.locationData.brandName;
						String expires_on = Data.locationData.offersAL.get(holder.idPos).expiresOn;
						String days_time = Data.locationData.offersAL.get(holder.idPos).offerDayStr;
						String start_time = Data.locationData.offersAL.get(holder.idPos).startTime;
						String end_time = Data.locationData.offersAL.get(holder.idPos).endTime;
						String offerDesc = Data.locationData.offersAL.get(holder.idPos).offerDesc;

						try {
							offerTermsAndConditions(getActivity(), Data.locationData.offersAL.get(holder.idPos).terms, brand_name, expires_on, days_time, start_time, end_time, offerDesc);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								HomeActivity.singleOpen = false;
							}
						}, 300);
					}
				}
			});
			
			
			if(offer.showMenu)
				holder.listMenuRl.setVisibility(View.VISIBLE);
			else
				holder.listMenuRl.setVisibility(View.GONE);
			
			
			holder.redeem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void
				onClick(View view) {
					
					if (!HomeActivity.singleOpen) {
						HomeActivity.singleOpen = true;
						
						holder = (ViewHolderLocationOffer) view.getTag();
						
						// Checks run in this order: fetcher present, location enabled, then the
						// time window, the day and the points; only when all three pass does
						// CheckUserDistanceAsync test the distance. Among the failures, points are
						// reported first, then the day, then the time.
						final Offer offerSelected = Data.locationData.offersAL.get(holder.idPos);
						if(Data.gps == null){
							Data.gps = new LocationFetcher((LocationUpdate) getActivity(), 1000, 1);
						}

						Log.e("Data.gps", "="+ Data.gps);
						
						
						if(Data.gps == null){
							// A fetcher that is still missing, or location turned off, opens
							// Data's settings alert instead of any check.
							Data.showSettingsAlert(getActivity());
						}
						else {
							if(Data.gps.isLocationEnabled(getActivity())){
								
								
								// This read runs 200 ms later, after the checks below have
								// finished; CheckUserDistanceAsync reads the position again on its
								// own.
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										if(Data.gps != null){
											Data.latitude = Data.gps.getLatitude();
											Data.longitude= Data.gps.getLongitude();
										}
									}
								}, 200);


								
								boolean inTime=true, validDay=true;
								
								try {
									Calendar calendar = Calendar.getInstance();
									int dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
									int hour = calendar.get(Calendar.HOUR_OF_DAY);
									int minute = calendar.get(Calendar.MINUTE);
									
									Log.e("dayOfWeek", "="+dayOfWeek);
									Log.e("hour", "="+hour);
									Log.e("minute", "="+minute);
									
									// Times are compared as minutes since midnight, with startTime
									// and endTime given as H:mm strings split on the colon.
									// Example: 14:05 is 845.
									int currentTimeMin = hour*60 + minute;
									
									Log.e("currentTimeMin", "=="+currentTimeMin);

									int startTimeMin = Integer.parseInt(offerSelected.startTime.split(":")[0])*60 + Integer.parseInt(offerSelected.startTime.split(":")[1]);
									int endTimeMin = Integer.parseInt(offerSelected.endTime.split(":")[0])*60 + Integer.parseInt(offerSelected.endTime.split(":")[1]);
									
									Log.e("startTimeMin", "=="+startTimeMin);
									Log.e("endTimeMin", "=="+endTimeMin);
									

									// When start is before end, the window lies within one day and
									// includes both ends. Otherwise the window wraps past
									// midnight: start 22:00 (1320) and end 02:00 (120) accept
									// 23:30 (1410) and 01:00 (60) but not 12:00 (720). When start
									// equals end, every minute is accepted.
									if(startTimeMin < endTimeMin){
										if(currentTimeMin >= startTimeMin && currentTimeMin <= endTimeMin){
											inTime = true;
											Log.e("in time", "== case 1");
										}
										else
											inTime = false;
									}
									else{
										if(((currentTimeMin >= startTimeMin) && currentTimeMin < 1440) || (currentTimeMin >= 0 && currentTimeMin <= endTimeMin)){
											inTime = true;
											Log.e("in time", "== case 2");
										}
										else
											inTime = false;
									}


									Log.e("offerSelected.daysAL", "="+offerSelected.daysAL);
									
									// dayOfWeek is Calendar's value, 1 for Sunday to 7 for
									// Saturday, and it is looked up in the offer's daysAL.
									if(offerSelected.daysAL.contains(dayOfWeek)){
										validDay = true;
										Log.e("day check true", "==");
									}
									else{
										Log.e("day check true", "==");
										validDay = false;
									}
									
								} catch (Exception e) {
									e.printStackTrace();
									inTime = true;
									validDay = true;
								}
								
								
								boolean pointsSatisfied = false;
								// Points must reach minPoints; an equal value is enough.
								if(Data.locationData.brandPoints >= offerSelected.minPoints)
									pointsSatisfied = true;
								else
									pointsSatisfied = false;
								
								
								Log.e("============inTime", "="+inTime);
								Log.e("============validDay", "="+validDay);
								if(inTime && validDay && pointsSatisfied) {
									Log.e("HomeActivity.screenOpen", "="+HomeActivity.screenOpen);
									new CheckUserDistanceAsync(offerSelected, Data.locationData.locationId).execute();
								}
								else if(!pointsSatisfied){
									ApiCalls.dialogPopup(getActivity(), "This offer can only be redeemed with minimum of "+offerSelected.minPoints+" points.");
								}
								else if(!validDay){
									ApiCalls.dialogPopup(getActivity(), "This offer is available on " + offerSelected.offerDayStr + ".");
								}
								else if(!inTime){
									ApiCalls.dialogPopup(getActivity(), "This offer can be redeemed only between "+ DateOperations.timeAMPM(offerSelected.startTime)
											+" - "+ DateOperations.timeAMPM(offerSelected.endTime) + ".");
								}
							}
							else{
								Data.showSettingsAlert(getActivity());
							}
						}
						
						
						// The event is logged on every accepted tap, whatever the outcome.
						FlurryAgent.logEvent("Location redeem pressed");


						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								HomeActivity.singleOpen = false;
							}
						}, 300);

					}
				}
			});
			
			
			holder.addToPocket.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					if (!HomeActivity.singleOpen) {
						HomeActivity.singleOpen = true;
						
						// inPocket 0 adds the offer and any other value removes it; the server
						// reply then sets inPocket and redraws the list.
						holder = (ViewHolderLocationOffer) view.getTag();
						
						Data.locationData.offersAL.get(holder.idPos).showAnim = false;
						if(Data.locationData.offersAL.get(holder.idPos).inPocket == 0){
							addOfferToPocketAsync(Data.locationData.brandId, Data.locationData.locationId, Data.locationData.offersAL.get(holder.idPos).offerId, holder.idPos);
							FlurryAgent.logEvent("Location add to pocket pressed");
						}
						else{
							deleteOfferFromPocketAsync(Data.locationData.locationId, Data.locationData.offersAL.get(holder.idPos).offerId, holder.idPos);
							FlurryAgent.logEvent("Location remove from pocket pressed");
						}


						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								HomeActivity.singleOpen = false;
							}
						}, 300);
					}
					
				}
			});

			holder.shareToFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!HomeActivity.singleOpen) {
						HomeActivity.singleOpen = true;
						
						holder = (ViewHolderLocationOffer) view.getTag();
						// The tapped offer and the brand name are stored in the statics before
						// HomeActivity.facebookShareClick starts the share.
						Offer offerSelected = Data.locationData.offersAL.get(holder.idPos);
						offerSelectedForPost = offerSelected;
						shareBrandName = Data.locationData.brandName;
						HomeActivity.facebookShareClick(getActivity());
						FlurryAgent.logEvent("Location Share to Facebook pressed");


						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								HomeActivity.singleOpen = false;
							}
						}, 300);
					}

				}
			});


			return convertView;
		}
	}
	
	/**
	 * Views of one offer row plus idPos, the row's current position in offersAL; the same holder
	 * object is the tag of the row and of each of its tappable parts.
	 */
	class ViewHolderLocationOffer{
		LinearLayout relative;
		ImageView offerImage;
		TextView offerTitle, offerDesc, offerValidTime, offerExpiry;
		RelativeLayout terms;
		RelativeLayout redeem, addToPocket, shareToFacebook;
		RelativeLayout mainLay;
		RelativeLayout greyLayout;
		RelativeLayout listMenuRl;
		int idPos;
	}





	/**
	 * Reports on the static out-of-range popup; returns false when there is none or the check
	 * throws.
	 */
	public boolean isDialogShowing() {
		boolean result = false;
		try {
			if (dialog != null) {
				result = dialog.isShowing();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Dismisses the static popup and drops it, so isDialogShowing reports false afterwards.
	 */
	public void dismissLoadingDialog() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			product.clicklabs.bistrocustomerapp.utils.Log.e("e", "=" + e);
		}
	}

	/**
	 * Same pair of checks as above, applied to the terms popup.
	 */
	public boolean isTermsDialogShowing() {
		boolean result = false;
		try {
			if (offerTermsAndConditions != null) {
				result = offerTermsAndConditions.isShowing();
			}
		} catch (Exception e) {
		}
		return result;
	}

	public void dismissTermsLoadingDialog() {
		try {
			if (offerTermsAndConditions != null) {
				offerTermsAndConditions.dismiss();
				offerTermsAndConditions = null;
			}
		} catch (Exception e) {
			product.clicklabs.bistrocustomerapp.utils.Log.e("e", "=" + e);
		}
	}

	/**
	 * Builds and shows the terms popup for one offer: the brand name, expiry, valid times and
	 * days, the description, and the terms HTML in a WebView. It is static, so any screen with an
	 * Activity can open it. The dialog is kept in the static field and in ApiCalls.TermsDialog.
	 */
	public static void offerTermsAndConditions(Activity activity, String offer_terms, String brand_name_text, String expires_on, String days_time, String start_time, String end_time, String offerDesc) throws ParseException {
		FlurryAgent.logEvent("Offer Terms and conditions");

		if (offerTermsAndConditions != null) {
			if (offerTermsAndConditions.isShowing()) {
				offerTermsAndConditions.dismiss();
			}
		}
		offerTermsAndConditions = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		offerTermsAndConditions.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
		offerTermsAndConditions.setContentView(R.layout.offer_terms_conditions);
		FrameLayout rv = (FrameLayout) offerTermsAndConditions.findViewById(R.id.rv);
		new ASSL(activity, rv, 1184, 720, true);
		WindowManager.LayoutParams params = offerTermsAndConditions.getWindow().getAttributes();
		params.dimAmount = 0.6f;

		offerTermsAndConditions.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		offerTermsAndConditions.setCancelable(false);
		offerTermsAndConditions.setCanceledOnTouchOutside(false);

		TextView brand_name = (TextView) offerTermsAndConditions.findViewById(R.id.offer_name);
		TextView termsHeading = (TextView) offerTermsAndConditions.findViewById(R.id.terms_conditions_text);
		TextView expiry = (TextView) offerTermsAndConditions.findViewById(R.id.Expiry);
		TextView daysTime = (TextView) offerTermsAndConditions.findViewById(R.id.days_time);
		TextView offerDescription = (TextView) offerTermsAndConditions.findViewById(R.id.offer_desc);

		expiry.setTypeface(Data.lightFont(activity));
		daysTime.setTypeface(Data.lightFont(activity));
		termsHeading.setTypeface(Data.mediumFont(activity));
		offerDescription.setTypeface(Data.mediumFont(activity));
		brand_name.setText(brand_name_text);
		WebView textTermsAndConditions = (WebView) offerTermsAndConditions.findViewById(R.id.text_fetch_terms_conditions);
		// Start and end times are parsed as 24-hour H:mm and shown as 12-hour hh:mm aa, so 18:30
		// becomes 06:30 PM in an English locale. A time that does not parse throws ParseException
		// to the caller after the dialog is built but before it is shown.
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("H:mm");
		SimpleDateFormat timeframe = new SimpleDateFormat("hh:mm aa");
		// expires_on is shown as given, without the UTC conversion that the row text applies.
		expiry.setText("Expires On: " + expires_on);
		String start_time_modified = timeframe.format(simpleDateformat.parse(start_time));
		String end_time_modified = timeframe.format(simpleDateformat.parse(end_time));
		daysTime.setText("Valid From " + start_time_modified + " to " + end_time_modified + " on " + days_time);
		offerDescription.setText(offerDesc);


		Button btnOk = (Button) offerTermsAndConditions.findViewById(R.id.btnOk);
		btnOk.setTypeface(Data.mediumFont(activity));
		brand_name.setTypeface(Data.mediumFont(activity));
		// The terms string is loaded as HTML text with an empty base URL.
		textTermsAndConditions.loadDataWithBaseURL("", offer_terms, "text/html", "UTF-8", "");


		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offerTermsAndConditions.dismiss();
			}
		});

		offerTermsAndConditions.show();
		ApiCalls.TermsDialog = offerTermsAndConditions;
	}


	/**
	 * Counterpart of addOfferToPocketAsync for removal. Only a log of "Offer deleted", in any
	 * case, shows the removed popup and sets the offer at index back to inPocket = 0; any other
	 * log text shows the network error popup.
	 */
	public void deleteOfferFromPocketAsync(String locationId, String offerId, final int index){

		if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {

			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(getActivity(), "Deleting...");

			SharedPreferences pref = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			String acctoken = pref.getString("app_access_token", "");

			Log.e("offer_id -=-=", ", "+offerId);
			Log.e("locationId -=-=", ", "+locationId);

			RestClient.getApiService(getActivity()).DeleteOffer(acctoken,""+offerId, ""+locationId, new Callback<String>() {
				private JSONObject jObj;

				@Override
				public void success(String s, Response response) {
					Log.e("request succesfull", "response = " + s);

					try {
						jObj = new JSONObject(s);
						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");
							
							if(flag == 400)
								ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
							else if(flag == 401)
								HomeActivity.logoutUser(getActivity());
							else if(flag == 402)
								ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
							else if(flag == 403){
								String message = jObj.getString("error");
								ApiCalls.dialogPopup(getActivity(), message);
							}
							else
								ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
						}
						else {
							
							String log = jObj.getString("log");
							
							if ("Offer deleted".equalsIgnoreCase(log)) {
								ApiCalls.dialogPopup(getActivity(), "Offer removed from pocket");
								try {
									Data.locationData.offersAL.get(index).inPocket = 0;
									locationOffersAdapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else {
								ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
							}
							
						
						}

					} catch (JSONException e) {
						e.printStackTrace();
						ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
					}

					// The loading dialog closes after every handled reply; in failure it closes
					// before the error popup.
					Data.dismissLoadingDialog();

				}
				@Override
				public void failure(RetrofitError error) {
					Data.dismissLoadingDialog();
					ApiCalls.dialogPopup(getActivity(), Data.errorMessage);
				}
			});
		}
		else{
			ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
		}
	}
	
}
