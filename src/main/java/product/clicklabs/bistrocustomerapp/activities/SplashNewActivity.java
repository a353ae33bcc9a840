/*
 * Splash screen that decides where the app goes first. On each resume it checks the GPS provider,
 * then branches on whether an access token is saved in the "MyPref" preferences. With a token, it
 * fetches nearby offers and opens UpcomingScreen. Without one, it makes sure a GCM device token
 * exists and then opens the tutorial. Those preferences also hold the device token, the app
 * version it was saved under and the cached offers response, while static Data fields carry
 * location, profile and offers to later screens. The getDataStarted flag keeps overlapping fetches
 * from starting.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.common.JSONParserClass;
import product.clicklabs.bistrocustomerapp.config.Config;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.fragments.NearbyOffersFragment;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationInit;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * Implementing LocationUpdate lets LocationFetcher push each fix into Data.latitude and
 * Data.longitude through onLocationChanged, so any later request reads the most recent position.
 */
public class SplashNewActivity extends Activity implements LocationUpdate {

	/**
	 * Static count of offers, filled from "offers_length" in a successful getData response.
	 */
	public static int totalCount = 0;
	SharedPreferences prefs;
	/**
	 * True while a nearby-offers request or cache parse is in progress. The logo tap and the
	 * delayed fetch both check it so a second request is not started. Both getData callbacks clear
	 * it.
	 */
	boolean getDataStarted = false;
	boolean dataFetched = false;

	ImageView logoImg;
	boolean hasWindowFocus = false;
	/**
	 * JumpToHome does its work only while this is false; a successful fetch or cache parse sets it
	 * true.
	 */
	boolean apiFinished = false;
	String countryCode = "";
	GoogleCloudMessaging gcm;
	String regId;
	FrameLayout frame;
	String appVersion = "";
	String osVersion = "";
	int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String TAG = "Bistro : ";
	String DEVICE_TOKEN = "device_token";
	/**
	 * Preference key under which the version code is stored next to the device token, so the token
	 * can be invalidated after an app upgrade.
	 */
	String PROPERTY_APP_VERSION = "app_id";
	String ACCESS_TOKEN = "app_access_token";
	Boolean gpsEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.splash_new);
		// Static Data and HomeActivity fields outlive this activity within the process, so each
		// new splash resets them to their starting values.
		getDataStarted = false;
		dataFetched = false;
		hasWindowFocus = false;
		apiFinished = false;
		Data.favoriteFetched = false;
		Data.topDealsFetched = false;
		Data.historyFetched = false;
		Data.followInviteFetched = false;
		HomeActivity.offerPosition = 0;
		Data.splash_act = this;
		Data.is_splash = true;
		HomeActivity.screenOpen = ScreenOpen.all_brands_offers;
		Data.already_visible = false;
		// Data.gps is shared; onPause destroys it and onResume reconnects it.
		Data.gps = new LocationFetcher(this, 1000, 1);
		frame = (FrameLayout) findViewById(R.id.rv);
		new ASSL(this, frame, 1184, 720, true);

		prefs = getSharedPreferences("MyPref", MODE_PRIVATE);

		logoImg = (ImageView) findViewById(R.id.logoImg);

		// If the package lookup throws, the remaining steps are skipped and the fields keep their
		// empty defaults.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appVersion = pInfo.versionCode + "";
			Data.appVersion = Integer.parseInt(appVersion);
			osVersion = Build.VERSION.RELEASE;
			countryCode = getApplicationContext().getResources()
					.getConfiguration().locale
					.getDisplayCountry(Locale.getDefault());
		} catch (Exception e1) {
		}

		// A tap on the logo acts as a manual retry. It fetches only when a token is saved, no
		// fetch is already running and the device is online; otherwise it shows the no-network
		// popup.
		logoImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SharedPreferences pref = getSharedPreferences("MyPref",
						MODE_PRIVATE);
				String acctoken = pref.getString(ACCESS_TOKEN, "");
				if (acctoken.length() == 0) {

				} else if (getDataStarted) {

				} else if (AppStatus.getInstance(getApplicationContext())
						.isOnline(SplashNewActivity.this.getApplicationContext())) {
					if (Data.gps != null) {
						Data.latitude = Data.gps.getLatitude();
						Data.longitude = Data.gps.getLongitude();
					}
					getDataStarted = true;
					getData();
				} else {
					ApiCalls.dialogNoNetPopup(SplashNewActivity.this,
							Data.errorMessage);
				}

			}
		});
	}

	/**
	 * Returns true only on ConnectionResult.SUCCESS. A user-recoverable error shows the Play
	 * Services dialog, any other error finishes the activity, and both cases return false so
	 * callers skip GCM setup.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the saved device token only if it was stored under the current version code. For
	 * example, a token saved at version 12 and read at version 13 gives "", which triggers a new
	 * registration. A missing version reads as Integer.MIN_VALUE and so never matches.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(DEVICE_TOKEN, "");
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			// If the app version changed since the ID was stored, the
			// registration ID is discarded.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
					Integer.MIN_VALUE);
			int currentVersion = Integer.parseInt(getAppVersion(context));
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * Besides returning the version code as a string ("" on failure), this also refreshes the
	 * appVersion, osVersion and countryCode fields as a side effect.
	 */
	private String getAppVersion(Context context) {
		String s = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appVersion = pInfo.versionCode + "";
			osVersion = Build.VERSION.RELEASE;
			countryCode = getApplicationContext().getResources()
					.getConfiguration().locale
					.getDisplayCountry(Locale.getDefault());
			s = appVersion;
		} catch (Exception e1) {
		}
		return s;
	}

	/**
	 * The GCM values share the "MyPref" file with the access token and cached responses.
	 */
	private SharedPreferences getGCMPreferences(Context context) {

		return getSharedPreferences("MyPref", MODE_PRIVATE);
	}

	/**
	 * Registers with GCM off the main thread. The literal "Error" marks failure, and onPostExecute
	 * runs back on the UI thread to save the token and choose the next screen.
	 */
	private class GcmRegistrationTask extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			String msg = "Error";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				// regId is written here on the worker thread and read in onPostExecute after the
				// task completes.
				regId = gcm.register(Config.getGCMId());
				msg = "Device registered, registration ID=" + regId;

			} catch (IOException ex) {
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String result) {
			// An IOException leaves msg as "Error", so the user sees the no-network popup and
			// stays on the splash screen.
			if (result.equals("Error")) {
				ApiCalls.dialogNoNetPopup(SplashNewActivity.this,
						Data.errorMessage);

			} else {
				storeRegistrationId(getApplicationContext(), regId);
				// A saved access token leads to JumpToHome; without one the user is sent to the
				// tutorial.
				if (prefs.getString(ACCESS_TOKEN, "").length() != 0) {
					JumpToHome();

				} else {
					goToTutorial();
				}

			}

		}
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Raw JSON of the last nearby-offers response, read from the "cacheNearbyResponse" preference.
	 */
	String cacheNearby = "";

	@Override
	protected void onResume() {
		super.onResume();

		// The location prompt's answer comes back through onActivityResult. If GPS is already on,
		// startup continues immediately.
		if (Utils.isGooglePlayServiceAvailable(this)) {
			LocationInit.showLocationAlertDialog(this);
		}

		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean statusOfGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (statusOfGPS)
			afterGpsCheck();
		
		// The fetcher is recreated only when null and is reconnected on every resume.
		if (Data.gps == null)
			Data.gps = new LocationFetcher(this, 1000, 1);
		Data.gps.connect();
	  
	}

	/**
	 * Waits 2500 ms, captures the latest location, then replaces the splash with TutorialScreen.
	 */
	public void goToTutorial() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (Data.gps != null) {
					Data.latitude = Data.gps.getLatitude();
					Data.longitude = Data.gps.getLongitude();
				}
				startActivity(new Intent(SplashNewActivity.this,
						TutorialScreen.class));
				finish();
				overridePendingTransition(R.anim.right_in_anim,
						R.anim.right_out_anim);
			}
		}, 2500);
	}
	/**
	 * Continues startup once location is available. A saved token schedules the offers fetch and
	 * the GCM check; no token runs the GCM check at once, ending at the tutorial.
	 */
	public void afterGpsCheck() {
	
			prefs = getGCMPreferences(SplashNewActivity.this);
			String accessToken = prefs.getString(ACCESS_TOKEN, "");
			if (accessToken.length() != 0) {
				// Both runnables are posted with the same 1000 ms delay on one handler, so they
				// run in posting order: the fetch attempt first, then the GCM check.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!hasWindowFocus) {
							// Skips the fetch if a logo tap has already started one.
							if (!getDataStarted) {

								if (AppStatus.getInstance(
										getApplicationContext()).isOnline(
										SplashNewActivity.this
												.getApplicationContext())) {
									cacheNearby = prefs.getString(
											"cacheNearbyResponse", "");
									getData();
								}
							}
						}
					}
				}, 1000);

				handler.postDelayed(new Runnable() {
					public void run() {
						if (checkPlayServices()) {
							gcm = GoogleCloudMessaging
									.getInstance(SplashNewActivity.this);
							regId = getRegistrationId(getApplicationContext());

							// An empty token means none was saved or it belongs to an older
							// version, so registration runs in the background. Otherwise the token
							// is saved again and JumpToHome runs.
							if (regId.isEmpty()) {
								registerInBackground();

							} else {

								SharedPreferences.Editor editor = prefs.edit();
								editor.putString(DEVICE_TOKEN, regId);
								editor.commit();
								JumpToHome();
							}
						}
					}
				}, 1000);

			} else {
				if (checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(this);
					regId = getRegistrationId(getApplicationContext());

					if (regId.isEmpty()) {
						registerInBackground();
					} else {

						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(DEVICE_TOKEN, regId);
						editor.commit();
						goToTutorial();
					}
				}
			}


	}

	/**
	 * Fills Data from the cached response without a network call, following the same JSON layout
	 * as a live response.
	 */
	public void cachedDataNearby() {
		cacheNearby = prefs.getString("cacheNearbyResponse", "");
		if (Data.isDialogShowing()) {
			Data.dismissLoadingDialog();
		}
		getDataStarted = true;
		// With an empty cache nothing is parsed and getDataStarted stays true.
		if (!cacheNearby.isEmpty()) {

			try {
				Data.showLoadingDialog(SplashNewActivity.this, "Loading...");
			} catch (Exception e) {
				e.printStackTrace();
			}

			dataFetched = true;
			apiFinished = true;
			try {
				JSONObject jObj = new JSONObject(cacheNearby);
				JSONArray joffers = null;
				// Any exception in this block, including one from the setText on
				// HomeActivity.userName, discards the offers array, so no offers are added below.
				try {
					joffers = jObj.getJSONArray("offers");
					Data.customerImage = jObj.getJSONObject("personal_data")
							.getString("customer_image");

					Data.customerName = jObj.getJSONObject("personal_data")
							.getString("customer_name");
					Data.redeem_counter = jObj.getJSONObject("personal_data")
							.getInt("redeem_count");
					HomeActivity.userName.setText(Data.customerName);
				} catch (Exception e) {
					joffers = null;
				}
				try {
					if (jObj.has("popup")) {
						SharedPreferences.Editor popupEditor = prefs.edit();
						// Only the "popup" object is cached here under "cacheUpdateVersion".
						popupEditor.putString("cacheUpdateVersion",
								jObj.getJSONObject("popup").toString());
						popupEditor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// Rewrites Facebook graph image URLs from http to https. The catch covers a
					// null image.
					if (Data.customerImage.contains("http://graph.facebook")) {
						Data.customerImage = Data.customerImage.replace(
								"http://graph.facebook",
								"https://graph.facebook");
					}
				} catch (Exception e) {
				}
				// The lists are cleared before refilling so repeated parses do not accumulate
				// entries. Offers are also skipped if contains() already finds an equal one.
				Data.cities.clear();
				// If "personal_data" is missing, this throws to the outer catch and parsing stops
				// before cities and static info are read.
				JSONObject personalInfo = jObj.getJSONObject("personal_data");
				Data.socialStatus = personalInfo.getInt("social_status");
				Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
				Data.referral_code = personalInfo.getString("referral_code");
				InviteFriends.ReferralCode = Data.referral_code;
				Data.nearbyOffers.clear();
				JSONObject joffer;
				if (joffers != null && joffers.length() > 0) {
					for (int i = 0; i < joffers.length(); i++) {
						joffer = joffers.getJSONObject(i);

						String locationId = joffer.getString("location_id");
						String brandId = joffer.getString("brand_id");
						String brandName = joffer.getString("brand_name");
						String brandImage = joffer.getString("brand_image");
						String offerTitle = joffer.getString("offer_title");
						String offerId = joffer.getString("offer_id");

						String distance = joffer.getString("distance");
						String address = joffer.getString("address");
						NearbyOffer nearbyOffer = new NearbyOffer(locationId,
								brandId, brandName, brandImage, offerTitle,
								offerId, "", distance, address);

						if (!Data.nearbyOffers.contains(nearbyOffer)) {
							Data.nearbyOffers.add(nearbyOffer);
						}
					}
				}

				JSONArray array = null;
				JSONArray staticArray = null;
				try {
					// If "cities" is missing, static_info is discarded too, because both are reset
					// to null in the catch.
					array = jObj.getJSONArray("cities");
					staticArray = jObj.getJSONArray("static_info");
				} catch (Exception ex) {
					array = null;
					staticArray = null;
				}
				JSONObject jCities;
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						jCities = array.getJSONObject(i);
						String CityId = jCities.getString("city_id");
						String CityName = jCities.getString("city_name");
						PlacePoint point = new PlacePoint(CityId, CityName);
						Data.cities.add(point);
					}
				}

				if (staticArray != null && staticArray.length() > 0) {
					// Each entry overwrites the same Data fields, so the last element of
					// static_info wins.
					for (int i = 0; i < staticArray.length(); i++) {
						JSONObject staticInfo = staticArray.getJSONObject(i);

						String congrats_image = staticInfo
								.getString("congrats_image");
						String referral_points = String.valueOf(staticInfo
								.getInt("referral_points"));
						Data.congrats_image = congrats_image;
						Data.referralPoints = referral_points;
						InviteFriends.ReferPoints = Data.referralPoints;
					}
				}

				try {
					NearbyOffersFragment.nearbyTotalCount = jObj.getInt("offers_length");

					String message = jObj.getString("message");
					String invite_text = jObj.getString("invite_screen");

					InviteFriends.inviteMessage = message;
					InviteFriends.inviteText = invite_text;
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			getDataStarted = false;
			Data.dismissLoadingDialog();
		}

	}

	/**
	 * Runs only before an API result has arrived. It flashes the loading dialog and marks data as
	 * fetched, but does not navigate; the move to UpcomingScreen happens in getData's success
	 * callback.
	 */
	public void JumpToHome() {
		if (!apiFinished) {
			Data.showLoadingDialog(SplashNewActivity.this, "Loading...");

			dataFetched = true;
			Data.dismissLoadingDialog();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LocationInit's request is answered here. RESULT_CANCELED closes every
		// activity in the task; any other result reruns the GPS-dependent startup.
		if (LocationInit.REQUEST_LOCATION == requestCode) {
			if (resultCode == RESULT_CANCELED) {
				dataFetched = false;
				gpsEnabled = false;
				ActivityCompat.finishAffinity(this);
			} else {
				gpsEnabled = true;
				afterGpsCheck();
			}
		}
	}

	/**
	 * Prompts the user to turn on location, but only when no fetch is running.
	 * Data.already_visible stays true while the dialog is up. Cancelling with no saved token opens
	 * a second, stricter dialog whose Cancel finishes the splash. Cancelling with a token while
	 * offline shows the no-network popup.
	 */
	public void showSettingsAlert(final Context mContext) {
		if (!getDataStarted) {
			Data.already_visible = true;
			try {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						mContext);
				alertDialog.setTitle("Location Settings");
				alertDialog.setCancelable(false);
				alertDialog
						.setMessage("Location is not enabled. Do you want to go to settings menu?");
				alertDialog.setPositiveButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								mContext.startActivity(intent);
								dialog.dismiss();
								Data.already_visible = false;
							}
						});
				alertDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Data.already_visible = false;
								SharedPreferences pref = mContext
										.getSharedPreferences("MyPref",
												MODE_PRIVATE);
								String acctoken = pref
										.getString(ACCESS_TOKEN, "");
								if (acctoken.length() == 0) {
									try {
										AlertDialog.Builder alertDialog = new AlertDialog.Builder(
												mContext);
										alertDialog.setTitle("Location Settings");
										alertDialog.setCancelable(false);
										alertDialog
												.setMessage("It is mendatory to enable location services.");
										alertDialog.setPositiveButton(
												"Enable",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(
																Settings.ACTION_LOCATION_SOURCE_SETTINGS);
														mContext.startActivity(intent);
														dialog.dismiss();
														Data.already_visible = false;
													}
												});
										alertDialog.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														SplashNewActivity.this.finish();
													}
												});
										alertDialog.show();
									} catch (Exception e) {

										e.printStackTrace();
									}

								} else if (!AppStatus.getInstance(mContext)
										.isOnline(mContext)) {
									ApiCalls.dialogNoNetPopup(
											SplashNewActivity.this,
											Data.errorMessage);
								}
							}
						});
				alertDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Requests nearby offers for the saved token and the current location, then moves to
	 * UpcomingScreen once the server answers.
	 */
	public void getData() {

		// Any loading dialog already showing is dismissed first, so only one is on screen.
		if (Data.isDialogShowing()) {
			Data.dismissLoadingDialog();
		}
		try {
			Data.showLoadingDialog(SplashNewActivity.this, "Loading...");
		} catch (Exception e) {
			e.printStackTrace();
		}

		getDataStarted = true;

		String acctoken = prefs.getString(ACCESS_TOKEN, "");
		if (Data.gps != null) {
			Data.latitude = Data.gps.getLatitude();
			Data.longitude = Data.gps.getLongitude();
		}
		// These locals shadow the fields of the same names; only the locals go into the request.
		String appVersion = "";
		String osVersion = "";
		String countryCode = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			appVersion = pInfo.versionCode + "";
			osVersion = Build.VERSION.RELEASE;
			countryCode = getApplicationContext().getResources()
					.getConfiguration().locale
					.getDisplayCountry(Locale.getDefault());
		} catch (Exception e1) {
		}
		String uniqueId = DeviceUniqueID.getUniqueId(SplashNewActivity.this);
		// Longitude is passed before latitude, matching the order of NearByOffers' parameters.
		RestClient
				.getApiService(this)
				.NearByOffers(acctoken, "" + Data.longitude,
						"" + Data.latitude, prefs.getString(DEVICE_TOKEN, ""),
						countryCode, appVersion, osVersion,
						Build.MANUFACTURER + Build.MODEL, "1",
						"0", uniqueId, new Callback<String>() {

							JSONObject jObj;

							@Override
							public void success(String s, Response response) {
								try {
									jObj = new JSONObject(s);

									new JSONObject(s);
									SharedPreferences pref = getSharedPreferences(
											"MyPref", MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									// The raw response is cached before the error check, so even
									// an error reply replaces the cached offers.
									editor.putString("cacheNearbyResponse", s);
									editor.commit();


									// isNull is true both when "error" is absent and when it is
									// JSON null, so only a present, non-null error takes the flag
									// branch. Flag 401 logs the user out; the other codes show a
									// popup.
									if (!jObj.isNull("error")) {
										int flag = jObj.getInt("flag");
										if (flag == 400) {
											ApiCalls.dialogPopup(SplashNewActivity.this,
													"Oops! Something went wrong. Please try again later.");
										} else if (flag == 401) {
											HomeActivity.logoutUser(SplashNewActivity.this);
										} else if (flag == 402) {
											ApiCalls.dialogPopup(SplashNewActivity.this,
													"Your request cannot be executed. Please try again later.");
										} else if (flag == 403) {
											String message = jObj.getString("error");
											ApiCalls.dialogPopup(SplashNewActivity.this, message);
										} else {
											ApiCalls.dialogPopup(SplashNewActivity.this,
													"Some error occurred. Please try again later");
										}

									} else {

										InviteFriends.inviteMessage = jObj.getString("message");

										JSONObject personalInfo = jObj.getJSONObject("personal_data");
										if (jObj.has("popup")) {
											SharedPreferences.Editor popupEditor = prefs.edit();
											// Unlike cachedDataNearby, this branch stores the
											// whole response under "cacheUpdateVersion".
											popupEditor.putString("cacheUpdateVersion",jObj.toString());
											popupEditor.commit();
										}

										Data.appAccessToken = personalInfo.getString("customer_access_token");
										Data.customerId = personalInfo.getString("customer_id");
										Data.allNotifStatus = personalInfo.getString("push_status");
										Data.redeem_counter = personalInfo.getInt("redeem_count");
										Data.customerName = personalInfo.getString("customer_name");
										Data.customerImage = personalInfo.getString("customer_image");
										Data.socialStatus = personalInfo.getInt("social_status");
										Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
										// Reuses the editor opened above to replace the saved
										// access token with the one the server returned.
										editor.putString( ACCESS_TOKEN,""+ Data.appAccessToken);
										editor.commit();
										totalCount = jObj.getInt("offers_length");
										// Offer parsing is delegated to JSONParserClass, which
										// fills the shared Data lists.
										JSONParserClass.parseNearby(jObj);

										Log.e("TotalCount in splash=", "="+ totalCount);
										try {
											Data.showLoadingDialog(SplashNewActivity.this, "Loading...");
										} catch (Exception e) {
											e.printStackTrace();
										}
										dataFetched = true;
										apiFinished = true;
									}
								} catch (Exception e) {
									e.printStackTrace();
									ApiCalls.dialogPopup(SplashNewActivity.this,"Network error. Please try again later.");
								}
								// This tail runs after every success callback, including error
								// flags and parse exceptions, so the screen moves to UpcomingScreen
								// and finishes once the server answers, unless logoutUser has
								// already sent it to the login screen; getDataStarted is cleared
								// first so nothing stays locked.
								getDataStarted = false;
								Data.dismissLoadingDialog();
								if (!isFinishing()) {
									startActivity(new Intent(SplashNewActivity.this, UpcomingScreen.class));
									finish();
									overridePendingTransition(R.anim.right_in_anim,R.anim.right_out_anim);
								}
							}

							@Override
							public void failure(RetrofitError error) {
								// On failure the splash stays open with the no-network popup; with
								// getDataStarted cleared, a logo tap can retry.
								getDataStarted = false;
								Data.dismissLoadingDialog();
								ApiCalls.dialogNoNetPopup(SplashNewActivity.this,Data.errorMessage);
							}
						});
	}

	@Override
	protected void onPause() {
		// Stops location updates while paused; onResume calls connect again.
		if (Data.gps != null)
			Data.gps.destroy();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Tells other code that the splash is no longer active.
		Data.is_splash = false;
		ASSL.closeActivity(frame);
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each Flurry session covers exactly the visible
		// period.
		FlurryAgent.onStartSession(this, Data.flurryKey);
		FlurryAgent.onEvent("Application started");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void registerInBackground() {
				new GcmRegistrationTask().execute("");
	}

	/**
	 * Saves the token together with the current version code so getRegistrationId can reject it
	 * after an upgrade.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = Integer.parseInt(getAppVersion(context));
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_TOKEN, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	@Override
	public void onLocationChanged(Location location, int priority) {
		Data.latitude = location.getLatitude();
		Data.longitude = location.getLongitude();
	}
}
