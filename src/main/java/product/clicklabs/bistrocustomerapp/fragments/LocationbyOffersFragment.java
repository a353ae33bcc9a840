/*
 * Shows a paged list of nearby offers returned by a global search request and lets the user open
 * one. The adapter reads searchNearbyOffers, which is pointed at the shared list
 * Data.mRestaurants, so each change to that list shows after a notify. searchData(true) empties
 * the list and reloads from offset zero behind a dialog. searchData(false) appends the next page
 * using the current list size as offset, and the scroll listener calls it when the last row is
 * visible and HomeActivity.nearbyTotalCount exceeds the loaded count. Tapping a row copies its
 * brand fields into HomeActivity statics and asks ApiCalls to fetch that brand's location data.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * Nearby Offers in Location screen
 *
 */
public class LocationbyOffersFragment extends Fragment {

	ImageView noFavImg;

	NearbyOffersAdapter nearbyOffersAdapter;

	PullToRefreshListView nearbyOffersList;

	RelativeLayout loadingLayout;

	/**
	 * Replaced by a reference to Data.mRestaurants in onCreateView and refreshData, so the adapter
	 * and the paging code share one list object rather than a copy.
	 */
	ArrayList<NearbyOffer> searchNearbyOffers = new ArrayList<NearbyOffer>();

	SharedPreferences prefs;

	LinearLayout frame;

	int favoriteTotalCount = 0;

	/**
	 * Text put into the header's noEntriesText when the server reports a total of zero.
	 */
	String searchText = "No results found";

	TextView noEntriesText;
	private Button back;

	/**
	 * Set by the success callback: true when HomeActivity.nearbyTotalCount is zero, false
	 * otherwise.
	 */
	Boolean searchFoundNull = false;

    ProgressBar load;

    int mLastFirstVisibleItem = 0;
    private int visibleThreshold = 5;
    /**
     * Only a touch scroll sets this, so the onScroll calls the list makes while laying out rows,
     * before the user has touched it, cannot start a page load.
     */
    private boolean userScrolled = false;


    @Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.nearby_offers_fragment, container, false);

		// Holds the access token that searchData sends with each request.
		prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

		frame = (LinearLayout) rootView.findViewById(R.id.frame);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ASSL.DoMagic(frame);
		nearbyOffersList = (PullToRefreshListView) rootView.findViewById(R.id.nearbyOffersList);
        load = (ProgressBar)rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);

        // The header and footer are added before setAdapter below, since older ListView versions
        // reject addHeaderView after an adapter is set.
        ListView listView = nearbyOffersList.getRefreshableView();
		// The header carries the no-results text and image. The footer below carries
		// loadingLayout, the spinner shown while a further page loads.
		RelativeLayout headerView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.no_entries_list_header_white, null);
		listView.addHeaderView(headerView);
		headerView.setLayoutParams(new ListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
		ASSL.DoMagic(headerView);

		LinearLayout footerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_loading_footer, null);
		listView.addFooterView(footerView);
		footerView.setLayoutParams(new ListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
		ASSL.DoMagic(footerView);

		loadingLayout = (RelativeLayout) footerView.findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.GONE);
		
		noEntriesText = (TextView) headerView.findViewById(R.id.noEntriesTV);
		noEntriesText.setTypeface(Data.mediumFont(getActivity()));
		noEntriesText.setTextColor(getActivity().getResources().getColor(R.color.red_bright));
		noEntriesText.setVisibility(View.GONE);

		noFavImg = (ImageView) headerView.findViewById(R.id.noFavImg);
		noFavImg.setVisibility(View.GONE);

		// From here on the adapter counts and reads Data.mRestaurants directly.
		searchNearbyOffers = Data.mRestaurants;

		nearbyOffersAdapter = new NearbyOffersAdapter();
		nearbyOffersList.setAdapter(nearbyOffersAdapter);
        // The back button belongs to the activity's layout, not this fragment's view, so each new
        // view of this fragment replaces its click listener.
        back = (Button) getActivity().findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("screen open is<><><><><><><>",""+HomeActivity.screenOpen);
                Data.Restaurant = "";
                Data.City = "";

                // Both branches show a dialog and close it 300 ms later, then reset HomeActivity's
                // fetched flags. The only difference is which flag is left true:
                // HistoryResultsFetched when the congratulations screen is open,
                // backResultsFetched otherwise.
                if(HomeActivity.screenOpen ==  ScreenOpen.congratulations){
                    try {
                        if (Data.isDialogShowing()) {
                            Data.dismissLoadingDialog();
                        }
                        // If showing the dialog throws, the stack trace is printed and the delayed
                        // flag reset is still posted.
                        Data.showLoadingDialog(HomeActivity.act, "Loading...");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Data.dismissLoadingDialog();
                            HomeActivity.HistoryResultsFetched = true;
                            HomeActivity.backResultsFetched = false;
                            HomeActivity.SearchResultsFetched = false;
                            HomeActivity.FeedResultsFetched = false;
                            HomeActivity.locationDataFetched = false;
                            HomeActivity.brandPointsFetched = false;
                            HomeActivity.RewardsDataFetched = false;
                            HomeActivity.PremiumHistoryFetched = false;


                        }
                    }, 300);
                }
                else {
                    try {
                        if (Data.isDialogShowing()) {
                            Data.dismissLoadingDialog();
                        }
                        Data.showLoadingDialog(HomeActivity.act, "Loading...");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Data.dismissLoadingDialog();
                            HomeActivity.backResultsFetched = true;
                            HomeActivity.HistoryResultsFetched = false;
                            HomeActivity.SearchResultsFetched = false;
                            HomeActivity.FeedResultsFetched = false;
                            HomeActivity.locationDataFetched = false;
                            HomeActivity.brandPointsFetched = false;
                            HomeActivity.RewardsDataFetched = false;
                            HomeActivity.PremiumHistoryFetched = false;
                        }
                    }, 300);
                }
            }
        });

		// Pull to refresh reloads from offset zero.
		nearbyOffersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				searchData(true);
				// The request is asynchronous, so this ends the pull indicator before the response
				// arrives. The callbacks call onRefreshComplete again when it does.
				nearbyOffersList.onRefreshComplete();

			}
		});
		
		nearbyOffersList.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fling and idle states leave the flag as it is. A fling always follows a touch
				// scroll, which has already set it.
				if(scrollState == SCROLL_STATE_TOUCH_SCROLL ){
					userScrolled = true;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Guards against the listener acting for any list other than this fragment's
				// refreshable one.
				if (view.getId() == nearbyOffersList.getRefreshableView().getId()) {
					 
		            view.getFirstVisiblePosition();
		        	
		            // load the next page once the user scrolls to the end and more results exist
		            int lastInScreen = firstVisibleItem + visibleItemCount;
		            // The counts include header and footer rows, so the footer coming into view is
		            // what makes lastInScreen reach totalItemCount. For example, with a total of
		            // 25 and 20 loaded a page is requested; once 25 are loaded the size test fails
		            // and paging stops.
		            if ((userScrolled) && (lastInScreen == totalItemCount) && (HomeActivity.nearbyTotalCount > Data.mRestaurants.size()) ) {

		            	// A load clears userScrolled, so one scroll asks for one page.
		            	userScrolled = false;
		            	searchData(false);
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
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Points the adapter's list at Data.mRestaurants again and redraws. The success callback calls
	 * it after each response.
	 */
	public void refreshData() {

		searchNearbyOffers = Data.mRestaurants;
		nearbyOffersAdapter.notifyDataSetChanged();
	}

	/**
	 * refresh true restarts the list behind a modal dialog; false appends a page behind the footer
	 * spinner. Both paths send the same request, and only the offset differs.
	 */
	public void searchData(final boolean refresh) {
		// When offline only the no-network popup shows. The list, flags and indicators stay
		// unchanged.
		if(AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
			if (refresh) {
                // This must run before the request is built, because the offset sent to the server
                // is read from this list's size. The adapter reads this list, so it is told at once.
                Data.mRestaurants.clear();
                nearbyOffersAdapter.notifyDataSetChanged();
                if(Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                try {
                    Data.showLoadingDialog(getActivity(),"Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
			} else {
				// Paging keeps the rows already loaded visible and shows only the footer spinner.
				loadingLayout.setVisibility(View.VISIBLE);
			}
			// An empty token is sent when none has been stored.
			String acctoken = prefs.getString("app_access_token",	"");

			// Stays empty when no city name is set or none of Data.cities has exactly that name;
			// the comparison is case-sensitive. When names repeat, the first match wins.
			String cityId = "";

			if(!HomeActivity.nearbyCityString.equalsIgnoreCase("")){
				for(int i=0;i<Data.cities.size();i++){
					if(Data.cities.get(i).CityName.equals(HomeActivity.nearbyCityString)){
						cityId = Data.cities.get(i).CityId;
						break;
					}
				}
			}

			Log.e("Size of list","zi>> "+Data.mRestaurants.size());

			// Longitude goes before latitude. The offset is the list size as a string, so with 20
			// rows loaded "20" is sent, and after a refresh cleared the list "0" is sent.
			RestClient.getApiService(getActivity()).GlobalSearch(acctoken, "" + Data.longitude, "" + Data.latitude, HomeActivity.nearbySearchString, "" + Data.mRestaurants.size(), cityId, "", new Callback<String>() {
				private JSONObject jObj;

				@Override
				public void success(String s, Response response) {
					Log.e("Server response", "my first response response = " + s);

					try {
						jObj = new JSONObject(s);

						// Any non-null "error" key marks a failure, whatever the flag. A 401 logs
						// the user out; the other flags show a popup. If "flag" is missing, getInt
						// throws and the outer catch shows the server error popup.
						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");

							String message = jObj.getString("error");

							if (flag == 400) {
								ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
							} else if (flag == 401) {
								HomeActivity.logoutUser(getActivity());
							} else if (flag == 402) {
								ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
							} else if (flag == 403) {
								ApiCalls.dialogPopup(getActivity(), message);
							} else {
								ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
							}
						}
						else{
                            JSONArray joffers;
                            // A missing or non-array "data" counts as no rows, yet total_length is
                            // still read below.
                            try{
                                joffers = jObj.getJSONArray("data");
                            }
                            catch (Exception e){
                                joffers = null;
                            }
                            if(joffers != null) {
                                if (joffers.length() > 0) {
                                    for (int i = 0; i < joffers.length(); i++) {
                                        JSONObject joffer = joffers.getJSONObject(i);


                                        String locationId = joffer.getString("location_id");
                                        String brandId = joffer.getString("brand_id");
                                        String brandName = joffer.getString("brand_name");
                                        String brandImage = joffer.getString("brand_image");
                                        if (brandImage.equals("")) {

                                        }
                                        String offerTitle = joffer.getString("offer_title");
                                        String distance = joffer.getString("distance");

                                        // The empty strings fill fields this response does not
                                        // carry. offerId and expireDate, which the tap handler
                                        // reads, come only from this object.
                                        NearbyOffer searchOffer = new NearbyOffer(locationId, brandId, brandName, brandImage, offerTitle, "", "", distance, "");
                                        // Rows are skipped as duplicates only as far as
                                        // NearbyOffer's equals treats them as equal, which matters
                                        // when pages overlap.
                                        if (!Data.mRestaurants.contains(searchOffer)) {
                                            Data.mRestaurants.add(searchOffer);
                                        }

                                        Log.e("Size of list", "zi>> " + Data.mRestaurants.size());
                                    }
                                }
                            }

                            try{
								// If total_length is missing, the earlier total stays in place and
								// still governs paging and the no-results text.
								HomeActivity.nearbyTotalCount = jObj.getInt("total_length");
							} catch (Exception e) {
								e.printStackTrace();
							}

							Log.e("nearbyTotalCount=", "=" + HomeActivity.nearbyTotalCount);

						}
					} catch (Exception e) {
						// After a parse error the code below still runs, so the rows parsed before
						// the error are shown and every loading indicator is cleared.
						e.printStackTrace();
						ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
					}

					// A total of zero sets searchFoundNull and shows the no-results text. The list is
					// redrawn in both cases.
					if (HomeActivity.nearbyTotalCount == 0) {
						searchFoundNull = true;
						noEntriesText.setText(searchText);
						noEntriesText.setVisibility(View.VISIBLE);
					} else {
						searchFoundNull = false;
						noEntriesText.setVisibility(View.GONE);
					}
					// Runs on the main thread, as Retrofit's Android callbacks do, so the adapter
					// may be notified here directly.
					refreshData();
					nearbyOffersList.onRefreshComplete();
					Data.dismissLoadingDialog();
					loadingLayout.setVisibility(View.GONE);
				}

				@Override
				public void failure(RetrofitError error) {
					// Clears both indicators, whichever kind of load was started. After a failed
					// refresh the list stays empty, because it was cleared before the request.
					nearbyOffersList.onRefreshComplete();
					loadingLayout.setVisibility(View.GONE);
					Data.dismissLoadingDialog();
					ApiCalls.dialogNoNetPopup(getActivity(),Data.errorMessage);
				}
			});
		} else {
			ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
		}
	}

	/**
	 * idPos records the row's position, so the click handler can find its offer through the view
	 * tag rather than a captured variable.
	 */
	class ViewHolderNearbyOffer {
		ImageView brandImage, locIcon;
		TextView brandName, offerTitle, offerDistance;
		LinearLayout relative;
		int idPos;
	}

	/**
	 * The holder field is shared by every row and is overwritten on each getView call. The click
	 * handler therefore reads the holder back from the clicked view's tag before using it.
	 */
	public class NearbyOffersAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		ViewHolderNearbyOffer holder;

		public NearbyOffersAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reflects Data.mRestaurants, since searchNearbyOffers refers to that same list.
			return searchNearbyOffers.size();
		}

		@Override
		public NearbyOffer getItem(int position) {
			return searchNearbyOffers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their holder. Every view property set below must therefore be
			// set on each call, or a previous row's state leaks through.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.nearby_offers_list_item, null);
				holder = new ViewHolderNearbyOffer();

				holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);

				holder.brandImage = (ImageView) convertView.findViewById(R.id.brandImage);

				holder.brandName = (TextView) convertView.findViewById(R.id.brandName);
				holder.brandName.setTypeface(Data.mediumFont(getActivity()));

				holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);
				holder.offerTitle.setTypeface(Data.lightFont(getActivity()));

				holder.locIcon = (ImageView) convertView.findViewById(R.id.locIcon);

				holder.offerDistance = (TextView) convertView.findViewById(R.id.offerDistance);
				holder.offerDistance.setTypeface(Data.mediumFont(getActivity()));

				holder.relative.setLayoutParams(new ListView.LayoutParams(720, 190));
				// The click handler reads this tag from the clicked view. The tag on convertView
				// serves recycling.
				holder.relative.setTag(holder);
				ASSL.DoMagic(holder.relative);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderNearbyOffer) convertView.getTag();
			}

			final NearbyOffer nearbyOffer = searchNearbyOffers.get(position);

			// Resets visibility that a recycled row may have hidden before the branches below
			// decide.
			holder.locIcon.setVisibility(View.VISIBLE);
			holder.offerDistance.setVisibility(View.VISIBLE);

			// Distance is in metres. For example "1500" becomes 1.5 and shows "1.5 kms", "1000"
			// becomes 1.0 and shows "1 km" because it is not above 1, and "450.6" shows "451 m".
			// Without a GPS helper or with location disabled, the icon is hidden and the text
			// cleared.
			if (Data.gps == null) {
				holder.offerDistance.setText("");
				holder.locIcon.setVisibility(View.GONE);
				Log.e("Data.gps ", "= null");
			} else if (nearbyOffer.distance != null) {
				if (Data.gps.isLocationEnabled(getActivity())) {
					if (!"".equalsIgnoreCase(nearbyOffer.distance)) {
						double dist = Double.parseDouble(nearbyOffer.distance);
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
				// A null distance hides the text view too, whereas an empty distance only clears
				// the text.
				holder.locIcon.setVisibility(View.GONE);
				holder.offerDistance.setVisibility(View.GONE);
			}

			holder.idPos = position;
			holder.brandName.setText(nearbyOffer.brandName);
			holder.offerTitle.setText(nearbyOffer.offerTitle);

			try {
				// The rewritten URL is stored back into the offer, so the tap handler passes the
				// https form on to HomeActivity.brandImage.
				nearbyOffer.brandImage = nearbyOffer.brandImage.replace("http://graph.facebook", "https://graph.facebook");
				if (!nearbyOffer.brandImage.equalsIgnoreCase(""))
					ImageLoader.getInstance().displayImage(nearbyOffer.brandImage, holder.brandImage, UILOptions.options);
				else
					holder.brandImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Alternates two backgrounds by position parity, so neighbouring rows differ.
			if (position % 2 == 0)
				holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white);
			else
				holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white_inv);

			holder.relative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					holder = (ViewHolderNearbyOffer) view.getTag();


					String expirydate = searchNearbyOffers.get(holder.idPos).expireDate;
					DateOperations.utcToLocal(expirydate);
					try {

						HomeActivity.offerPosition = holder.idPos;
						// HomeActivity.singleOpen is a static shared with other screens. A second
						// tap within 300 ms is ignored, so it cannot start a second fetch.
						if(!HomeActivity.singleOpen){
							HomeActivity.singleOpen = true;
							HomeActivity.brandId = searchNearbyOffers.get(holder.idPos).brandId;
							HomeActivity.brandName =searchNearbyOffers.get(holder.idPos).brandName;
							HomeActivity.brandImage = searchNearbyOffers.get(holder.idPos).brandImage;
							// Passes brand id, location id, offer id and brand name. The location
							// id comes from this search row, not from the brand.
							ApiCalls.fetchBrandLocationData(getActivity(), HomeActivity.brandId,searchNearbyOffers.get(holder.idPos).locationId,searchNearbyOffers.get(holder.idPos).offerId,searchNearbyOffers.get(holder.idPos).brandName);
							FlurryAgent.logEvent("Main offers location pressed");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									HomeActivity.singleOpen = false;
								}
							}, 300);
						}

					}
					catch (Exception e) {
						// Repeats the same steps, without the analytics event, and acts only when
						// singleOpen is still false.
						Log.e("e", "=" + e);

						HomeActivity.offerPosition = holder.idPos;
						if(!HomeActivity.singleOpen){
							HomeActivity.singleOpen = true;
							HomeActivity.brandId = searchNearbyOffers.get(holder.idPos).brandId;
							HomeActivity.brandName =searchNearbyOffers.get(holder.idPos).brandName;
							HomeActivity.brandImage = searchNearbyOffers.get(holder.idPos).brandImage;
							ApiCalls.fetchBrandLocationData(getActivity(), HomeActivity.brandId,searchNearbyOffers.get(holder.idPos).locationId,searchNearbyOffers.get(holder.idPos).offerId,searchNearbyOffers.get(holder.idPos).brandName);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									HomeActivity.singleOpen = false;
								}
							}, 300);
						}

				}
				}
			});

			// The same view is returned whether it was inflated or recycled.
			return convertView;
		}
	}

}
