/*
 * Shows one of three offer lists in a single pull-to-refresh list: nearby offers, favourite
 * locations or top deals, chosen by mode, which must be set with setMode before onCreateView runs.
 * onCreateView first tries a response cached in the "MyPref" SharedPreferences under a key for the
 * current mode, and it calls the server only when that key is empty. Each network callback parses
 * the JSON into a shared list in Data, stores the response for the next start, and calls
 * refreshData, which copies the list for the current mode into localNearbyOffers, the list the
 * adapter draws. Scrolling to the bottom loads further nearby or favourite pages, using the number
 * of items already held as the offset and the server's total to stop. Tapping a row writes the
 * chosen brand into static HomeActivity fields and asks ApiCalls to load that location.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.InviteFriends;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.common.JSONParserClass;
import product.clicklabs.bistrocustomerapp.enums.Mode;
import product.clicklabs.bistrocustomerapp.enums.NearbySearchMode;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * A single list view, adapter and set of header and footer views serve all three modes. Only mode
 * decides which Data list is copied into localNearbyOffers, which cache key is read and which
 * request is sent. Most state lives in static fields of Data and HomeActivity, so the loaders here
 * and other screens read and change the same lists.
 */
public class NearbyOffersFragment extends Fragment {

    /**
     * Chooses the data set, the cache key and the loader used in onCreateView, on pull to refresh,
     * on scroll and on click. When it is null, refreshData falls back to the top deals list and an
     * error text.
     */
    Mode mode;

    /**
     * Public so other code can reach the pull-to-refresh wrapper. The real ListView that takes the
     * header, the footer and the scroll listener is its getRefreshableView().
     */
    public PullToRefreshListView nearbyOffersList;
    NearbyOffersAdapter nearbyOffersAdapter;
    SharedPreferences prefs;
    /**
     * The rows the adapter draws. refreshData rebuilds it from Data.nearbyOffers,
     * Data.favouriteLocations or Data.topDeals, and search rebuilds it from Data.nearbyOffers.
     * Clearing it therefore never drops server data; it is also cleared when a load ends with no
     * results.
     */
    ArrayList<NearbyOffer> localNearbyOffers = new ArrayList<NearbyOffer>();
    /**
     * loadingLayout sits in the list footer and is shown only while a next page is loading. A
     * refresh load uses the blocking dialog instead.
     */
    RelativeLayout loadingLayout, location_search_layout;
    /**
     * noEntriesText sits in the list header and shows either a waiting text or a no-results text.
     * refreshData shows it only when localNearbyOffers ends up empty.
     */
    TextView noEntriesText;
    ImageView noFavImg;
    ProgressBar load;
    LinearLayout frame;
    Button slider, searchBtn, back;
    EditText searchET;
    RelativeLayout mainOffersLayout;

    Fragment fragment;

    /**
     * The nearby total the server reports in offers_length. Paging goes on while it is above
     * Data.nearbyOffers.size(). It is static, so every instance and any outside reader share one
     * value, and it survives a new fragment.
     */
    public static int nearbyTotalCount = 0;
    /**
     * The favourites total read from favourites_length. It gates favourite paging and decides
     * between showing rows and the empty favourites image. It starts at 0 in each new instance.
     */
    int favoriteTotalCount = 0;
    /**
     * Shown in the header when a nearby load reports a total of 0.
     */
    String searchText = "No results found";
    /**
     * Set true when the last nearby load reported zero offers, so refreshData keeps showing
     * searchText instead of the waiting text. Set false again by a load with a positive total.
     */
    Boolean searchFoundNull = false;
    /**
     * Looked up in the activity's view tree, not in this fragment's layout, so it is null if the
     * host layout has no citiesList. Each nearby parse gives it a new CitiesAdapter.
     */
    ListView citiesList;

    /**
     * Creates the fragment with an empty argument bundle. The mode parameter is not stored, so the
     * caller must also call setMode before the view is created.
     */
    public static NearbyOffersFragment newInstance(Mode mode) {
        NearbyOffersFragment fragment = new NearbyOffersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Has to run before onCreateView, which reads mode to choose the cache and the first load.
     * Changing it later takes effect at the next refresh, scroll or click.
     */
    public void setMode(Mode m) {
        mode = m;
    }

    public NearbyOffersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nearby_offers_fragment, container, false);

        // MyPref holds the access token, the device token and the three cached responses this
        // fragment reads and writes.
        prefs = getActivity().getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);

        frame = (LinearLayout) rootView.findViewById(R.id.frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ASSL.DoMagic(frame);

        nearbyOffersList = (PullToRefreshListView) rootView.findViewById(R.id.nearbyOffersList);
        load = (ProgressBar) rootView.findViewById(R.id.load);
        load.setVisibility(View.GONE);
        // The header and the footer are added to the inner ListView. Adapter positions therefore
        // start at 0 below the header, while the scroll listener's totalItemCount includes these
        // extra rows.
        ListView listView = nearbyOffersList.getRefreshableView();
        // The header holds noEntriesText and noFavImg, both hidden until a load or refreshData
        // decides the list is empty.
        RelativeLayout headerView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.no_entries_list_header_white, null);
        listView.addHeaderView(headerView);
        headerView.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(headerView);

        // The footer holds loadingLayout, the spinner shown while a next page of nearby offers or
        // favourites is being appended.
        LinearLayout footerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_loading_footer, null);
        listView.addFooterView(footerView);
        footerView.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
        ASSL.DoMagic(footerView);

        fragment = new Fragment();
        loadingLayout = (RelativeLayout) footerView.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);

        noEntriesText = (TextView) headerView.findViewById(R.id.noEntriesTV);
        noEntriesText.setTypeface(Data.mediumFont(getActivity()));
        noEntriesText.setTextColor(getActivity().getResources().getColor(R.color.red_bright));
        noEntriesText.setVisibility(View.GONE);

        noFavImg = (ImageView) headerView.findViewById(R.id.noFavImg);
        noFavImg.setVisibility(View.GONE);

        // The adapter reads localNearbyOffers, which stays empty until the cache or a load below
        // fills it.
        nearbyOffersAdapter = new NearbyOffersAdapter();
        nearbyOffersList.setAdapter(nearbyOffersAdapter);

        // Pull to refresh reloads the current mode only when neither search field in HomeActivity
        // is active; otherwise the pull's spinner is stopped at once.
        nearbyOffersList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Top deals have no paging, so a pull reloads the whole list behind the blocking
                // dialog shown by fetchTopDeals.
                if (mode == Mode.topDeals) {
                    if (((HomeActivity) getActivity()).searchResEdit() == null &&
                            ((HomeActivity) getActivity()).searchCityEdit() == null) {
                        fetchTopDeals();
                    } else {
                        nearbyOffersList.onRefreshComplete();
                    }
                } else if (mode == Mode.favourite) {
                    if (((HomeActivity) getActivity()).searchResEdit() == null &&
                            ((HomeActivity) getActivity()).searchCityEdit() == null) {
                        // true clears Data.favouriteLocations and shows the dialog, so the
                        // request's offset is 0.
                        fetchFavorite(true);
                    } else {
                        nearbyOffersList.onRefreshComplete();
                    }
                } else if (mode == Mode.nearby) {
                    if (((HomeActivity) getActivity()).searchResEdit() == null &&
                            ((HomeActivity) getActivity()).searchCityEdit() == null) {
                        // Resetting the search mode and both strings makes this an unfiltered
                        // reload. It also lets the scroll listener page again, since that listener
                        // pages only in NearbySearchMode.ALL.
                        HomeActivity.nearbySearchMode = NearbySearchMode.ALL;
                        HomeActivity.nearbySearchString = "";
                        HomeActivity.nearbyCityString = "";
                        // true clears Data.nearbyOffers before the request is built, so the offset
                        // sent is 0 and the first page replaces the old list.
                        offersData(true);
                        ((HomeActivity) getActivity()).emptySearchBar();
                    } else {
                        nearbyOffersList.onRefreshComplete();
                    }
                }
            }
        });
        citiesList = (ListView) getActivity().findViewById(R.id.citiesList);
        // Pages in more rows when a user-started scroll reaches the bottom. Each branch checks its
        // own total against the number of items held, so no request is sent once everything is
        // loaded.
        nearbyOffersList.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a touch scroll arms userScrolled, so a scroll done by code, such as the
                // setSelection call in onCreateView, does not load a page by itself.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }

            }

            @Override
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                if (view.getId() == nearbyOffersList.getRefreshableView().getId()) {
                    // lastItem equals totalItemCount when the last entry, the footer, is on
                    // screen. Example: with 10 entries counting the header and the footer, first
                    // visible 6 and 4 visible gives 10, so a load may start.
                    int lastItem = firstVisibleItem + visibleItemCount;

                    if (mode == Mode.nearby) {

                        // userScrolled is cleared before each load, and the load methods clear it
                        // again, so one drag to the bottom sends at most one request.
                        if (userScrolled && lastItem == totalItemCount) {
                            // Example: offers_length 45 with 20 offers held means more pages
                            // remain. Once 45 are held the check fails and no further request is
                            // sent.
                            if (nearbyTotalCount > Data.nearbyOffers.size()) {
                                Log.e("TAG", "<><><><><><><><><><><><>");
                                // Pages only the unfiltered list while both HomeActivity search
                                // fields return null. The SEARCH branch does nothing.
                                if (HomeActivity.nearbySearchMode == NearbySearchMode.ALL &&
                                        ((HomeActivity) getActivity()).searchResEdit() == null &&
                                        ((HomeActivity) getActivity()).searchCityEdit() == null) {

                                    userScrolled = false;
                                    // false appends: the request's offset is
                                    // Data.nearbyOffers.size(), for example 20 when 20 offers are
                                    // held. The footer spinner shows instead of the dialog.
                                    offersData(false);
                                    ((HomeActivity) getActivity()).emptySearchBar();

                                } else if (HomeActivity.nearbySearchMode == NearbySearchMode.SEARCH &&
                                        ((HomeActivity) getActivity()).searchResEdit() == null &&
                                        ((HomeActivity) getActivity()).searchCityEdit() != null) {

                                }
                            }
                        }
                    } else if (mode == Mode.favourite) {
                        if (userScrolled && lastItem == totalItemCount) {
                            // Favourites page the same way, with favoriteTotalCount against
                            // Data.favouriteLocations.size() and both search fields required to be
                            // null.
                            if (favoriteTotalCount > Data.favouriteLocations.size() &&
                                    ((HomeActivity) getActivity()).searchResEdit() == null &&
                                    ((HomeActivity) getActivity()).searchCityEdit() == null) {
                                userScrolled = false;
                                fetchFavorite(false);

                            }
                        }
                    } else if (mode == Mode.topDeals) {
                        if (userScrolled && lastItem == totalItemCount) {

                        }
                    }
                }
            }
        });


        // Only an empty cache triggers a server load here. Otherwise the cached answer is shown at
        // once, and a pull to refresh is needed to get fresh nearby or favourite data.
        if (mode == Mode.nearby) {
            cacheNearby = prefs.getString("cacheNearbyResponse", "");
            if (!cacheNearby.equals("")) {
                cachedDataNearby();
            } else {
                offersData(true);
            }
        } else if (mode == Mode.favourite) {
            // equalsIgnoreCase with an empty string is true only for an empty value, so this is
            // the same test as the nearby branch.
            cacheFav = prefs.getString("cacheFavResponse", "");
            if (!cacheFav.equalsIgnoreCase("")) {
                cachedDataFavourite();
            } else {
                fetchFavorite(true);
            }
        } else if (mode == Mode.topDeals) {
            // cachedDataTopDeals itself falls back to fetchTopDeals when the cached answer holds
            // an error.
            cacheTopDeals = prefs.getString("cacheTopDealResponse", "");
            if (!cacheTopDeals.equalsIgnoreCase("")) {
                cachedDataTopDeals();
            } else {
                fetchTopDeals();
            }
        }
        // Restores the row last tapped, which the click handler stores in
        // HomeActivity.offerPosition. Any exception here is caught so the view is still returned.
        try {
            if (mode == Mode.nearby)
                nearbyOffersList.getRefreshableView().setSelection(HomeActivity.offerPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * The last nearby response read from MyPref. onCreateView and cachedDataNearby overwrite it.
     */
    String cacheNearby = "";

    int mLastFirstVisibleItem = 0;

    /**
     * idPos records which position a row view currently shows, so the click listener can find the
     * offer even after the view is recycled for another row.
     */
    class ViewHolderNearbyOffer {
        LinearLayout relative;
        ImageView brandImage, locIcon;
        TextView brandName, offerDistance, offerTitle;
        int idPos;
    }

    /**
     * Draws localNearbyOffers as brand rows with distance. The holder field is shared by every
     * getView call and every click listener, so listeners read the holder back from the clicked
     * view's tag instead of using the field as it was at bind time.
     */
    public class NearbyOffersAdapter extends BaseAdapter {

        ViewHolderNearbyOffer holder;
        LayoutInflater inflater = null;

        public NearbyOffersAdapter() {
            // Needs an attached activity, which is why the adapter is built in onCreateView rather
            // than at field creation.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Only real offers are counted. The ListView adds the header and the footer around
            // these rows itself.
            return localNearbyOffers.size();
        }

        @Override
        public NearbyOffer getItem(int position) {
            return localNearbyOffers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever localNearbyOffers is rebuilt
            // or filtered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view gets its holder, fonts and fixed row size once. A recycled view only
            // has its holder read back from the tag.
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
                // Tagging relative as well as convertView lets the click listener, which receives
                // relative as v, reach the same holder.
                holder.relative.setTag(holder);
                ASSL.DoMagic(holder.relative);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderNearbyOffer) convertView.getTag();
            }

            // position is already relative to the adapter; the ListView removes the header before
            // calling getView, so it indexes localNearbyOffers directly.
            final NearbyOffer nearbyOffer = localNearbyOffers.get(position);
            // Both distance views are made visible first because a recycled row may have hidden
            // them while showing a previous offer.
            holder.locIcon.setVisibility(View.VISIBLE);
            holder.offerDistance.setVisibility(View.VISIBLE);

            // With no GPS helper the distance text is blanked and the icon hidden, while the text
            // view itself stays visible.
            if(Data.gps == null) {
                holder.offerDistance.setText("");
                holder.locIcon.setVisibility(View.GONE);
                Log.e("Data.gps ", "= null");
            } else if (nearbyOffer.distance!= null) {
                // With location services off, the server distance is not shown even when present.
                if (Data.gps.isLocationEnabled(getActivity())) {
                    if (!"".equalsIgnoreCase(nearbyOffer.distance)) {
                        // The distance string is treated as meters: values up to 999 are shown in
                        // meters and larger ones are divided by 1000 for kilometres.
                        double dist = Double.parseDouble(nearbyOffer.distance);

                        // Example: 1500 becomes 1.5 and reads "1.5 kms". 1000 becomes 1.0, which
                        // is not above 1, so it reads "1 km" since "#.#" drops the zero. 999 stays
                        // in meters as "999 m".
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
                            // The "#" pattern rounds to whole meters, so 250.6 reads "251 m".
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

            holder.idPos = position;
            holder.brandName.setText(nearbyOffer.brandName);
            holder.offerTitle.setText(nearbyOffer.offerTitle);


            try {
                // Images on the Facebook Graph host are switched to https before loading, and the
                // rewritten URL is stored back into the offer so later binds reuse it. Any
                // exception is caught so one bad row does not stop the rest of the binding.
                nearbyOffer.brandImage = nearbyOffer.brandImage.replace("http://graph.facebook", "https://graph.facebook");
                // An empty URL shows the placeholder drawable, which also clears a brand image
                // left in a recycled view.
                if (!nearbyOffer.brandImage.equalsIgnoreCase(""))
                    ImageLoader.getInstance()
                            .displayImage(nearbyOffer.brandImage, holder.brandImage, UILOptions.options);
                else {
                    holder.brandImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Even positions use the white selector and odd ones the inverted one, giving
            // alternating rows. The colours follow the position, so they shift after a search
            // filters the list.
            if (position % 2 == 0) {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white);
            } else {
                holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white_inv);
            }

            // A new listener is set on each bind. It reads the holder from v's tag because the
            // adapter's holder field points at whichever row was bound last.
            holder.relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder = (ViewHolderNearbyOffer) v.getTag();

                    DateOperations.utcToLocal(localNearbyOffers.get(holder.idPos).expireDate);

                    // Records the tab as 0, 1 or 2 for nearby, favourite and top deals, alongside
                    // offerPosition, so the host can return to the same tab and row.
                    if (mode == Mode.nearby) {
                        HomeActivity.mainOffersTabSelected = 0;
                    } else if (mode == Mode.favourite) {
                        HomeActivity.mainOffersTabSelected = 1;
                    } else if (mode == Mode.topDeals) {
                        HomeActivity.mainOffersTabSelected = 2;
                    }


                    try {
                        HomeActivity.offerPosition = holder.idPos;
                        // singleOpen blocks more taps for 300 ms after the first one starts a
                        // load, so a double tap does not open the location twice.
                        if (!HomeActivity.singleOpen) {
                            HomeActivity.singleOpen = true;
                            HomeActivity.brandId = localNearbyOffers.get(holder.idPos).brandId;
                            HomeActivity.brandName = localNearbyOffers.get(holder.idPos).brandName;
                            HomeActivity.brandImage = localNearbyOffers.get(holder.idPos).brandImage;

                            // Only top deals send an offer id. Favourite and nearby rows send an
                            // empty one, and favourite rows also carry an empty brandId, since
                            // fetchFavorite builds them without one.
                            if (mode == Mode.topDeals) {
                                ApiCalls.fetchBrandLocationData(getActivity(),
                                        HomeActivity.brandId,
                                        localNearbyOffers.get(holder.idPos).locationId,
                                        localNearbyOffers.get(holder.idPos).offerId,
                                        localNearbyOffers.get(holder.idPos).brandName);
                            } else if (mode == Mode.favourite || mode == Mode.nearby) {
                                ApiCalls.fetchBrandLocationData(getActivity(),
                                        HomeActivity.brandId,
                                        localNearbyOffers.get(holder.idPos).locationId,
                                        "",
                                        localNearbyOffers.get(holder.idPos).brandName);
                            }
                            FlurryAgent.logEvent("Main offers location pressed");
                            // The Handler is created on the UI thread, so the reset runs there 300
                            // ms later and opens the gate for the next tap.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.singleOpen = false;
                                }
                            }, 300);
                        }
                    } catch (Exception e1) {
                        Log.e("e", "=" + e1);
                        HomeActivity.offerPosition = holder.idPos;
                        if (!HomeActivity.singleOpen) {
                            HomeActivity.singleOpen = true;
                            HomeActivity.brandId = localNearbyOffers.get(holder.idPos).brandId;
                            HomeActivity.brandName = localNearbyOffers.get(holder.idPos).brandName;
                            HomeActivity.brandImage = localNearbyOffers.get(holder.idPos).brandImage;

                            if (mode == Mode.topDeals) {
                                ApiCalls.fetchBrandLocationData(getActivity(),
                                        HomeActivity.brandId,
                                        localNearbyOffers.get(holder.idPos).locationId,
                                        localNearbyOffers.get(holder.idPos).offerId,
                                        localNearbyOffers.get(holder.idPos).brandName);
                            } else if (mode == Mode.favourite || mode == Mode.nearby) {
                                ApiCalls.fetchBrandLocationData(getActivity(),
                                        HomeActivity.brandId,
                                        localNearbyOffers.get(holder.idPos).locationId,
                                        "",
                                        localNearbyOffers.get(holder.idPos).brandName);
                            }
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
            return convertView;
        }

        // Filters nearby offers by brand name, offer title or address
        public int search(String charText) {
            // Returns the number of rows now shown. In other modes nothing is filtered and the
            // current size is returned. This local shadows the static nearbyTotalCount, so
            // searching never changes the paging total.
            int nearbyTotalCount;
            if (mode == Mode.nearby) {
                // Matching ignores case because both sides are lowered with the default locale.
                // Example: "cafe" matches a brand named "Cafe Blue" through "cafe blue".
                charText = charText.toLowerCase(Locale.getDefault());
                localNearbyOffers.clear();
                // Empty text restores every nearby offer held, not only the ones shown before the
                // search.
                if (charText.length() == 0) {
                    localNearbyOffers.addAll(Data.nearbyOffers);
                } else {
                    for (NearbyOffer nearbyOffer : Data.nearbyOffers) {
                        // A match on any one of the three fields is enough. The filter only sees
                        // offers already loaded and sends no request.
                        if (nearbyOffer.brandName.toLowerCase(Locale.getDefault()).contains(charText) ||
                                nearbyOffer.offerTitle.toLowerCase(Locale.getDefault()).contains(charText) ||
                                nearbyOffer.address.toLowerCase(Locale.getDefault()).contains(charText)) {
                            localNearbyOffers.add(nearbyOffer);
                        }
                    }
                }
                // The redraw happens inside this branch, so the list is not redrawn in other
                // modes.
                notifyDataSetChanged();
                nearbyTotalCount = localNearbyOffers.size();
            } else {
                nearbyTotalCount = localNearbyOffers.size();
            }
            return nearbyTotalCount;
        }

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

    private int visibleThreshold = 4;
    /**
     * Set by a touch scroll and cleared before each paged load and at the start of each loader.
     * One gesture reaching the bottom therefore pages at most once.
     */
    private boolean userScrolled = false;

    /**
     * Copies the Data list for the current mode into localNearbyOffers, sets the header text and
     * redraws. For favourites or top deals that are empty and never fetched, it also starts a
     * first load, whose callback calls back here once there are results.
     */
    public void refreshData() {
        if (mode != null) {
            switch (mode) {
                case nearby: {
                    // The text is set before the list is filled and only shows if the list stays
                    // empty, as decided after the switch.
                    if (searchFoundNull) {
                        noEntriesText.setText(searchText);
                    } else
                        noEntriesText.setText("Please wait a moment...");
                    localNearbyOffers.clear();
                    noFavImg.setVisibility(View.GONE);
                    localNearbyOffers.addAll(Data.nearbyOffers);
                    break;
                }
                case favourite: {
                    localNearbyOffers.clear();

                    // favoriteFetched tells "never loaded" apart from "loaded and empty". Only the
                    // first case starts a fetch, so an empty favourites list does not fetch again
                    // on every refresh.
                    if (Data.favouriteLocations.size() == 0 && Data.favoriteFetched == false) {
                        noFavImg.setVisibility(View.VISIBLE);
                        noEntriesText.setText("No Favorite Locations added!");
                        // The fetch runs asynchronously and, when online, clears the list at once.
                        // The addAll below therefore copies an empty list, and the callback fills
                        // the rows later.
                        fetchFavorite(true);
                    } else {
                        noFavImg.setVisibility(View.GONE);
                    }
                    localNearbyOffers.addAll(Data.favouriteLocations);

                    break;
                }
                case topDeals: {
                    localNearbyOffers.clear();
                    noFavImg.setVisibility(View.GONE);
                    // The same rule as favourites: only a never-fetched, empty top deals list
                    // starts a request. The addAll below copies whatever Data.topDeals holds at
                    // this moment.
                    if (Data.topDeals.size() == 0 && Data.topDealsFetched == false) {
                        noEntriesText.setText("Please wait a moment...");
                        fetchTopDeals();
                    }
                    localNearbyOffers.addAll(Data.topDeals);
                    break;
                }
                default:
                    break;
            }
        }
        else {
            // With no mode set, the top deals list is shown and, if it is empty, the header reads
            // the error text.
            noFavImg.setVisibility(View.GONE);
            noEntriesText.setText("ERROR MODE...");
            localNearbyOffers.clear();
            localNearbyOffers.addAll(Data.topDeals);
        }

        // Example: a nearby refresh with no offers held leaves 0 rows, so the header shows "Please
        // wait a moment..." or searchText, depending on searchFoundNull.
        if (localNearbyOffers.size() == 0) {
            noEntriesText.setVisibility(View.VISIBLE);
        } else {
            noEntriesText.setVisibility(View.GONE);
        }
        nearbyOffersAdapter.notifyDataSetChanged();
    }

    /**
     * The MyPref key of the device token. Its value is sent with the nearby and favourite
     * requests; the log lines only record whether it is empty.
     */
    String DEVICE_TOKEN = "device_token";

    /**
     * With refresh=true, the held offers are cleared and a blocking dialog is shown, so loading
     * starts again from offset 0. With refresh=false, the footer spinner is shown and the next
     * page is appended. When offline, only the pull indicator is stopped.
     */
    public void offersData(final boolean refresh) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            if (refresh) {
                Data.nearbyOffers.clear();
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                try {
                    Data.showLoadingDialog(getActivity(), "Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            // Cleared here too, so a refresh from a pull also cancels a pending scroll trigger.
            userScrolled = false;

            // prefs is read again from the activity in case this runs before onCreateView has set
            // it.
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String acctoken = prefs.getString("app_access_token", "");
            Log.e("regId in nearby = ", "" + !prefs.getString(DEVICE_TOKEN, "").isEmpty());

            // Version, OS and country stay empty strings when reading the package info fails, and
            // the request is still sent with them.
            String appVersion = "", osVersion = "", countryCode = "";
            try {
                PackageInfo pInfo = HomeActivity.act.getPackageManager().getPackageInfo(HomeActivity.act.getPackageName(), 0);
                appVersion = pInfo.versionCode + "";
                osVersion = Build.VERSION.RELEASE;
                // getDisplayCountry gives a country name in the default locale's language, such as
                // "Germany", not a two-letter code.
                countryCode = HomeActivity.act.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());

            } catch (Exception e) {

            }

            String uniqueId = DeviceUniqueID.getUniqueId(getActivity());
            Log.v("NEARFRAG Device Token ", "" + !prefs.getString(DEVICE_TOKEN, "").isEmpty());
            // The offset is the number of offers already held: 0 after a refresh cleared the list,
            // otherwise where the next page starts. Longitude comes before latitude in this call,
            // while TopDeals takes latitude first.
            RestClient.getApiService(getActivity()).NearByOffers(acctoken, Data.longitude + "", Data.latitude + "", prefs.getString(DEVICE_TOKEN, ""), countryCode, appVersion,
                    osVersion, Build.MANUFACTURER + Build.MODEL, "1", "" + Data.nearbyOffers.size(), uniqueId, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.e("Server response nearby ", "response = " + response);
                    try {
                        // Only a first page without an error is cached, so cachedDataNearby
                        // shows that page on the next start.
                        jObj = new JSONObject(s);
                        if (refresh && jObj.isNull("error")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("cacheNearbyResponse", s);
                            editor.commit();
                        }

                        // flag picks the reaction: 401 logs the user out, 403 shows the server's
                        // own text, and the other codes show fixed texts. After an error the list
                        // is still redrawn below using the nearbyTotalCount held from an earlier
                        // load.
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
                                ApiCalls.dialogPopup(getActivity(), "Some error occurrd. Please try again later");
                            }
                        } else {

                            JSONArray joffers;
                            try {
                                joffers = jObj.getJSONArray("offers");
                                // offers and the personal_data fields share one try. If any of
                                // them is missing, joffers becomes null and no offers are added,
                                // even when offers itself was present.
                                Data.customerImage = jObj.getJSONObject("personal_data").getString("customer_image");
                                Data.customerName = jObj.getJSONObject("personal_data").getString("customer_name");
                                Data.redeem_counter = jObj.getJSONObject("personal_data").getInt("redeem_count");
                                HomeActivity.userName.setText(Data.customerName);
                            } catch (Exception e) {
                                joffers = null;
                            }

                            try {
                                // The whole response is stored under cacheUpdateVersion whenever
                                // it carries a popup key. The favourite and top deal caches
                                // instead store popup as "0".
                                if (jObj.has("popup")) {
                                    SharedPreferences.Editor popupEditor = prefs.edit();
                                    popupEditor.putString("cacheUpdateVersion", jObj.toString());
                                    popupEditor.commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // A missing customer image leaves customerImage as it was, and the
                                // exception from contains is ignored.
                                if (Data.customerImage.contains("http://graph.facebook")) {
                                    Data.customerImage = Data.customerImage.replace("http://graph.facebook", "https://graph.facebook");
                                }
                            } catch (Exception e) {
                            }
                            if (joffers != null && joffers.length() > 0) {
                                for (int i = 0; i < joffers.length(); i++) {
                                    JSONObject joffer = joffers.getJSONObject(i);
                                    String locationId = joffer.getString("location_id");
                                    String brandId = joffer.getString("brand_id");
                                    String brandName = joffer.getString("brand_name");
                                    String brandImage = joffer.getString("brand_image");
                                    String offerTitle = joffer.getString("offer_title");
                                    String offerId = joffer.getString("offer_id");
                                    String distance = joffer.getString("distance");
                                    String address = joffer.getString("address");

                                    NearbyOffer nearbyOffer = new NearbyOffer(locationId, brandId, brandName, brandImage, offerTitle, offerId, "", distance, address);
                                    // The duplicate check goes through NearbyOffer.equals, so an
                                    // offer already held is skipped when a page repeats it.
                                    if (!Data.nearbyOffers.contains(nearbyOffer)) {
                                        Data.nearbyOffers.add(nearbyOffer);
                                    }
                                }
                            }

                            // The cities list is emptied before parsing, so a response without
                            // cities leaves the city picker empty rather than stale.
                            Data.cities.clear();
                            // A missing personal_data here throws to the outer catch. That clears
                            // the dialog, the pull indicator and the footer and shows the server
                            // error popup.
                            JSONObject pData = jObj.getJSONObject("personal_data");
                            Data.referral_code = pData.getString("referral_code");
                            Data.socialStatus = pData.getInt("social_status");
                            Data.broadcastStatus = pData.getInt("broadcast_feed");
                            InviteFriends.ReferralCode = Data.referral_code;

                            JSONArray jStaticInfo = null;
                            JSONArray jCitiesArray;
                            try {
                                // cities and static_info are read in one try. A missing
                                // static_info also sets jCitiesArray to null, so either key
                                // missing leaves the city list empty.
                                jCitiesArray = jObj.getJSONArray("cities");
                                jStaticInfo = jObj.getJSONArray("static_info");
                            } catch (Exception e) {
                                jCitiesArray = null;
                            }
                            if (jCitiesArray != null && jCitiesArray.length() > 0) {
                                for (int i = 0; i < jCitiesArray.length(); i++) {
                                    JSONObject jCities = jCitiesArray.getJSONObject(i);
                                    String CityId = jCities.getString("city_id");
                                    String CityName = jCities.getString("city_name");

                                    PlacePoint nearbyPlace = new PlacePoint(CityId, CityName);
                                    Data.cities.add(nearbyPlace);
                                }
                            }
                            ArrayList<String> cityNames = new ArrayList<>();

                            // The adapter keeps Data.cities itself rather than a copy, so a later
                            // clear of Data.cities changes what it shows once the list is redrawn.
                            CitiesAdapter citiesAdapter = new CitiesAdapter(Data.cities);

                            for (int i = 0; i < Data.cities.size(); i++) {
                                cityNames.add(Data.cities.get(i).CityName);
                            }

                            String[] stockArr = new String[cityNames.size()];
                            stockArr = cityNames.toArray(stockArr);

                            citiesList.setAdapter(citiesAdapter);

                            // Each entry overwrites the same fields, so with several entries the
                            // last one wins.
                            if (jStaticInfo != null && jStaticInfo.length() > 0) {
                                for (int i = 0; i < jStaticInfo.length(); i++) {
                                    JSONObject jStatic = jStaticInfo.getJSONObject(i);
                                    String congrats_image = jStatic.getString("congrats_image");
                                    String referral_points = String.valueOf(jStatic.getInt("referral_points"));
                                    Data.congrats_image = congrats_image;
                                    Data.referralPoints = referral_points;
                                    InviteFriends.ReferPoints = Data.referralPoints;
                                }
                            }

                            try {
                                // offers_length is read first, so a missing message or
                                // invite_screen still keeps the new total; only the invite texts
                                // are skipped.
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
                        // A positive total, from this response or an earlier one, shows the rows.
                        // A total of 0 clears the list, shows searchText and sets searchFoundNull
                        // so refreshData keeps that text.
                        if (nearbyTotalCount > 0) {
                            searchFoundNull = false;
                            refreshData();
                        } else {
                            noFavImg.setVisibility(View.INVISIBLE);
                            searchFoundNull = true;
                            noEntriesText.setVisibility(View.VISIBLE);
                            noEntriesText.setText(searchText);
                            localNearbyOffers.clear();
                            nearbyOffersAdapter.notifyDataSetChanged();
                        }
                        // The dialog, the pull indicator and the footer are all cleared whichever
                        // branch ran, so no progress view is left showing.
                        Data.dismissLoadingDialog();
                        nearbyOffersList.onRefreshComplete();
                        loadingLayout.setVisibility(View.GONE);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Data.dismissLoadingDialog();
                        nearbyOffersList.onRefreshComplete();
                        loadingLayout.setVisibility(View.GONE);
                        ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
                    }
                }

                JSONObject jObj;

                @Override
                public void failure(RetrofitError error) {
                    // A failed request hides every progress view and shows the no-network popup
                    // with Data.errorMessage. The offers held and the cache are left as they were.
                    nearbyOffersList.onRefreshComplete();
                    loadingLayout.setVisibility(View.GONE);
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                }
            });
        } else {
            nearbyOffersList.onRefreshComplete();
        }
    }

    /**
     * Sends the same request and parses it the same way as offersData. With refresh=false it hides
     * the footer and any dialog instead of showing the footer, so the reload shows no progress.
     * When offline it does nothing at all, not even stopping the pull indicator.
     */
    public void offersCacheData(final boolean refresh) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            if (refresh) {
                Data.nearbyOffers.clear();
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                try {
                    Data.showLoadingDialog(getActivity(), "Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                loadingLayout.setVisibility(View.GONE);
            }

            prefs = getActivity().getSharedPreferences("MyPref",
                    Context.MODE_PRIVATE);

            userScrolled = false;

            String acctoken = prefs.getString("app_access_token", "");
            Log.e("regId in nearby = ", "" + !prefs.getString(DEVICE_TOKEN, "").isEmpty());
            String appVersion = "", osVersion = "", countryCode = "";
            try {
                PackageInfo pInfo = HomeActivity.act.getPackageManager().getPackageInfo(HomeActivity.act.getPackageName(), 0);
                appVersion = pInfo.versionCode + "";
                osVersion = Build.VERSION.RELEASE;
                countryCode = HomeActivity.act.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());

            } catch (Exception e) {

            }
            String uniqueId = DeviceUniqueID.getUniqueId(getActivity());
            Log.v("NEARFRAG Device Token ", "" + !prefs.getString(DEVICE_TOKEN, "").isEmpty());
            // With refresh=true, Data.nearbyOffers was just cleared, so the offset sent is 0;
            // otherwise it is the number of offers held.
            RestClient.getApiService(getActivity()).NearByOffers(acctoken, Data.longitude + "", Data.latitude + "", prefs.getString(DEVICE_TOKEN, ""), countryCode,
                    appVersion, osVersion, Build.MANUFACTURER + Build.MODEL, "1", "" + Data.nearbyOffers.size(), uniqueId,

                    new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            Log.e("Server response nearby ", "response = " + response);
                            try {
                                jObj = new JSONObject(s);
                                // Only a first page without an error replaces cacheNearbyResponse,
                                // the same rule as in offersData.
                                if (refresh && jObj.isNull("error")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("cacheNearbyResponse", s);
                                    editor.commit();
                                }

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
                                        ApiCalls.dialogPopup(getActivity(), "Some error occurrd. Please try again later");
                                    }
                                } else {

                                    JSONArray joffers;
                                    try {
                                        joffers = jObj.getJSONArray("offers");
                                        Data.customerImage = jObj.getJSONObject("personal_data").getString("customer_image");
                                        Data.customerName = jObj.getJSONObject("personal_data").getString("customer_name");
                                        Data.redeem_counter = jObj.getJSONObject("personal_data").getInt("redeem_count");
                                        HomeActivity.userName.setText(Data.customerName);
                                    } catch (Exception e) {
                                        joffers = null;
                                    }

                                    try {
                                        if (jObj.has("popup")) {
                                            SharedPreferences.Editor popupEditor = prefs.edit();
                                            popupEditor.putString("cacheUpdateVersion", jObj.toString());
                                            popupEditor.commit();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        if (Data.customerImage.contains("http://graph.facebook")) {
                                            Data.customerImage = Data.customerImage.replace("http://graph.facebook", "https://graph.facebook");
                                        }
                                    } catch (Exception e) {
                                    }
                                    if (joffers != null && joffers.length() > 0) {
                                        for (int i = 0; i < joffers.length(); i++) {
                                            JSONObject joffer = joffers.getJSONObject(i);
                                            String locationId = joffer.getString("location_id");
                                            String brandId = joffer.getString("brand_id");
                                            String brandName = joffer.getString("brand_name");
                                            String brandImage = joffer.getString("brand_image");
                                            String offerTitle = joffer.getString("offer_title");
                                            String offerId = joffer.getString("offer_id");
                                            String distance = joffer.getString("distance");
                                            String address = joffer.getString("address");

                                            NearbyOffer nearbyOffer = new NearbyOffer(locationId, brandId, brandName, brandImage, offerTitle, offerId, "", distance, address);
                                            if (!Data.nearbyOffers.contains(nearbyOffer)) {
                                                Data.nearbyOffers.add(nearbyOffer);
                                            }

                                        }
                                    }
                                    Data.cities.clear();
                                    // Read outside any inner try: a missing personal_data jumps to
                                    // the outer catch, which clears the progress views and shows
                                    // the server error popup.
                                    JSONObject pData = jObj.getJSONObject("personal_data");
                                    Data.referral_code = pData.getString("referral_code");
                                    Data.socialStatus = pData.getInt("social_status");
                                    Data.broadcastStatus = pData.getInt("broadcast_feed");
                                    InviteFriends.ReferralCode = Data.referral_code;

                                    JSONArray jStaticInfo = null;
                                    JSONArray jCitiesArray;
                                    // The same coupling as in offersData: a missing static_info
                                    // also discards the cities array.
                                    try {
                                        jCitiesArray = jObj.getJSONArray("cities");
                                        jStaticInfo = jObj.getJSONArray("static_info");
                                    } catch (Exception e) {
                                        jCitiesArray = null;
                                    }
                                    if (jCitiesArray != null && jCitiesArray.length() > 0) {
                                        for (int i = 0; i < jCitiesArray.length(); i++) {
                                            JSONObject jCities = jCitiesArray.getJSONObject(i);
                                            String CityId = jCities.getString("city_id");
                                            String CityName = jCities.getString("city_name");

                                            PlacePoint nearbyPlace = new PlacePoint(CityId, CityName);
                                            Data.cities.add(nearbyPlace);
                                        }
                                    }
                                    ArrayList<String> cityNames = new ArrayList<>();

                                    CitiesAdapter citiesAdapter = new CitiesAdapter(Data.cities);

                                    for (int i = 0; i < Data.cities.size(); i++) {
                                        cityNames.add(Data.cities.get(i).CityName);
                                    }

                                    String[] stockArr = new String[cityNames.size()];
                                    stockArr = cityNames.toArray(stockArr);

                                    citiesList.setAdapter(citiesAdapter);

                                    if (jStaticInfo != null && jStaticInfo.length() > 0) {
                                        for (int i = 0; i < jStaticInfo.length(); i++) {
                                            JSONObject jStatic = jStaticInfo.getJSONObject(i);
                                            String congrats_image = jStatic.getString("congrats_image");
                                            String referral_points = String.valueOf(jStatic.getInt("referral_points"));
                                            Data.congrats_image = congrats_image;
                                            Data.referralPoints = referral_points;
                                            InviteFriends.ReferPoints = Data.referralPoints;
                                        }
                                    }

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
                                // The total decides between the rows and the no-results text,
                                // exactly as in offersData.
                                if (nearbyTotalCount > 0) {
                                    searchFoundNull = false;
                                    refreshData();
                                } else {
                                    noFavImg.setVisibility(View.INVISIBLE);
                                    searchFoundNull = true;
                                    noEntriesText.setVisibility(View.VISIBLE);
                                    noEntriesText.setText(searchText);
                                    localNearbyOffers.clear();
                                    nearbyOffersAdapter.notifyDataSetChanged();
                                }
                                Data.dismissLoadingDialog();
                                nearbyOffersList.onRefreshComplete();
                                loadingLayout.setVisibility(View.GONE);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                Data.dismissLoadingDialog();
                                nearbyOffersList.onRefreshComplete();
                                loadingLayout.setVisibility(View.GONE);
                                ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
                            }
                        }

                        JSONObject jObj;

                        @Override
                        public void failure(RetrofitError error) {
                            nearbyOffersList.onRefreshComplete();
                            loadingLayout.setVisibility(View.GONE);
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                        }
                    });
        }
    }

    /**
     * Rebuilds the nearby list from the cached response without contacting the server. Only the
     * first page of the latest load is cached, so this shows that page, not every page.
     * Data.nearbyOffers is cleared first for that reason.
     */
    public void cachedDataNearby() {
        cacheNearby = prefs.getString("cacheNearbyResponse", "");

        // An empty cache leaves the list and the pull indicator untouched.
        if (!cacheNearby.isEmpty()) {
            try {
                JSONObject jObj = new JSONObject(cacheNearby);

                JSONArray joffers;
                try {
                    joffers = jObj.getJSONArray("offers");
                    Data.customerImage = jObj.getJSONObject("personal_data").getString("customer_image");
                    Data.customerName = jObj.getJSONObject("personal_data").getString("customer_name");
                    Data.redeem_counter = jObj.getJSONObject("personal_data").getInt("redeem_count");
                    HomeActivity.userName.setText(Data.customerName);
                } catch (Exception e) {
                    joffers = null;
                }

                try {
                    if (Data.customerImage.contains("http://graph.facebook")) {
                        Data.customerImage = Data.customerImage.replace("http://graph.facebook", "https://graph.facebook");
                    }
                } catch (Exception e) {
                }

                Data.cities.clear();
                // Unlike the offer fields above, a missing personal_data here throws to the outer
                // catch. That skips the offers, cities and totals, and the check below then runs
                // with the nearbyTotalCount already held.
                JSONObject pData = jObj.getJSONObject("personal_data");

                Data.socialStatus = pData.getInt("social_status");
                Data.broadcastStatus = pData.getInt("broadcast_feed");
                Data.referral_code = pData.getString("referral_code");
                InviteFriends.ReferralCode = Data.referral_code;

                Data.nearbyOffers.clear();
                if (joffers != null && joffers.length() > 0) {
                    for (int i = 0; i < joffers.length(); i++) {
                        JSONObject joffer = joffers.getJSONObject(i);
                        String locationId = joffer.getString("location_id");
                        String brandId = joffer.getString("brand_id");
                        String brandName = joffer.getString("brand_name");
                        String brandImage = joffer.getString("brand_image");
                        String offerTitle = joffer.getString("offer_title");
                        String offerId = joffer.getString("offer_id");
                        String distance = joffer.getString("distance");
                        String address = joffer.getString("address");

                        NearbyOffer nearbyOffer = new NearbyOffer(locationId, brandId, brandName, brandImage, offerTitle, offerId, "", distance, address);
                        if (!Data.nearbyOffers.contains(nearbyOffer)) {
                            Data.nearbyOffers.add(nearbyOffer);
                        }

                    }
                }
                JSONArray jCitiesArray;

                JSONArray jStaticInfo;
                // Here both arrays are reset together on failure, so either key missing skips both
                // the cities and the static info.
                try {
                    jCitiesArray = jObj.getJSONArray("cities");
                    jStaticInfo = jObj.getJSONArray("static_info");

                } catch (Exception e) {
                    jCitiesArray = null;
                    jStaticInfo = null;
                }
                if (jCitiesArray != null && jCitiesArray.length() > 0) {
                    for (int i = 0; i < jCitiesArray.length(); i++) {
                        JSONObject jCities = jCitiesArray.getJSONObject(i);
                        String CityId = jCities.getString("city_id");
                        String CityName = jCities.getString("city_name");

                        PlacePoint nearbyPlace = new PlacePoint(CityId, CityName);
                        Data.cities.add(nearbyPlace);
                    }
                }
                ArrayList<String> cityNames = new ArrayList<>();

                CitiesAdapter citiesAdapter = new CitiesAdapter(Data.cities);

                for (int i = 0; i < Data.cities.size(); i++) {
                    cityNames.add(Data.cities.get(i).CityName);
                }

                String[] stockArr = new String[cityNames.size()];
                stockArr = cityNames.toArray(stockArr);

                citiesList.setAdapter(citiesAdapter);

                if (jStaticInfo != null && jStaticInfo.length() > 0) {
                    for (int i = 0; i < jStaticInfo.length(); i++) {
                        JSONObject jStatic = jStaticInfo.getJSONObject(i);
                        String congrats_image = jStatic.getString("congrats_image");
                        String referral_points = String.valueOf(jStatic.getInt("referral_points"));
                        Data.congrats_image = congrats_image;
                        Data.referralPoints = referral_points;
                        InviteFriends.ReferPoints = Data.referralPoints;
                    }
                }

                try {
                    nearbyTotalCount = jObj.getInt("offers_length");
                    String message = jObj.getString("message");
                    String invite_text = jObj.getString("invite_screen");
                    // fb_msg is split on newlines: the first line becomes the caption and the
                    // second the description. Example: "Join me\nGet rewards" gives "Join me" and
                    // "Get rewards". A text with no newline throws before the invite texts are
                    // stored, though offers_length was already read.
                    String fb_msg = jObj.getString("fb_msg");

                    Data.fb_msg_caption = fb_msg.split("\n")[0];
                    Data.fb_msg_description = fb_msg.split("\n")[1];

                    InviteFriends.fb_caption = Data.fb_msg_caption;
                    InviteFriends.fb_desc = Data.fb_msg_description;


                    InviteFriends.inviteMessage = message;
                    InviteFriends.inviteText = invite_text;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A cached answer with offers_length 0 shows searchText just as a live zero answer
            // does.
            if (nearbyTotalCount > 0) {
                searchFoundNull = false;
                refreshData();
            } else {
                noFavImg.setVisibility(View.INVISIBLE);
                searchFoundNull = true;
                noEntriesText.setVisibility(View.VISIBLE);
                noEntriesText.setText(searchText);
                localNearbyOffers.clear();
                nearbyOffersAdapter.notifyDataSetChanged();
            }
            nearbyOffersList.onRefreshComplete();
        }
    }

    /**
     * Parses the cached top deals answer through JSONParserClass. A cached update_error or error
     * starts a live fetchTopDeals instead. The empty-or-rows check below runs before that fetch
     * returns, so it sees the list as it is now.
     */
    public void cachedDataTopDeals() {
        cacheTopDeals = prefs.getString("cacheTopDealResponse", "");
        if (cacheTopDeals != null) {
            try {
                JSONObject jObj = new JSONObject(cacheTopDeals);

                if (!jObj.isNull("update_error")) {
                    fetchTopDeals();
                } else if (!jObj.isNull("error")) {
                    fetchTopDeals();
                } else {
                    JSONParserClass.parseTopDeals(jObj);
                    // Marking the list fetched stops refreshData from starting another top deals
                    // load when the parsed list is empty.
                    Data.topDealsFetched = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Data.topDeals.size() > 0) {
                refreshData();
            } else {
                noFavImg.setVisibility(View.INVISIBLE);
                noEntriesText.setVisibility(View.VISIBLE);
                noEntriesText.setText("No Top Deals Found!");
                localNearbyOffers.clear();
                nearbyOffersAdapter.notifyDataSetChanged();
            }
            nearbyOffersList.onRefreshComplete();
            // load, the progress bar in the main layout, is hidden here. It is also set to GONE in
            // onCreateView.
            load.setVisibility(View.GONE);
        }

    }

    /**
     * The last favourites response read from MyPref by onCreateView and cachedDataFavourite.
     */
    String cacheFav;

    /**
     * Runs a global search with HomeActivity.nearbySearchString and the chosen city, filling
     * Data.mRestaurants and paging by its size. It only updates Data and HomeActivity fields and
     * never redraws this fragment's list. Offline, it shows the no-network popup.
     */
    public void searchData(final boolean refresh) {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            if (refresh) {
                Data.mRestaurants.clear();
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                try {
                    Data.showLoadingDialog(getActivity(), "Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            String acctoken = prefs.getString("app_access_token", "");
            String CityId = "";

            // The city name is mapped to its id by an exact, case-sensitive match against
            // Data.cities, which the nearby loaders fill. With no match, or no city chosen, an
            // empty id is sent.
            if (!HomeActivity.nearbyCityString.equalsIgnoreCase("")) {

                for (int i = 0; i < Data.cities.size(); i++) {
                    if (Data.cities.get(i).CityName.equals(HomeActivity.nearbyCityString)) {
                        CityId = Data.cities.get(i).CityId;
                        break;
                    }
                }
            }

            RestClient.getApiService(getActivity()).GlobalSearch(acctoken, Data.longitude + "", Data.latitude + "", HomeActivity.nearbySearchString, "" + Data.mRestaurants.size(), CityId, "", new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    Log.e("Server response", "response = " + response);
                    try {
                        jObj = new JSONObject(s);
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
                        } else {
                            JSONArray joffers = null;
                            try {
                                joffers = jObj.getJSONArray("data");
                            } catch (Exception e) {

                            }
                            if (joffers != null && joffers.length() > 0) {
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
                                    // Search rows carry no offer id, expiry or address, so
                                    // searching them by address in the adapter would match
                                    // nothing.
                                    NearbyOffer searchOffer = new NearbyOffer(locationId, brandId, brandName, brandImage, offerTitle, "", "", distance, "");
                                    if (!Data.mRestaurants.contains(searchOffer)) {
                                        Data.mRestaurants.add(searchOffer);
                                    }
                                }
                            }

                            try {
                                // The total goes into HomeActivity.nearbyTotalCount, not into this
                                // class's static of the same name, so nearby paging is not
                                // affected.
                                HomeActivity.nearbyTotalCount = jObj.getInt("total_length");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.e("nearbyTotalCount=", "=" + HomeActivity.nearbyTotalCount);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        ApiCalls.dialogPopup(getActivity(), "Server error. Please try again later.");
                    }
                    // Zero results clear Data.Restaurant and Data.City and set SearchInfoFetched;
                    // otherwise SearchResultsFetched is set. This also runs after an error answer
                    // or a parse failure, with the total left as it was.
                    if (HomeActivity.nearbyTotalCount == 0) {
                        Data.Restaurant = "";
                        Data.City = "";
                        HomeActivity.SearchInfoFetched = true;
                    } else {
                        HomeActivity.SearchResultsFetched = true;
                    }

                    loadingLayout.setVisibility(View.GONE);
                    Data.dismissLoadingDialog();
                }

                JSONObject jObj;

                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    loadingLayout.setVisibility(View.GONE);
                    ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
                }
            });
        } else {
            ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
        }
    }

    /**
     * Loads favourite locations into Data.favouriteLocations, using HomeActivity.act for context,
     * dialogs and the API service. refresh=true clears the list and shows the dialog so loading
     * starts at offset 0; false shows the footer and appends the next page.
     */
    public void fetchFavorite(final boolean refresh) {
        if (AppStatus.getInstance(HomeActivity.act).isOnline(HomeActivity.act)) {
            if (refresh) {
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                try {
                    // The list is cleared before the dialog is shown, so it is emptied even if
                    // showing the dialog throws.
                    Data.favouriteLocations.clear();
                    Data.showLoadingDialog(HomeActivity.act, "Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            userScrolled = false;
            String acctoken = prefs.getString("app_access_token", "");
            String appVersion = "", osVersion = "", countryCode = "";
            try {
                PackageInfo pInfo = HomeActivity.act.getPackageManager().getPackageInfo(HomeActivity.act.getPackageName(), 0);
                appVersion = pInfo.versionCode + "";
                osVersion = Build.VERSION.RELEASE;
                countryCode = HomeActivity.act.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());

            } catch (Exception e) {
            }
            RestClient.getApiService(HomeActivity.act).FavLocationFragment(acctoken, Data.longitude + "", Data.latitude + "", prefs.getString(DEVICE_TOKEN, ""),
                    countryCode, appVersion, osVersion, Build.MANUFACTURER + Build.MODEL, "1", "" + Data.favouriteLocations.size(), new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            Log.v("Server response", "response = " + response);
                            try {
                                jObj = new JSONObject(s);
                                // Every answer is cached, whether it holds an error or only a
                                // later page, with popup set to "0" in the stored copy.
                                // cachedDataFavourite may then show just the latest page.
                                JSONObject cached = new JSONObject(s);
                                cached.put("popup", "0");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("cacheFavResponse", cached.toString());
                                editor.commit();

                                if (!jObj.isNull("error")) {

                                    int flag = jObj.getInt("flag");
                                    String message = jObj.getString("error");

                                    if (flag == 400) {
                                        ApiCalls.dialogPopup(HomeActivity.act, "Oops! Something went wrong. Please try again later.");
                                    } else if (flag == 401) {
                                        HomeActivity.logoutUser(HomeActivity.act);
                                    } else if (flag == 402) {
                                        ApiCalls.dialogPopup(HomeActivity.act, "Your request cannot be executed. Please try again later.");
                                    } else if (flag == 403) {
                                        ApiCalls.dialogPopup(HomeActivity.act, message);
                                    } else {
                                        ApiCalls.dialogPopup(HomeActivity.act, "Some error occurred. Please try again later");
                                    }
                                } else {
                                    JSONArray joffers = null;
                                    try {
                                        joffers = jObj.getJSONArray("favourite");
                                    } catch (Exception e) {
                                    }
                                    if (joffers != null && joffers.length() > 0) {
                                        for (int i = 0; i < joffers.length(); i++) {
                                            JSONObject joffer = joffers.getJSONObject(i);
                                            String locationId = joffer.getString("location_id");
                                            String brandName = joffer.getString("brand_name");
                                            String brandImage = joffer.getString("brand_image");
                                            String offerTitle = joffer.getString("offer_title");
                                            // Favourite rows keep only location, brand name, image
                                            // and title. brandId and distance are empty, which is
                                            // why these rows show no distance and send an empty
                                            // brand id on click.
                                            NearbyOffer nearbyOffer = new NearbyOffer(locationId, "", brandName, brandImage, offerTitle, "", "", "", "");
                                            if (!Data.favouriteLocations.contains(nearbyOffer)) {
                                                Data.favouriteLocations.add(nearbyOffer);
                                            }
                                        }
                                    }

                                    try {
                                        favoriteTotalCount = jObj.getInt("favourites_length");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.e("favoriteTotalCount=", "=" + favoriteTotalCount);
                                    // Set only for an answer without an error, so refreshData
                                    // tries again after a failed first load.
                                    Data.favoriteFetched = true;

                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            Log.e("size of favorite is", "" + Data.favouriteLocations.size());
                            // A total of 0, including when parsing failed before any total was
                            // read, clears both lists and shows the empty favourites image and
                            // text.
                            if (favoriteTotalCount > 0) {
                                refreshData();
                            } else {
                                noFavImg.setVisibility(View.VISIBLE);
                                noEntriesText.setVisibility(View.VISIBLE);
                                noEntriesText.setText("No Favorite Locations added!");
                                localNearbyOffers.clear();
                                Data.favouriteLocations.clear();
                                nearbyOffersAdapter.notifyDataSetChanged();
                            }
                            // The pull indicator, the footer and the dialog are cleared on every
                            // success path.
                            nearbyOffersList.onRefreshComplete();
                            loadingLayout.setVisibility(View.GONE);
                            Data.dismissLoadingDialog();
                        }

                        JSONObject jObj;

                        // Unlike the nearby loaders, a failure here shows no popup; only the
                        // progress views are cleared.
                        @Override
                        public void failure(RetrofitError error) {
                            nearbyOffersList.onRefreshComplete();
                            loadingLayout.setVisibility(View.GONE);
                            Data.dismissLoadingDialog();
                        }
                    });

        } else {
            nearbyOffersList.onRefreshComplete();
        }
    }

    /**
     * Sends the same request and parses it the same way as fetchFavorite. With refresh=false it
     * hides the footer and any dialog instead of showing the footer, and when offline it does
     * nothing.
     */
    public void fetchCacheFavorite(final boolean refresh) {
        if (AppStatus.getInstance(HomeActivity.act).isOnline(HomeActivity.act)) {
            if (refresh) {
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                try {
                    Data.favouriteLocations.clear();
                    Data.showLoadingDialog(HomeActivity.act, "Loading...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (Data.isDialogShowing()) {
                    Data.dismissLoadingDialog();
                }
                loadingLayout.setVisibility(View.GONE);
            }
            String acctoken = prefs.getString("app_access_token", "");
            userScrolled = false;
            String appVersion = "", osVersion = "", countryCode = "";
            try {
                PackageInfo pInfo = HomeActivity.act.getPackageManager().getPackageInfo(HomeActivity.act.getPackageName(), 0);
                appVersion = pInfo.versionCode + "";
                osVersion = Build.VERSION.RELEASE;
                countryCode = HomeActivity.act.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());

            } catch (Exception e) {

            }
            RestClient.getApiService(HomeActivity.act).FavLocationFragment(acctoken, Data.longitude + "", Data.latitude + "", prefs.getString(DEVICE_TOKEN, ""),
                    countryCode, appVersion, osVersion, Build.MANUFACTURER + Build.MODEL, "1", "" + Data.favouriteLocations.size(), new Callback<String>() {
                        @Override
                        public void success(String s, Response response) {
                            Log.v("Server response", "response = " + response);
                            try {
                                jObj = new JSONObject(s);
                                JSONObject cached = new JSONObject(s);
                                cached.put("popup", "0");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("cacheFavResponse", cached.toString());
                                editor.commit();

                                if (!jObj.isNull("error")) {

                                    int flag = jObj.getInt("flag");
                                    String message = jObj.getString("error");

                                    if (flag == 400) {
                                        ApiCalls.dialogPopup(HomeActivity.act, "Oops! Something went wrong. Please try again later.");
                                    } else if (flag == 401) {
                                        HomeActivity.logoutUser(HomeActivity.act);
                                    } else if (flag == 402) {
                                        ApiCalls.dialogPopup(HomeActivity.act, "Your request cannot be executed. Please try again later.");
                                    } else if (flag == 403) {
                                        ApiCalls.dialogPopup(HomeActivity.act, message);
                                    } else {
                                        ApiCalls.dialogPopup(HomeActivity.act, "Some error occurred. Please try again later");
                                    }
                                } else {
                                    JSONArray joffers = null;
                                    try {
                                        joffers = jObj.getJSONArray("favourite");
                                    } catch (Exception e) {
                                    }
                                    if (joffers != null && joffers.length() > 0) {
                                        for (int i = 0; i < joffers.length(); i++) {
                                            JSONObject joffer = joffers.getJSONObject(i);
                                            String locationId = joffer.getString("location_id");
                                            String brandName = joffer.getString("brand_name");
                                            String brandImage = joffer.getString("brand_image");
                                            String offerTitle = joffer.getString("offer_title");
                                            NearbyOffer nearbyOffer = new NearbyOffer(locationId, "", brandName, brandImage, offerTitle, "", "", "", "");
                                            if (!Data.favouriteLocations.contains(nearbyOffer)) {
                                                Data.favouriteLocations.add(nearbyOffer);
                                            }
                                        }
                                    }

                                    try {
                                        favoriteTotalCount = jObj.getInt("favourites_length");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.e("favoriteTotalCount=", "=" + favoriteTotalCount);
                                    Data.favoriteFetched = true;

                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }

                            Log.e("size of favorite is", "" + Data.favouriteLocations.size());
                            if (favoriteTotalCount > 0) {
                                refreshData();
                            } else {
                                noFavImg.setVisibility(View.VISIBLE);
                                noEntriesText.setVisibility(View.VISIBLE);
                                noEntriesText.setText("No Favorite Locations added!");
                                localNearbyOffers.clear();
                                Data.favouriteLocations.clear();
                                nearbyOffersAdapter.notifyDataSetChanged();
                            }
                            nearbyOffersList.onRefreshComplete();
                            loadingLayout.setVisibility(View.GONE);
                            Data.dismissLoadingDialog();
                        }

                        JSONObject jObj;

                        @Override
                        public void failure(RetrofitError error) {
                            nearbyOffersList.onRefreshComplete();
                            loadingLayout.setVisibility(View.GONE);
                            Data.dismissLoadingDialog();
                        }
                    });

        }
    }

    /**
     * Fills Data.favouriteLocations from cacheFavResponse. favoriteTotalCount and favoriteFetched
     * change only when the cached array has entries, so an empty cached list leaves the earlier
     * total, 0 in a new instance, and shows the empty state.
     */
    public void cachedDataFavourite() {
        cacheFav = prefs.getString("cacheFavResponse", "");
        if (cacheFav != null) {
            try {
                JSONObject jObj = new JSONObject(cacheFav);

                JSONArray joffers = null;
                try {
                    joffers = jObj.getJSONArray("favourite");
                } catch (Exception e) {
                }
                // The list is cleared before filling, so the cache replaces rather than adds to
                // any favourites held. It is not cleared when the cached text fails to parse.
                Data.favouriteLocations.clear();
                if (joffers != null && joffers.length() > 0) {
                    for (int i = 0; i < joffers.length(); i++) {
                        JSONObject joffer = joffers.getJSONObject(i);
                        String locationId = joffer.getString("location_id");
                        String brandName = joffer.getString("brand_name");
                        String brandImage = joffer.getString("brand_image");
                        String offerTitle = joffer.getString("offer_title");
                        NearbyOffer nearbyOffer = new NearbyOffer(locationId, "", brandName, brandImage, offerTitle, "", "", "", "");
                        if (!Data.favouriteLocations.contains(nearbyOffer)) {
                            Data.favouriteLocations.add(nearbyOffer);
                        }
                    }

                    try {
                        favoriteTotalCount = jObj.getInt("favourites_length");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Data.favoriteFetched = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With entries, refreshData copies them into the adapter's list. Without them, the
            // empty favourites image and text are shown.
            if (favoriteTotalCount > 0) {
                refreshData();
            } else {
                noFavImg.setVisibility(View.VISIBLE);
                noEntriesText.setVisibility(View.VISIBLE);
                noEntriesText.setText("No Favorite Locations added!");
                localNearbyOffers.clear();
                nearbyOffersAdapter.notifyDataSetChanged();
            }
            nearbyOffersList.onRefreshComplete();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The last top deals response read from MyPref by onCreateView and cachedDataTopDeals.
     */
    String cacheTopDeals;

    /**
     * Loads top deals behind a blocking dialog on every call. No offset is sent, and
     * JSONParserClass.parseTopDeals turns the answer into Data.topDeals. Latitude is passed before
     * longitude, the reverse of the nearby call.
     */
    public void fetchTopDeals() {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            String acctoken = prefs.getString("app_access_token", "");

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            try {
                Data.showLoadingDialog(getActivity(), "Loading...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            userScrolled = false;
            RestClient.getApiService(getActivity()).TopDeals(acctoken, Data.latitude + "", Data.longitude + "", new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    try {
                        jObj = new JSONObject(s);
                        // The stored copy has popup set to "0"; the copy used for parsing is left
                        // unchanged. Error answers are cached too, which makes cachedDataTopDeals
                        // fetch again on the next start.
                        JSONObject cached = new JSONObject(s);
                        cached.put("popup", "0");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("cacheTopDealResponse", cached.toString());
                        editor.commit();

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
                        } else {
                            // topDealsFetched is set only after a parse that did not throw, so
                            // refreshData may start another load after a failed parse.
                            JSONParserClass.parseTopDeals(jObj);
                            Data.topDealsFetched = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("TOP dealsTotalCount=", "=" + Data.topDeals.size());
                    // The empty state uses INVISIBLE for the favourites image, keeping its space
                    // in the header while hiding it.
                    if (Data.topDeals.size() > 0) {
                        refreshData();
                    } else {
                        noFavImg.setVisibility(View.INVISIBLE);
                        noEntriesText.setVisibility(View.VISIBLE);
                        noEntriesText.setText("No Top Deals Found!");
                        localNearbyOffers.clear();
                        nearbyOffersAdapter.notifyDataSetChanged();
                    }
                    Data.dismissLoadingDialog();
                    nearbyOffersList.onRefreshComplete();
                }

                JSONObject jObj;

                // A failure clears the dialog and the pull indicator and shows no popup, leaving
                // the list as it was.
                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    nearbyOffersList.onRefreshComplete();
                }
            });
        } else {
            nearbyOffersList.onRefreshComplete();
        }
    }

    /**
     * Does the same as fetchTopDeals without showing a dialog. Any dialog already open is
     * dismissed first and again when the answer arrives. When offline it does nothing.
     */
    public void fetchCacheTopDeals() {
        if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
            String acctoken = prefs.getString("app_access_token", "");

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            userScrolled = false;
            RestClient.getApiService(getActivity()).TopDeals(acctoken, Data.latitude + "", Data.longitude + "", new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    try {
                        jObj = new JSONObject(s);
                        JSONObject cached = new JSONObject(s);
                        cached.put("popup", "0");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("cacheTopDealResponse", cached.toString());
                        editor.commit();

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
                        } else {
                            JSONParserClass.parseTopDeals(jObj);
                            Data.topDealsFetched = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("TOP dealsTotalCount=", "=" + Data.topDeals.size());
                    if (Data.topDeals.size() > 0) {
                        refreshData();
                    } else {
                        noFavImg.setVisibility(View.INVISIBLE);
                        noEntriesText.setVisibility(View.VISIBLE);
                        noEntriesText.setText("No Top Deals Found!");
                        localNearbyOffers.clear();
                        nearbyOffersAdapter.notifyDataSetChanged();
                    }
                    Data.dismissLoadingDialog();
                    nearbyOffersList.onRefreshComplete();
                }

                JSONObject jObj;

                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    nearbyOffersList.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Holds the row views of one city entry, so a recycled view is not searched again.
     */
    class ViewHolderCities {
        RelativeLayout relative;
        TextView cityName;
    }

    /**
     * Lists the city names from the nearby answer in the host activity's citiesList. getView reads
     * names from Data.cities rather than mCities; the nearby loaders pass Data.cities, so both are
     * the same list.
     */
    public class CitiesAdapter extends BaseAdapter {
        ViewHolderCities holder;
        LayoutInflater inflater = null;
        ArrayList<PlacePoint> mCities = new ArrayList<>();

        public CitiesAdapter(ArrayList<PlacePoint> cities) {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                holder.cityName.setTypeface(Data.regularFont(getActivity()));

                holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, 100));
                holder.relative.setTag(holder);
                ASSL.DoMagic(holder.relative);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCities) convertView.getTag();
            }
            // The empty-string prefix turns a null name into the text "null" instead of passing
            // null to setText.
            holder.cityName.setText("" + Data.cities.get(position).CityName);
            return convertView;
        }


    }

}
