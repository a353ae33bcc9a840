/*
 * Backs an expandable list of offers in which each group row shows one offer's title, description,
 * valid hours, expiry and image, and its single child row holds the terms, redeem, add-to-pocket
 * and share actions. Row content and click handlers read the offer at the group position from the
 * shared Data.locationData.offersAL list, while the group count comes from the list passed to the
 * constructor. Redeem checks the current day, the time of day and the brand's points, asks for
 * confirmation when points are spent, then runs CheckUserDistanceAsync. That task reads a position
 * from Data.gps and calls HomeActivity.verifyRedeemAPI only when the position is known and within
 * 3000 meters of the location. Pocket add and delete go through the REST client and set the shared
 * list's inPocket flag before refreshing, and one static dialog field is shared by the
 * confirmation and out-of-range popups.
 */
package product.clicklabs.bistrocustomerapp.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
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

public class OfferAdapter extends BaseExpandableListAdapter {

	/**
	 * Counted by getGroupCount and returned by getGroup; the constructor replaces this default
	 * with the caller's list, so that list must not be null.
	 */
	private ArrayList<Offer> offers = new ArrayList<>();

	/**
	 * Used to inflate rows, build dialogs and read preferences, and cast to LocationUpdate and
	 * FragmentActivity in the redeem flow, so the activity must be both for redeem to work.
	 */
	private Activity activity;

	public OfferAdapter(ArrayList<Offer> offers, Activity activity) {
		this.offers = offers;
		this.activity = activity;
	}

	@Override
	public int getGroupCount() {
		return offers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every offer has exactly one child row, the action bar built by getChildView.
		return 1;
	}

	@Override
	public Offer getGroup(int groupPosition) {
		return offers.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// No child object is needed; getChildView reads everything through groupPosition.
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// The ids reported are the positions themselves, as getGroupId and getChildId return them.
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolderParent holder;

		// Views are inflated and looked up only for a new row; a recycled row gets its holder back
		// from the tag and skips findViewById.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.parent_offer, null);
			holder = new ViewHolderParent();
			holder.offerImage = (ImageView) convertView.findViewById(R.id.offerImage);

			holder.offerTitle = (TextView) convertView.findViewById(R.id.offerTitle);
			holder.offerTitle.setTypeface(Data.mediumFont(activity));

			holder.offerDesc = (TextView) convertView.findViewById(R.id.offerDesc);
			holder.offerDesc.setTypeface(Data.lightFont(activity));

			holder.offerValidTime = (TextView) convertView.findViewById(R.id.offerValidTime);
			holder.offerValidTime.setTypeface(Data.lightFont(activity));

			holder.offerExpiry = (TextView) convertView.findViewById(R.id.offerExpiry);
			holder.offerExpiry.setTypeface(Data.lightFont(activity));

			holder.mainLay = (RelativeLayout) convertView.findViewById(R.id.mainLay);
			// The row is given 720 by 200 layout params before being passed to ASSL.DoMagic, the
			// same pattern the child bar uses with 720 by 100.
			holder.mainLay.setLayoutParams(new RelativeLayout.LayoutParams(720, 200));
			ASSL.DoMagic(holder.mainLay);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderParent) convertView.getTag();
		}

		// Content is read from Data.locationData.offersAL at this position, not from the offers
		// field that getGroupCount counts, so the position must be valid in both lists.
		Offer offer = Data.locationData.offersAL.get(groupPosition);

		// Recorded so the points check below reads the same position that was bound to this row.
		holder.idPos = groupPosition;

		holder.offerTitle.setText(offer.offerTitle);
		holder.offerDesc.setText(offer.offerDesc);
		// The expiry is moved from UTC to local time first, then formatted by
		// DateOperations.convertDate.
		holder.offerExpiry.setText("Expiry: " + DateOperations.convertDate(DateOperations.utcToLocal(offer.expiresOn)));

		// When DateOperations.fullDay accepts the start and end only the day text is shown;
		// otherwise the two timeAMPM results are joined by a dash, then a comma and offerDayStr.
		if (DateOperations.fullDay(offer.startTime, offer.endTime)) {
			holder.offerValidTime.setText(offer.offerDayStr);
		} else {
			holder.offerValidTime.setText(DateOperations.timeAMPM(offer.startTime) + " - " + DateOperations.timeAMPM(offer.endTime) + ", " + offer.offerDayStr);
		}

		// The row gets the #C0C0C0 background when the brand's points are below minPoints and
		// #FFFFFF otherwise; 40 points against a minimum of 50 shades it, while exactly 50 does
		// not, matching the >= test in the redeem handler.
		if (Data.locationData.brandPoints < Data.locationData.offersAL.get(holder.idPos).minPoints) {
			holder.mainLay.setBackgroundColor(Color.parseColor("#C0C0C0"));
		} else {
			holder.mainLay.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}

		// The URL is rewritten in place on the Offer so http graph.facebook links load over https;
		// an empty URL skips loading, and a null URL throws inside this try and is only logged.
		try {
			offer.offerImage = offer.offerImage.replace("http://graph.facebook", "https://graph.facebook");
			if (!offer.offerImage.equalsIgnoreCase(""))
				ImageLoader.getInstance().displayImage(offer.offerImage, holder.offerImage, UILOptions.options);

		} catch (Exception e) {
			e.printStackTrace();
		}


		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolderChild holder;

		// Each action area's tag holds the holder, and the row carries it too for reuse.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.child_offer, null);
			holder = new ViewHolderChild();

			holder.listMenu = (RelativeLayout) convertView.findViewById(R.id.listMenuRl);
			holder.redeem = (RelativeLayout) convertView.findViewById(R.id.redeem);
			holder.shareToFacebook = (RelativeLayout) convertView.findViewById(R.id.shareToFacebook);
			holder.terms = (RelativeLayout) convertView.findViewById(R.id.termsandconditions);
			holder.redeem.setTag(holder);
			holder.shareToFacebook.setTag(holder);
			holder.terms.setTag(holder);
			holder.listMenu.setLayoutParams(new RelativeLayout.LayoutParams(720, 100));
			ASSL.DoMagic(holder.listMenu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderChild) convertView.getTag();
		}

		// Listeners are attached again on every call, recycled rows included, so each closure
		// captures the groupPosition currently bound rather than the one the row was created for.
		holder.terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String locationName = Data.locationData.brandName;
				// The terms popup gets the raw startTime and endTime strings, while the expiry is
				// converted to local time first.
				String dateandTime = Data.locationData.offersAL.get(groupPosition).offerDayStr;
				String startTime = Data.locationData.offersAL.get(groupPosition).startTime;
				String endTime = Data.locationData.offersAL.get(groupPosition).endTime;
				String offerDescription = Data.locationData.offersAL.get(groupPosition).offerDesc;
				String expiresOn = DateOperations.convertDate(DateOperations.utcToLocal(Data.locationData.offersAL.get(groupPosition).expiresOn));
				String terms = Data.locationData.offersAL.get(groupPosition).terms;
				// A ParseException from offerTermsAndConditions is only logged, and the delayed
				// reset below still runs.
				try {
					LocationFragment.offerTermsAndConditions(activity, terms, locationName, expiresOn, dateandTime, startTime, endTime, offerDescription);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// HomeActivity.singleOpen is set back to false 300 ms after the click, the same
				// delay the redeem and share handlers use.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						HomeActivity.singleOpen = false;
					}
				}, 300);

			}
		});

		holder.redeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Offer offerSelected = Data.locationData.offersAL.get(groupPosition);

				// A LocationFetcher is created on demand with arguments 1000 and 1 when none
				// exists, casting the activity to LocationUpdate.
				if (Data.gps == null) {
					Data.gps = new LocationFetcher((LocationUpdate) activity, 1000, 1);
				}
				Log.e("Data.gps", "=" + Data.gps);

				if (Data.gps == null) {
					Data.showSettingsAlert(activity);
				} else {
					if (Data.gps.isLocationEnabled(activity)) {
						// Data.latitude and Data.longitude are only copied 200 ms later, so the
						// checks below do not use them; CheckUserDistanceAsync reads the position
						// itself.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (Data.gps != null) {
									Data.latitude = Data.gps.getLatitude();
									Data.longitude = Data.gps.getLongitude();
								}
							}
						}, 200);

						boolean validTime = false;

						boolean validDay = false;

						boolean validPoints = false;

						try {
							// Day of week and minutes since midnight come from the device clock;
							// at 14:35 timeMins is 14 * 60 + 35 = 875.
							Calendar calendar = Calendar.getInstance();
							int day = calendar.get(Calendar.DAY_OF_WEEK);
							int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
							int minute = calendar.get(Calendar.MINUTE);
							int timeMins = hourOfDay * 60 + minute;

							// startTime and endTime must have the hour and minute as their first
							// two colon-separated parts; "09:30" gives 9 * 60 + 30 = 570.
							int startTime = Integer.parseInt(offerSelected.startTime.split(":")[0]) * 60 + Integer.parseInt(offerSelected.startTime.split(":")[1]);
							int endTime = Integer.parseInt(offerSelected.endTime.split(":")[0]) * 60 + Integer.parseInt(offerSelected.endTime.split(":")[1]);

							// When start is before end the window includes both ends, so 570 to
							// 1020 accepts 875. Equal start and end take the else branch, where
							// every minute meets one side, so the offer counts as valid all day.
							if (startTime < endTime) {
								if (timeMins >= startTime && timeMins <= endTime) {
									validTime = true;
								} else {
									validTime = false;
								}
							} else {
								// the valid window wraps past midnight
								if ((timeMins >= startTime && timeMins < 1440) || (timeMins >= 0 && timeMins <= endTime)) {
									// For 22:00 to 02:00, start 1320 and end 120, both 23:30
									// (1410) and 01:00 (60) pass, while 12:00 (720) fails.
									validTime = true;
								} else {
									validTime = false;
								}
							}


							// daysAL must use Calendar's DAY_OF_WEEK numbering, Sunday 1 through
							// Saturday 7, since contains compares it directly with day.
							if (offerSelected.daysAL.contains(day)) {
								validDay = true;
							} else {
								validDay = false;
							}

						} catch (Exception e) {
							// Any failure here, such as a time without a colon or a null string,
							// marks both time and day valid, so only the points check can then
							// block the redeem.
							e.printStackTrace();
							validTime = true;
							validDay = true;
						}

						// Kept outside the try, so the points rule is applied even when the time
						// parsing fails.
						if (Data.locationData.brandPoints >= offerSelected.minPoints) {
							validPoints = true;
						} else {
							validPoints = false;
						}


						// All three checks must pass; an offer with minPoints above 0 asks for
						// confirmation first, and any other goes straight to the distance check.
						if (validTime && validDay && validPoints) {
							if (offerSelected.minPoints > 0) {
								dialogPopup(activity, "Would you like to spend " + offerSelected.minPoints + " Loyalty Credits for redeeming this Offer?", offerSelected);
							} else {
								new CheckUserDistanceAsync(offerSelected, Data.locationData.locationId).execute();
							}
						} else {
							// Only the first failing check is reported, in the order points, day,
							// time, even when several fail.
							if (!validPoints) {
								ApiCalls.dialogPopup(activity, "This offer can only be redeemed with minimum of " + offerSelected.minPoints + " points.");
							} else if (!validDay) {
								ApiCalls.dialogPopup(activity, "This offer is available on " + offerSelected.offerDayStr + ".");
							} else if (!validTime) {
								ApiCalls.dialogPopup(activity, "This offer can be redeemed only between " + DateOperations.timeAMPM(offerSelected.startTime) + " - " + DateOperations.timeAMPM(offerSelected.endTime) + ".");
							}
						}
					} else {
						// Location services are off, so the settings alert is shown instead of any
						// check.
						Data.showSettingsAlert(activity);
					}
				}
				// The Flurry event and the delayed reset run on every press, whether or not the
				// redeem went ahead.
				FlurryAgent.logEvent("Location redeem pressed");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						HomeActivity.singleOpen = false;
					}
				}, 300);
			}
		});

		// The add-to-pocket view is looked up on every call rather than kept in the holder; its
		// click sends the current brand, location and offer ids plus the position, which the
		// success path uses to set inPocket.
		convertView.findViewById(R.id.addTooPocket).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addOfferToPocketAsync(Data.locationData.brandId, Data.locationData.locationId, Data.locationData.offersAL.get(groupPosition).offerId, groupPosition);
			}
		});

		holder.shareToFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Offer offerSelected = Data.locationData.offersAL.get(groupPosition);
				// The offer and brand name are put into LocationFragment's static fields before
				// HomeActivity.facebookShareClick is called.
				LocationFragment.offerSelectedForPost = offerSelected;

				LocationFragment.shareBrandName = Data.locationData.brandName;

				HomeActivity.facebookShareClick(activity);
				FlurryAgent.logEvent("Location Share to Facebook pressed");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						HomeActivity.singleOpen = false;
					}
				}, 300);
			}
		});

		return convertView;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not selectable; their buttons handle the clicks.
		return false;
	}

	/**
	 * Static, so every adapter instance shares the latest popup from dialogPopup or
	 * outOfRangePopup; each of them dismisses the previous one before replacing it.
	 */
	private static Dialog dialog;

	/**
	 * Reports false when no popup has been created yet or when the check throws.
	 */
	public static boolean isDialogShowing() {
		try {
			return dialog == null ? false : dialog.isShowing();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Dismisses the shared popup and clears the field so isDialogShowing then returns false;
	 * errors go to the app's own Log helper.
	 */
	public static void dismissLoadingDialog() {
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
	 * Yes dismisses the popup and starts CheckUserDistanceAsync for the offer, No only dismisses,
	 * and unlike outOfRangePopup this one can be cancelled by back or an outside touch.
	 */
	public void dialogPopup(final Activity activity, String str, final Offer offer) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			dialog.setContentView(R.layout.custom_message_dialog);
			FrameLayout rv = (FrameLayout) dialog.findViewById(R.id.rv);
			new ASSL(activity, rv, 1184, 720, true);

			dialog.getWindow().getAttributes().dimAmount = 0.6f;
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);

			TextView textHead = (TextView) dialog.findViewById(R.id.textHead);
			textHead.setTypeface(Data.mediumFont(activity));

			TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
			textMessage.setTypeface(Data.mediumFont(activity));
			textMessage.setMovementMethod(new ScrollingMovementMethod());
			// The message height is capped at 800 scaled by ASSL.Yscale, and
			// ScrollingMovementMethod lets longer text scroll.
			textMessage.setMaxHeight((int) (800 * ASSL.Yscale()));

			textHead.setText("Alert");
			// The heading text is set but hidden, so only the message shows.
			textHead.setVisibility(TextView.GONE);
			textMessage.setText(str);

			Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
			btnOk.setTypeface(Data.mediumFont(activity));

			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnCancel.setText("No");

			btnOk.setText("Yes");
			btnCancel.setTypeface(Data.mediumFont(activity));

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// The location id is read when Yes is pressed, not when the popup opened.
					new CheckUserDistanceAsync(offer, Data.locationData.locationId).execute();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();

			// Stored in ApiCalls.PurchaseDialog only after show succeeds; an exception earlier
			// skips this.
			ApiCalls.PurchaseDialog = dialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offline, only Data.networkDialog is shown. Online, any loading dialog is replaced by a new
	 * one, the token is read from the MyPref preferences with an empty default, and AddOffer is
	 * sent; each callback path dismisses the loading dialog.
	 */
	public void addOfferToPocketAsync(final String brandId, final String locationId, final String offerId, final int index) {
		if (AppStatus.getInstance(activity).isOnline(activity)) {

			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(activity, "Saving...");

			SharedPreferences preferences = activity.getSharedPreferences("MyPref", Activity.MODE_PRIVATE);

			String acctoken = preferences.getString("app_access_token", "");

			// The + "" concatenations turn a null id into the text "null" instead of throwing.
			RestClient.getApiService(activity).AddOffer(acctoken, offerId + "", brandId + "", locationId + "", new Callback<String>() {
				private JSONObject jObj;

				@Override
				public void success(String result, Response response) {
					try {
						jObj = new JSONObject(result);

						// A non-null error field means failure and flag picks the message: 400
						// internal, 401 expired session plus logout, 402 retry later, 403 the
						// server's own error text, and anything else a generic one. A missing flag
						// throws JSONException and ends in the network error message.
						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");

							if (flag == 400) {
								ApiCalls.dialogPopup(activity, "Some internal error occurred. Try restarting application.");
							} else if (flag == 401) {
								ApiCalls.dialogPopup(activity, "Your login session has been expired. Please login again.");
								HomeActivity.logoutUser(activity);
							} else if (flag == 402) {
								ApiCalls.dialogPopup(activity, "Your request cannot be executed. Please try again later.");
							} else if (flag == 403) {
								String errorMessage = jObj.getString("error");
								ApiCalls.dialogPopup(activity, errorMessage);

							} else {
								ApiCalls.dialogPopup(activity, "Some error occurred. Please try again later");
							}
						} else {

							String log = jObj.getString("log");

							// Success is recognised only by this log text, ignoring case; any
							// other text is reported as a network error, and a missing log throws
							// into the same message.
							if ("Offer added to pocket".equalsIgnoreCase(log)) {
								ApiCalls.dialogPopup(activity, "Offer added to pocket");
								try {
									// index is the group position captured at click time; if it is
									// out of range the exception is logged and the refresh is
									// skipped.
									Data.locationData.offersAL.get(index).inPocket = 1;
									notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								ApiCalls.dialogPopup(activity, "Network error. Please try again later.");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ApiCalls.dialogPopup(activity, "Network error. Please try again later.");
					}
					// Reached after both the success and the error messages, since JSONException
					// is caught above.
					Data.dismissLoadingDialog();
				}

				@Override
				public void failure(RetrofitError error) {
					Data.dismissLoadingDialog();
					ApiCalls.dialogPopup(activity, Data.errorMessage);
				}
			});


		} else {
			Data.networkDialog(activity);
		}

	}


	/**
	 * Follows addOfferToPocketAsync with DeleteOffer and no brand id; the "Offer deleted" log text
	 * sets inPocket back to 0 at index.
	 */
	public void deleteOfferFromPocketAsync(final String locationId, final String offerId, final int index) {
		if (AppStatus.getInstance(activity).isOnline(activity)) {

			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(activity, "Deleting...");
			SharedPreferences preferences = activity.getSharedPreferences("MyPref", Activity.MODE_PRIVATE);

			String acctoken = preferences.getString("app_access_token", "");

			RestClient.getApiService(activity).DeleteOffer(acctoken, offerId + "", locationId + "", new Callback<String>() {
				JSONObject jObj;

				@Override
				public void success(String result, Response response) {
					try {
						jObj = new JSONObject(result);

						if (!jObj.isNull("error")) {
							int flag = jObj.getInt("flag");

							if (flag == 400) {
								ApiCalls.dialogPopup(activity, "Some internal error occurred. Try restarting application.");
							} else if (flag == 401) {
								ApiCalls.dialogPopup(activity, "Your login session has been expired. Please login again.");
								HomeActivity.logoutUser(activity);
							} else if (flag == 402) {
								ApiCalls.dialogPopup(activity, "Your request cannot be executed. Please try again later.");
							} else if (flag == 403) {
								String errorMessage = jObj.getString("error");
								ApiCalls.dialogPopup(activity, errorMessage);
							} else {
								ApiCalls.dialogPopup(activity, "Some error occurred. Please try again later");
							}
						} else {
							String log = jObj.getString("log");
							if ("Offer deleted".equalsIgnoreCase(log)) {
								ApiCalls.dialogPopup(activity, "Offer removed from pocket");
								try {
									Data.locationData.offersAL.get(index).inPocket = 0;
									notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								ApiCalls.dialogPopup(activity, "Network error. Please try again later.");
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
						ApiCalls.dialogPopup(activity, "Network error. Please try again later.");
					}
					Data.dismissLoadingDialog();
				}

				@Override
				public void failure(RetrofitError error) {
					Data.dismissLoadingDialog();
					ApiCalls.dialogPopup(activity, Data.errorMessage);
				}
			});
		} else {
			Data.networkDialog(activity);
		}

	}


	/**
	 * Returns the straight-line distance in meters from Location.distanceTo, or 0 when anything
	 * throws, such as a null point.
	 */
	double distanceinmeter(LatLng start, LatLng end) {
		double distance = 0;
		try {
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
	 * Both buttons dismiss the popup; OK also opens the system location settings, but only when
	 * whichCase is locationerror. The button texts are left as the layout sets them.
	 */
	void outOfRangePopup(String head, String message, final String whichCase) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
			dialog.setContentView(R.layout.custom_message_dialog);
			FrameLayout rv = (FrameLayout) dialog.findViewById(R.id.rv);
			new ASSL(activity, rv, 1184, 720, true);

			dialog.getWindow().getAttributes().dimAmount = 0.6f;
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// Neither back nor an outside touch closes it, so a button must be pressed.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			TextView textHead = (TextView) dialog.findViewById(R.id.textHead);
			textHead.setTypeface(Data.mediumFont(activity));

			TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
			textMessage.setTypeface(Data.lightFont(activity));
			textMessage.setMovementMethod(new ScrollingMovementMethod());
			textMessage.setMaxHeight((int) (800 * ASSL.Yscale()));
			textHead.setText(head);
			textMessage.setText(message);

			Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
			btnOk.setTypeface(Data.mediumFont(activity));

			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnCancel.setTypeface(Data.mediumFont(activity));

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
						if ("locationerror".equalsIgnoreCase(whichCase)) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							activity.startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Executed from the redeem flow: onPreExecute shows the loading dialog, doInBackground returns
	 * one of near, notnear, locationerror or error, and onPostExecute dismisses the dialog and
	 * acts on that word.
	 */
	class CheckUserDistanceAsync extends AsyncTask<String, Integer, String> {
		Offer offerTo;
		String locationId = "";

		public CheckUserDistanceAsync(Offer offer, String locationId) {
			this.offerTo = offer;
			this.locationId = locationId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (Data.isDialogShowing()) {
				Data.dismissLoadingDialog();
			}
			Data.showLoadingDialog(activity, "Loading...");
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {

				// A fetcher created here is given 1000 ms before it is read; an interrupted sleep
				// throws into the catch and yields error.
				if (Data.gps == null) {
					Data.gps = new LocationFetcher((LocationUpdate) activity, 1000, 1);
					Thread.sleep(1000);
				}
				if (Data.gps != null) {
					Data.latitude = Data.gps.getLatitude();
					Data.longitude = Data.gps.getLongitude();
				}
				// no fix yet: restart the fetcher and wait longer
				if (Data.latitude == 0 && Data.longitude == 0) {
					if (Data.gps != null) {
						// The old fetcher is destroyed before it is replaced, and the new one is
						// read 4000 ms later.
						Data.gps.destroy();
					}
					Data.gps = null;
					Data.gps = new LocationFetcher((LocationUpdate) activity, 1000, 1);
					Thread.sleep(4000);
					if (Data.gps != null) {
						Data.latitude = Data.gps.getLatitude();
						Data.longitude = Data.gps.getLongitude();
					}
				}

				LatLng start = new LatLng(Data.latitude, Data.longitude);

				LatLng end = new LatLng(Data.locationData.latitude, Data.locationData.longitude);

				// At 2500 m the result is near and at 3200 m notnear; exactly 3000 m still counts
				// as near.
				double distance = distanceinmeter(start, end);

				// still no fix: the distance from 0,0 means nothing
				if (Data.latitude == 0 && Data.longitude == 0) {
					result = "locationerror";
				} else if (distance <= 3000) {
					result = "near";
				} else {
					result = "notnear";
				}
			} catch (Exception e) {
				result = "error";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading dialog from onPreExecute is closed before any outcome is shown.
			Data.dismissLoadingDialog();

			if ("notnear".equalsIgnoreCase(result)) {
				outOfRangePopup("Alert!", "Offer can be redeemed only at "+ Data.locationData.brandName +".", "notnear");

			} else if ("near".equalsIgnoreCase(result)) {
				// The offer and brand name are put into LocationFragment's static fields before
				// verifyRedeemAPI, which gets the location id this task was created with; activity
				// must be a FragmentActivity here.
				LocationFragment.offerSelectedForPost = offerTo;
				LocationFragment.shareBrandName = Data.locationData.brandName;
				HomeActivity.verifyRedeemAPI((FragmentActivity) activity, Data.locationData.brandId, locationId, offerTo.offerId, offerTo.offerTitle,LocationFragment.shareBrandName);
			} else if ("locationerror".equalsIgnoreCase(result)) {
				outOfRangePopup("Alert!", "This application requires Location Services to work. Please activate from the Settings.", "locationerror");
				// The fetcher is destroyed and cleared, so the next redeem press creates a fresh
				// one.
				if(Data.gps != null){
					Data.gps.destroy();
				}
				Data.gps = null;
			} else {
				// error comes from any exception in doInBackground; its OK does nothing beyond
				// dismissing.
				outOfRangePopup("Alert!", "Some internal error occured. Try again later.", "error");
			}
		}
	}

	/**
	 * idPos holds the group position last bound to this recycled row.
	 */
	class ViewHolderParent {
		ImageView offerImage;
		RelativeLayout mainLay;
		TextView offerTitle, offerValidTime, offerExpiry, offerDesc;
		int idPos;
	}

	/**
	 * Holds the action areas of the child row; the add-to-pocket view is looked up directly
	 * instead.
	 */
	class ViewHolderChild {
		RelativeLayout listMenu, redeem, shareToFacebook, terms;
	}

}
