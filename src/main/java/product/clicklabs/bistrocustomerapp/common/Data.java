/*
 * Holds the app's process-wide state in public static fields: server and key constants, the
 * signed-in user's identity and tokens, points and credits, cached lists of offers, feeds, rewards
 * and leaderboards, and flags that record which lists were already fetched. Screens read and write
 * these fields directly, and clearDataVariables resets part of the user state. It also keeps one
 * shared loading dialog whose show and dismiss calls pair up across screens. Three typefaces are
 * loaded from assets and cached on first request, and a dialog can send the user to the location
 * settings.
 */
package product.clicklabs.bistrocustomerapp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.interfaces.Friend;
import product.clicklabs.bistrocustomerapp.model.BrandDetails;
import product.clicklabs.bistrocustomerapp.model.LeaderboardBrand;
import product.clicklabs.bistrocustomerapp.model.LeaderboardUser;
import product.clicklabs.bistrocustomerapp.model.LocationData;
import product.clicklabs.bistrocustomerapp.model.NearbyOffer;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.model.Premium;
import product.clicklabs.bistrocustomerapp.model.ProfileData;
import product.clicklabs.bistrocustomerapp.model.Recharge;
import product.clicklabs.bistrocustomerapp.model.RewardsData;
import product.clicklabs.bistrocustomerapp.model.SocialFeed;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.Log;

import rmn.androidscreenlibrary.ASSL;

public class Data {

  static ArrayList<String> Attendee_list = new ArrayList<String>();
  static ArrayList<String> Attendeeno_list = new ArrayList<String>();
  public static boolean loc_frag_already_opened = false;
  public static Activity splash_act;
  public static int redeem_counter = 0;

  public static final String GCM_ID = "YOUR_GCM_SENDER_ID";
  public static final String SERVER_URL = "http://api.diner.example:1029";
  public static final String SERVER_URL1 = "https://api.diner.example:1029";
  public static String flurryKey = "YOUR_FLURRY_API_KEY";
  public static final String SP_NAME = "MyPref";
  public static final String SP_APP_ACCESS_TOKEN = "app_access_token";
  public static String fb_msg_caption = "";
  public static String fb_msg_description = "";

  public static final int SERVER_TIMEOUT = 30000;

  public static String facebookAppId = "YOUR_FACEBOOK_APP_ID";


  public static int appVersion = 0;


  public static boolean already_visible = false;

  public static LocationFetcher gps;
  public static boolean is_splash = false;


  public static String errorMessage = "Please check your internet connection..";
  public static String invalidAccessToken = "";

  /**
   * Default latitude and longitude, the same pair as in chandigarhLatLng, kept until something
   * assigns new values.
   */
  public static double latitude = 30.75;
  public static double longitude = 76.78;
  public static LatLng chandigarhLatLng = new LatLng(30.75, 76.78);

  public static String fbAccessToken = "";
  public static String fbId = "";
  public static String fbName = "";
  public static String fbUserName = "";
  public static String userEmail = "";
  public static String fbImageLink = "";
  public static String userPhoneNumber = "";

  public static String deviceToken = "";
  public static String customerId = "";
  public static String customerName = "";
  public static String is_email_verified = "";
  public static String customerImage = "";

  public static String appAccessToken = "";

  public static String allNotifStatus = "";
  public static String newRegistration = "";

  public static int socialStatus = 0;
  public static int broadcastStatus = 0;
  public static int numberOfPoints = 0;
  public static int totalPoints = 0;
  public static int credits = 0;
  public static String referral_code = "";
  public static String referralPoints = "";


  public static boolean backButtonPressed = false;
  public static boolean brandsPointsScreen = false;

  public static ArrayList<BrandDetails> allBrandDetailsAL = new ArrayList<>();
  public static ArrayList<NearbyOffer> nearbyOffers = new ArrayList<>();
  public static ArrayList<NearbyOffer> favouriteLocations = new ArrayList<>();
  public static ArrayList<NearbyOffer> topDeals = new ArrayList<>();
  public static ArrayList<NearbyOffer> mRestaurants = new ArrayList<>();
  public static String City = "";
  public static String Restaurant = "";
  public static ArrayList<PlacePoint> cities = new ArrayList<>();
  public static String congrats_image = "";

  /**
   * Starts as an empty LocationData with blank strings, zero numbers and a new empty list, so it
   * is non-null from class load; clearDataVariables rebuilds the same empty value.
   */
  public static LocationData locationData = new LocationData("", "", "", 0, new ArrayList<>(), "", "", "", 0.0, 0.0, 0);

  /**
   * Flags that mark lists as already loaded; clearDataVariables resets none of them.
   */
  public static boolean favoriteFetched = false;
  public static boolean topDealsFetched = false;
  public static boolean historyFetched = false;
  public static boolean followInviteFetched = false;
  public static boolean premiumFetched = false;
  public static boolean freebiesFetched = false;


  public static ArrayList<SocialFeed> allSocialFeedsAL = new ArrayList<>();
  public static ArrayList<SocialFeed> nearMeSocialFeedsAL = new ArrayList<>();
  public static ProfileData profileData = new ProfileData();

  public static ArrayList<PlacePoint> allPointsAL = new ArrayList<>();
  public static ArrayList<Friend> friends = new ArrayList<>();
  public static ArrayList<Premium> premiumData = new ArrayList<>();
  public static ArrayList<Premium> freebiesData = new ArrayList<>();
  public static ArrayList<Premium> premiumRewards = new ArrayList<>();
  public static ArrayList<Premium> freebiesRewards = new ArrayList<>();
  public static ArrayList<Recharge> rechargePrepaid = new ArrayList<>();
  public static ArrayList<Recharge> rechargePostpaid = new ArrayList<>();
  public static ArrayList<RewardsData> rewardsData = new ArrayList<>();


  public static String rechargeCode = "";
  public static String rechargeId = "";
  public static String connectionType = "";
  public static String operatorName = "";
  public static String TermsOfUse = "";
  public static String RewardType = "";

  public static ArrayList<LeaderboardUser> leaderboardFriends = new ArrayList<>();
  public static ArrayList<LeaderboardBrand> leaderboardBrands = new ArrayList<>();
  public static ArrayList<LeaderboardUser> leaderboardLocal = new ArrayList<>();



  public static final String SP_PUSH_TYPE = "push_type";
  public static final String SP_PUSH_NEWLY_REGISTERED_CUSTOMER = "push_newly_registered";
  public static final String SP_PUSH_POCKET_OFFER = "push_pocket_offer";
  public static final String SP_PUSH_PO_OFFER_ID = "push_offer_id";
  public static final String SP_PUSH_OFFER_VERIFICATION = "push_offer_verification";
  public static final String SP_PUSH_REDEMPTION_CUSTOMER = "push_redemption_offer";
  public static final String SP_PUSH_BLO_BRAND_ID = "push_blo_brand_id";
  public static final String SP_PUSH_BRAND_LOCATION_OPEN = "push_brand_location_open";
  public static final String SP_PUSH_NO_UPDATE = "push_no_update";


  /**
   * Replaces the cached points, brand details, location, social feeds and profile with new empty
   * objects rather than clearing the old ones, so code still holding an old list keeps its
   * contents. Only the fields named here are reset; nearbyOffers, friends, credits, fbUserName,
   * customerName and the fetched flags, for example, keep their values.
   */
  public static void clearDataVariables(){
    Data.allPointsAL = new ArrayList<>();
    Data.allBrandDetailsAL = new ArrayList<>();
    Data.locationData = new LocationData("", "", "", 0, new ArrayList<>(), "", "", "", 0.0, 0.0, 0);
    Data.allSocialFeedsAL = new ArrayList<>();
    Data.profileData = new ProfileData();

    fbAccessToken = "";
    fbId = "";
    fbName = "";
    userEmail = "";

    deviceToken = "";
    customerId = "";
    appAccessToken = "";
    allNotifStatus = "";
    newRegistration = "";
    numberOfPoints = 0;
    totalPoints = 0;
  }


  /**
   * Both dialog helpers pass a fixed message to ApiCalls.dialogPopup.
   */
  public static void networkDialog(Activity cont) {
    ApiCalls.dialogPopup(cont, "Check your Internet Connection");
  }

  public static void refreshDialog(Activity cont) {
    ApiCalls.dialogPopup(cont, "Please refresh the menu");
  }


  /**
   * One shared loading dialog; only one can be tracked at a time, so each new show replaces the
   * previous one.
   */
  private static ProgressDialog progressDialog;


  /**
   * Dismisses any dialog still showing before it builds a new one, so two overlapping calls leave
   * one tracked dialog. The window animation is set before show, while dim, cancel behaviour and
   * the content view are applied after show; setContentView then replaces the default progress
   * layout with loading_box. Any exception is printed and swallowed.
   */
  public static void showLoadingDialog(Context context, String message) {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = new ProgressDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
      progressDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_LoadingDialogFade;
      progressDialog.show();
      progressDialog.getWindow().getAttributes().dimAmount = 0.6f;
      progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      progressDialog.setCancelable(false);
      progressDialog.setContentView(R.layout.loading_box);
      FrameLayout rv = (FrameLayout) progressDialog.findViewById(R.id.rv);
      // Scales the loaded layout with ASSL; the cast throws ClassCastException if context is not
      // an Activity, which lands in the catch below.
      new ASSL((Activity) context, rv, 1184, 720, true);
      TextView textView = (TextView) progressDialog.findViewById(R.id.textView1);
      textView.setTypeface(Data.mediumFont(context));
      textView.setText(message);
      final ImageView progressImage = (ImageView) progressDialog.findViewById(R.id.progressImage);
      progressImage.setBackgroundResource(R.drawable.burger_anim);

      // Reading the background back as an AnimationDrawable requires burger_anim to be a frame
      // animation drawable.
      final AnimationDrawable anim = (AnimationDrawable) progressImage.getBackground();
      anim.start();
      // Stopping the frame animation on dismiss ends it whichever path closes the dialog,
      // including the dismiss at the top of the next showLoadingDialog.
      progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

          progressImage.clearAnimation();

          anim.stop();
        }
      });

    } catch (Exception e) {

      e.printStackTrace();
    }
  }

  /**
   * Reports false when no dialog is tracked or when isShowing throws.
   */
  public static boolean isDialogShowing() {
    try {
      if (progressDialog != null) {
        return progressDialog.isShowing();
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  public static void dismissLoadingDialog() {
    try {
      if (progressDialog != null) {
        // Clearing the field after dismissing lets isDialogShowing return false and lets the next
        // showLoadingDialog skip its own dismiss. With no dialog tracked this is a no-op, and
        // errors are only logged.
        progressDialog.dismiss();
        progressDialog = null;
      }
    } catch (Exception e) {
      Log.e("e", "=" + e);
    }
  }

  public static Typeface regular;
  public static Typeface light;
  public static Typeface medium;
  public static Typeface sensationRegular;

  /**
   * Each font getter loads its asset once and caches it in a public static field, so later calls
   * ignore the context passed in. regularFont reads sensation_regular.ttf and mediumFont reads
   * sensation_bold.ttf.
   */
  public static Typeface regularFont(Context appContext) {
    if (regular == null) {
      regular = Typeface.createFromAsset(appContext.getAssets(), "fonts/sensation_regular.ttf");
    }
    return regular;
  }

  public static Typeface lightFont(Context appContext) {
    if (light == null) {
      light = Typeface.createFromAsset(appContext.getAssets(), "fonts/sensation_light.ttf");
    }
    return light;
  }

  public static Typeface mediumFont(Context appContext) {
    if (medium == null) {
      medium = Typeface.createFromAsset(appContext.getAssets(), "fonts/sensation_bold.ttf");
    }
    return medium;
  }


  public static LatLng getChandigarhLatLng() {
    // Rebuilds the default point only if the public field was set to null, then returns the shared
    // instance.
    if (chandigarhLatLng == null) {
      chandigarhLatLng = new LatLng(30.75, 76.78);
    }
    return chandigarhLatLng;
  }



  /*
  Shows a dialog offering to open the location settings
   * */
  public static void showSettingsAlert(final Context mContext) {
    // Builds an alert that cannot be cancelled: Settings opens the system location source settings
    // from mContext and then dismisses, and Cancel only dismisses. Any exception while building or
    // showing it is printed and swallowed.
    try {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

      alertDialog.setTitle("Loaction Settings");
      alertDialog.setCancelable(false);

      alertDialog.setMessage("Location is not enabled. Do you want to go to settings menu?");

      alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          mContext.startActivity(intent);
          dialog.dismiss();
        }
      });

      alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      alertDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
