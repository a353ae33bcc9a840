/*
 * Shows the user's reward history in a pull-to-refresh list whose rows are read straight from the
 * shared Data.allPointsAL list. fetchHistoryData calls the RewardsDetail service, rebuilds that
 * list from places_points, stores the totals and calls refreshList. refreshList toggles the
 * empty-state header, redraws the adapter and updates the credit label on HomeActivity.
 * onCreateView builds the views and listeners but loads nothing; a pull, or an outside call to
 * fetchHistoryData, loads the data. Tapping a row calls fetchBrandPointsAsync, which leaves a
 * BrandPoints object in BrandPointsActivity and sets HomeActivity flags; tapping a row's QR icon
 * opens a full-screen dialog held in one static field.
 */
package product.clicklabs.bistrocustomerapp.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.BrandPointsActivity;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.config.ConfigNew;
import product.clicklabs.bistrocustomerapp.model.BrandPoints;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

@SuppressWarnings("deprecation")
@SuppressLint("ViewHolder")
public class OfferHistoryFragment extends Fragment {

	LinearLayout frame;
	public PullToRefreshListView historyList;
	RelativeLayout noPointsRL;
	HistoryAdapter historyAdapter;
	ProgressBar load;
	TextView offer_text;
	RelativeLayout offers_layout;
	/**
	 * Static, so one QR dialog is shared by every instance and by the static showqrcodeDialog; it
	 * is set there and cleared by the dialog's OK button or by dismissLoadingDialog.
	 */
	private static Dialog qrDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.history_fragment, container, false);

		frame = (LinearLayout) rootView.findViewById(R.id.frame);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		ASSL.DoMagic(frame);


		historyList = (PullToRefreshListView) rootView.findViewById(R.id.historyList);
		load = (ProgressBar) rootView.findViewById(R.id.load);
		load.setVisibility(View.GONE);

		LinearLayout viewPP = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.history_list_header, null);
		ListView lv = historyList.getRefreshableView();
		// The header is added before setAdapter below, since older ListView versions reject
		// headers added after an adapter is set; it holds offer_text and the empty-state
		// offers_layout.
		lv.addHeaderView(viewPP);

		viewPP.setLayoutParams(new AbsListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
		ASSL.DoMagic(viewPP);

		offer_text = (TextView) viewPP.findViewById(R.id.offer_text);
		offer_text.setTypeface(Data.mediumFont(getActivity()));

		offers_layout = (RelativeLayout) viewPP.findViewById(R.id.offers_layout);

		historyAdapter = new HistoryAdapter();
		historyList.setAdapter(historyAdapter);
		historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		historyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					// Passing true makes fetchHistoryData show the loading dialog. The request is
					// asynchronous, so onRefreshComplete closes the pull indicator at once, and
					// the dialog shows progress until the callback dismisses it.
					fetchHistoryData(true);
					historyList.onRefreshComplete();

			}
		});

		Log.e("Data.historyFetched","="+Data.historyFetched);

		// The empty-state header starts hidden and is shown only by refreshList when the list is
		// empty.
		offers_layout.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onPause() {
		// Hidden on pause as well, so after resume it stays hidden until the next refreshList
		// decides again.
		offers_layout.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The QR dialog goes with the screen, which the static field would otherwise keep.
		dismissLoadingDialog();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called after the shared list has been replaced. With zero entries the empty-state header
	 * shows, otherwise it hides. The adapter counts Data.allPointsAL itself, so notifying it is
	 * enough to redraw; the label then shows Data.profileData.userPoints, e.g. "Bistro Credits:
	 * 120".
	 */
	public void refreshList(){
		if (Data.allPointsAL.size() == 0) {
			offers_layout.setVisibility(View.VISIBLE);
		}else{
			offers_layout.setVisibility(View.GONE);
		}
		historyAdapter.notifyDataSetChanged();
		HomeActivity.bistroCreditHistory().setText("Bistro Credits: " + Data.profileData.userPoints);
	}

	/**
	 * With refresh true a fresh loading dialog is shown; with false any open one is only closed
	 * and the load runs silently. Offline, only the network dialog is shown and no request is
	 * made. The online path and its callbacks go through the static HomeActivity.act, so that
	 * activity must be set; only the offline branch uses getActivity().
	 */
	public void fetchHistoryData(boolean refresh) {
		if (AppStatus.getInstance(HomeActivity.act).isOnline(HomeActivity.act)) {

			if (refresh) {
				if (Data.isDialogShowing()) {
					Data.dismissLoadingDialog();
				}
				try {
					Data.showLoadingDialog(HomeActivity.act, "Loading...");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}else{
				if (Data.isDialogShowing()) {
					Data.dismissLoadingDialog();
				}
			}

			// The token comes from the "MyPref" preferences; when it is absent an empty string is
			// sent as is.
			String acctoken = HomeActivity.act.getSharedPreferences("MyPref", 0).getString("app_access_token", "");
			RestClient.getApiService(HomeActivity.act).RewardsDetail(acctoken, new Callback<String>() {
				JSONObject jObj;

				@Override
				public void success(String result, Response response) {
					Log.e("Server response me", "response = " + response);
					try {

						jObj = new JSONObject(result);
						// A non-null "error" key means failure, and "flag" picks the message: 400
						// and 402 show fixed text, 401 logs the user out, 403 shows the server's
						// own error text, and any other value shows a generic one. Neither the
						// list nor the totals change on this path.
						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");
							if (400 == flag) {
								ApiCalls.dialogPopup(HomeActivity.act, "Oops! Something went wrong. Please try again later.");
							} else if (401 == flag) {
								HomeActivity.logoutUser(HomeActivity.act);
							} else if (402 == flag) {
								ApiCalls.dialogPopup(HomeActivity.act, "Your request cannot be executed. Please try again later.");
							} else if (403 == flag) {
								String message = jObj.getString("error");
								ApiCalls.dialogPopup(HomeActivity.act, message);
							} else {
								ApiCalls.dialogPopup(HomeActivity.act, "Some error occurred. Please try again later");
							}
						} else {
							// On success the data sits under places_points. total_points and
							// number_of_points are required, so a missing one jumps to the outer
							// catch before the list is cleared.
							JSONObject places = jObj.getJSONObject("places_points");
							Data.totalPoints = places.getInt("total_points");
							Data.numberOfPoints = places.getInt("number_of_points");

							// A missing or non-array "points" leaves this null, so the list is
							// cleared, stays empty and the empty-state header shows.
							JSONArray points = null;
							try {
								points = places.getJSONArray("points");
							} catch (Exception e) {
							}

							// Cleared before refilling so a refresh replaces entries instead of
							// appending. If a required field below is missing, the outer catch
							// runs, the entries added so far stay and the list is told of them,
							// but refreshList is not called.
							Data.allPointsAL.clear();
							if (points != null && points.length() > 0) {

								for (int i = 0; i < points.length(); i++) {
									// Numeric fields are read as ints and turned into strings, so
									// 12 becomes "12"; a value that is not numeric throws to the
									// outer catch.
									String rewardId = "" + points.getJSONObject(i).getInt("reward_id");
									String brandId = "" + points.getJSONObject(i).getInt("brand_id");
									String rewardPoints = "" + points.getJSONObject(i).getInt("reward_points");
									String deductedPoints = "" + points.getJSONObject(i).getInt("points_deducted");
									String rewardType = "" + points.getJSONObject(i).getInt("reward_type");
									String datetime = points.getJSONObject(i).getString("datetime");
									String brandName = points.getJSONObject(i).getString("brand_name");
									String brandImage = points.getJSONObject(i).getString("brand_image");
									String transactionId="";
									String locationId="";
									// Both optional ids share one try: if transaction_id is
									// missing, location_id is not read either and both stay empty;
									// if only location_id is missing, transaction_id keeps its
									// value.
									try {
										transactionId = points.getJSONObject(i).getString("transaction_id");
										locationId = points.getJSONObject(i).getString("location_id");

									} catch (Exception e) {
										Log.e("e1","="+e.toString());

									}
									// Rows without offer_title show the word "Offer".
									String offerTitle = "Offer";
									try {
										offerTitle = points.getJSONObject(i).getString("offer_title");

									} catch (Exception e) {
										Log.e("e","="+e.toString());

									}
									PlacePoint placePoint = new PlacePoint(rewardId, brandId ,locationId, rewardPoints, deductedPoints, rewardType, datetime, brandImage, brandName,transactionId,offerTitle);
									Data.allPointsAL.add(placePoint);
								}
							}
							// The profile total is taken from total_points before refreshList, so
							// the label shows the new value.
							Data.profileData.userPoints = String.valueOf(Data.totalPoints);
							refreshList();
							// Set only when the whole response parsed; error flags and parse
							// failures leave it unchanged.
							Data.historyFetched = true;

						}
					} catch (Exception exception) {
						exception.printStackTrace();
						historyAdapter.notifyDataSetChanged();
						ApiCalls.dialogPopup(HomeActivity.act, "Server error. Please try again later.");
					}
					// The success, error-flag and parse-failure paths each end here, so the dialog
					// opened at the start of the call gets dismissed on all of them.
					Data.dismissLoadingDialog();
				}

				@Override
				public void failure(RetrofitError error) {
					// Transport failures close the dialog and show the no-network popup with
					// Data.errorMessage; the list keeps its old entries.
					Data.dismissLoadingDialog();
					ApiCalls.dialogNoNetPopup(HomeActivity.act, Data.errorMessage);
				}
			});
		} else {
			Data.networkDialog(getActivity());
		}
	}

	/**
	 * Loads one brand's history at one location for the brand screen. Unlike fetchHistoryData, it
	 * shows a loading dialog on every online call and uses getActivity() throughout, including in
	 * the callbacks. The result is not shown here; it is stored in
	 * BrandPointsActivity.brandPoints.
	 */
	public void fetchBrandPointsAsync(final String brandId, final String locationId) {
		if (AppStatus.getInstance(getActivity()).isOnline(getActivity())) {
			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(getActivity(), "Loading...");
			String acctoken = getActivity().getSharedPreferences("MyPref", 0).getString("app_access_token", "");
			RestClient.getApiService(getActivity()).BrandPoints(acctoken, brandId, locationId, new Callback<String>() {
				JSONObject jObj;

				@Override
				public void success(String result, Response response) {
					Log.e("Server response", "response = " + response);
					try {
						jObj = new JSONObject(result);
						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");
							if (400 == flag) {
								ApiCalls.dialogPopup(getActivity(), "Oops! Something went wrong. Please try again later.");
							} else if (401 == flag) {
								HomeActivity.logoutUser(getActivity());
							} else if (402 == flag) {
								ApiCalls.dialogPopup(getActivity(), "Your request cannot be executed. Please try again later.");
							} else if (403 == flag) {
								String message = jObj.getString("error");
								ApiCalls.dialogPopup(getActivity(), message);
							} else {
								ApiCalls.dialogPopup(getActivity(), "Some error occurred. Please try again later");
							}
						} else {
							// Here the totals sit at the top level of the reply, not under
							// places_points.
							int totalPoints = jObj.getInt("total_points");
							int numberOfPoints = jObj.getInt("number_of_points");
							JSONArray points = null;
							try {
								points = jObj.getJSONArray("points");
							} catch (Exception e) {
							}

							ArrayList<PlacePoint> brandPointsAL = new ArrayList<PlacePoint>();
							String brandName = "";
							if (points != null && points.length() > 0) {

								for (int i = 0; i < points.length(); i++) {
									String rewardId = "" + points.getJSONObject(i).getInt("reward_id");
									// The brand id comes from the argument, as does locationId
									// below, not from each entry.
									String pointBrandId = "" + brandId;
									String rewardPoints = "" + points.getJSONObject(i).getInt("reward_points");
									String rewardType = "" + points.getJSONObject(i).getInt("reward_type");
									String deductedPoints = "" + points.getJSONObject(i).getInt("points_deducted");
									String datetime = points.getJSONObject(i).getString("datetime");
									// Overwritten on each entry, so the last entry's brand_name
									// names the brand; with no entries it stays "".
									brandName = points.getJSONObject(i).getString("brand_name");
									String brandImage = points.getJSONObject(i).getString("brand_image");
									String transactionId = "";
									String offerTitle;
									try {
										transactionId = points.getJSONObject(i).getString("transaction_id");
									} catch (Exception e) {
										e.printStackTrace();
									}
									offerTitle = "Offer";
									try {
										offerTitle = points.getJSONObject(i).getString("offer_title");

									} catch (Exception e) {
										e.printStackTrace();
									}

									PlacePoint placePoint = new PlacePoint(rewardId, pointBrandId, locationId, rewardPoints, deductedPoints, rewardType, datetime, brandImage, brandName,transactionId,offerTitle);
									brandPointsAL.add(placePoint);
								}
							}
							// location_name is optional and falls back to brandName; with no
							// entries and no location_name, both are "".
							String locationName = brandName;
							try {
								locationName = jObj.getString("location_name");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							BrandPointsActivity.brandPoints = new BrandPoints(brandName,locationName, totalPoints, numberOfPoints, brandPointsAL);
							// The brand data is marked fetched, while the premium-history and
							// rewards flags are reset to false.
							HomeActivity.brandPointsFetched = true;
							HomeActivity.PremiumHistoryFetched = false;
							HomeActivity.RewardsDataFetched = false;
						}
					} catch (Exception exception) {
						exception.printStackTrace();
						// Any parse failure, including a missing total_points, shows this popup
						// and leaves brandPoints and the flags unchanged.
						ApiCalls.dialogPopup(getActivity(), "Network error. Please try again later.");
					}
					Data.dismissLoadingDialog();
				}

				@Override
				public void failure(RetrofitError error) {
					Data.dismissLoadingDialog();
					ApiCalls.dialogNoNetPopup(getActivity(), Data.errorMessage);
				}
			});
		} else {
			Data.networkDialog(getActivity());
		}
	}

	/**
	 * Reports the QR dialog, not Data's loading dialog: it returns false when no dialog is held or
	 * when the check throws.
	 */
	public boolean isDialogShowing() {
		boolean b = false;
		try {
			if (qrDialog != null) {
				b = qrDialog.isShowing();
			}
		} catch (Exception e) {
		}
		return b;
	}

	/**
	 * Despite its name, this closes the QR dialog and clears the static field; onDestroy relies on
	 * it. Exceptions are only logged.
	 */
	public void dismissLoadingDialog() {
		try {
			if (qrDialog != null) {
				qrDialog.dismiss();
				qrDialog = null;
			}
		} catch (Exception e) {
			product.clicklabs.bistrocustomerapp.utils.Log.e("e", "=" + e);
		}
	}

	/**
	 * Static, so it can be called with any Activity. A dialog still showing is dismissed before
	 * the field is replaced, so one stays on screen. The dialog cannot be cancelled by back or by
	 * outside taps, so only its OK button closes it.
	 */
	public static void showqrcodeDialog(Activity context, String offer,String TransactionId) {
		FlurryAgent.logEvent("Show qr code");

		if (qrDialog != null && qrDialog.isShowing()){
			qrDialog.dismiss();
		}

		qrDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		qrDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
		qrDialog.setContentView(R.layout.history_qr_dialog);

		FrameLayout frameLayout = (FrameLayout) qrDialog.findViewById(R.id.rv);
		new ASSL(context, frameLayout, 1184, 720, true);

		qrDialog.getWindow().getAttributes().dimAmount = 0.6f;
		qrDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		qrDialog.setCancelable(false);
		qrDialog.setCanceledOnTouchOutside(false);

		TextView info = (TextView) qrDialog.findViewById(R.id.offer_name);
		TextView transactionId = (TextView) qrDialog.findViewById(R.id.transaction_id);
		ImageView qrCode = (ImageView) qrDialog.findViewById(R.id.qr_code);
		info.setText(offer);
		transactionId.setText("Coupon Code : "+TransactionId);
		// The QR image is requested from ConfigNew.getChartURL() with size 150x150, type qr and
		// the transaction id as data; id ABC123 gives "?chs=150x150&cht=qr&chl=ABC123".
		ImageLoader.getInstance().displayImage(ConfigNew.getChartURL() + "?chs=150x150&cht=qr&chl="+TransactionId,qrCode,UILOptions.options);

		info.setTypeface(Data.mediumFont(context));
		transactionId.setTypeface(Data.mediumFont(context));


		Button btnOk = (Button) qrDialog.findViewById(R.id.btnOk);
		btnOk.setTypeface(Data.mediumFont(context));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nulled so the static field keeps neither the dialog nor its activity.
				qrDialog.dismiss();
				qrDialog = null;
			}
		});

		qrDialog.show();
	}

	/**
	 * Views of one row, found once on inflation and reused when the row is recycled; idPos holds
	 * the position last bound.
	 */
	class ViewHolderAllPoints {
		LinearLayout relative;
		RelativeLayout whiteBox;
		ImageView brandImage,bottomBar,upperBar,qrCode;
		TextView offerTitle,transactionId,dateTime,rewardPoints, time; 
		int idPos;
	}

	/**
	 * Reads rows straight from Data.allPointsAL, so it needs notifyDataSetChanged after that list
	 * changes. holder is a field, so it refers to whichever row was bound or clicked last.
	 */
	public class HistoryAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		ViewHolderAllPoints holder;

		public HistoryAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return Data.allPointsAL.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is given. Its holder is tagged on
			// both the row and the inner layout, so the click handler's view.getTag() finds it
			// too.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.history_list_item, null);
				holder = new ViewHolderAllPoints();

				holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);
				holder.whiteBox = (RelativeLayout) convertView.findViewById(R.id.whiteBox);
				holder.brandImage = (ImageView) convertView.findViewById(R.id.brandImage);
				holder.bottomBar = (ImageView) convertView.findViewById(R.id.bottomBar);
				holder.upperBar = (ImageView) convertView.findViewById(R.id.upperBar);

				holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);
				holder.transactionId = (TextView) convertView.findViewById(R.id.transactionId);
				holder.dateTime = (TextView) convertView.findViewById(R.id.dateTime);
				holder.rewardPoints = (TextView) convertView.findViewById(R.id.BalancePoints);
				holder.qrCode = (ImageView) convertView.findViewById(R.id.qr_code);

				holder.offerTitle.setTypeface(Data.mediumFont(getActivity()));
				holder.transactionId.setTypeface(Data.regularFont(getActivity()));
				holder.dateTime.setTypeface(Data.regularFont(getActivity()));
				holder.rewardPoints.setTypeface(Data.regularFont(getActivity()));

				holder.relative.setTag(holder);
				convertView.setTag(holder);

				holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT));
				ASSL.DoMagic(holder.relative);

			} else {
				holder = (ViewHolderAllPoints) convertView.getTag();
			}

			holder.idPos = position;


			// position counts only adapter rows; ListView offsets the header view itself, so 0 is
			// the first history entry.
			final PlacePoint placePoint = Data.allPointsAL.get(position);
			holder.offerTitle.setText(placePoint.offerTitle);
			holder.transactionId.setText("Coupon Code: "+placePoint.transactionId);
			// The stored UTC time is converted to local time and then formatted by DateOperations.
			holder.dateTime.setText(DateOperations.convertDateTime(DateOperations.utcToLocal(placePoint.dateTime)));
			// deductedPoint must parse as an int, or this throws. A positive value shows credits
			// spent and zero shows credits earned. A negative value shows no text.
			holder.rewardPoints.setText("");
			if (Integer.parseInt(placePoint.deductedPoint) > 0) {
				holder.rewardPoints.setText("Loyalty Credits Spent: " + placePoint.deductedPoint);
			} else if (Integer.parseInt(placePoint.deductedPoint) == 0) {
				holder.rewardPoints.setText("Credits Earned: " + placePoint.rewardPoint);
			}

			// The upper bar is transparent on the first row and red on the others, and the bottom
			// bar is hidden on the last row. With three entries, row 0 shows only a bottom bar,
			// row 1 shows both and row 2 shows only an upper one.
			if (position == 0){
				holder.upperBar.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
			}
			else{
				holder.upperBar.setBackgroundColor(getActivity().getResources().getColor(R.color.red_bright));
			}

			if(position<(getCount()-1)){
				holder.bottomBar.setVisibility(View.VISIBLE);
			}
			else{
				holder.bottomBar.setVisibility(View.GONE);
			}

			// placePoint is captured when the row is bound, so the QR dialog shows that entry's
			// title and coupon code.
			holder.qrCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showqrcodeDialog(getActivity(),placePoint.offerTitle,placePoint.transactionId);
				}
			});


			try {
				// Rewrites http Facebook graph URLs to https and stores the result back on the
				// PlacePoint. For an empty URL the loader drops any load still pending for a
				// recycled row and shows its placeholder.
				placePoint.brandImage = placePoint.brandImage.replace("http://graph.facebook", "https://graph.facebook");
				ImageLoader.getInstance().displayImage(placePoint.brandImage, holder.brandImage, UILOptions.roundedOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}



			// Unlike the QR click, this reads the entry at the captured position in
			// Data.allPointsAL when tapped, so after a refresh it gets whatever entry is now at
			// that index.
			holder.relative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					holder = (ViewHolderAllPoints) view.getTag();
					String brandId = Data.allPointsAL.get(position).brandId;
					String locationId = Data.allPointsAL.get(position).locationId;

					Data.RewardType = "";
					// singleOpen is shared through HomeActivity; taps while it is true are
					// ignored, and the delayed runnable below clears it after 300 ms.
					if (!HomeActivity.singleOpen) {
						HomeActivity.singleOpen = true;
						fetchBrandPointsAsync(brandId, locationId);
						FlurryAgent.logEvent("Brand History pressed");

						// Block repeated taps for a short moment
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
}
