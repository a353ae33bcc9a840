/*
 * Handles GCM push callbacks. onMessage reads the "message" extra as JSON and branches on its
 * integer "flag". Most branches write a "yes" marker or an offer ID into the "MyPref"
 * SharedPreferences, then post a notification built from "text". The access token stored under
 * "app_access_token" and whether HomeActivity.act is null decide if a tap opens SplashNewActivity
 * or HomeActivity. Both show methods post under one notification ID, and clearNotifications
 * cancels that ID. Registration callbacks store the ID in Data.deviceToken or forward an
 * unregistration to ServerUtilities.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.SplashNewActivity;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.config.Config;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Every notification uses this one ID, so a new push replaces the one still on screen, and
	 * clearNotifications removes whichever is showing.
	 */
	public static final int NOTIFICATION_ID = 1;

	
	public GCMIntentService() {
		// Passes the sender ID from Config to the GCM base service.
		super(Config.getGCMId());

	}


	@Override
	protected void onMessage(Context context, Intent intent) {
		try{
//			flag
//            0 pocket offers
//            2 for custom messages
//            10 points deduction in loyalty
			String message = intent.getStringExtra("message");
			Log.e("Recieved a message...", "," + intent.getExtras());

			try {
				// A missing or malformed "message" extra makes this throw; the catch at the end of
				// this inner block absorbs it, so nothing is stored or shown.
				JSONObject jObj = new JSONObject(message);
				String SP_NAME = "MyPref";
				String SP_APP_ACCESS_TOKEN = "app_access_token";
				String SP_PUSH_TYPE = "push_type";
				String SP_PUSH_POCKET_OFFER = "push_pocket_offer";
				String SP_PUSH_PO_OFFER_ID = "push_offer_id";
				String SP_PUSH_BRAND_LOCATION_OPEN = "push_brand_location_open";
				String SP_PUSH_BLO_BRAND_ID = "push_blo_brand_id";
				String SP_PUSH_OFFER_VERIFICATION = "push_offer_verification";
				String SP_PUSH_NEWLY_REGISTERED_CUSTOMER = "push_newly_registered";
				String SP_PUSH_REDEMPTION_CUSTOMER = "push_redemption_offer";
				// The same "MyPref" file that the branches below write to.
				SharedPreferences pref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

				// An empty token is also the default when the key is absent. For every flag except
				// 0 it sends the tap to the splash screen; for flag 0 it suppresses the push
				// entirely.
				String acctoken = pref.getString(SP_APP_ACCESS_TOKEN, "");

				// A missing "flag" throws into the inner catch, so no notification appears. Branch
				// order: 0, 13, 2, 10, 11, 12, then a default for any other value.
				int flag = jObj.getInt("flag");

				// Pocket offer: both "text" and "offer_id" must exist, otherwise getString throws
				// before anything is written.
				if (flag == 0) {

					String text = jObj.getString("text");
					String offerId = jObj.getString("offer_id");
					if(!acctoken.equalsIgnoreCase("")){
						Log.e("Recieved a message text...", "," + text);

//						set the push type in SP
						SharedPreferences spref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = spref.edit();
						// Stores the string "push_pocket_offer" as the push type's value alongside
						// the offer ID, rather than a "yes" marker.
						editor.putString(SP_PUSH_TYPE, SP_PUSH_POCKET_OFFER);
						editor.putString(SP_PUSH_PO_OFFER_ID, offerId);
						editor.commit();

						// notifies user
						if (HomeActivity.act == null) {
							// A null HomeActivity.act routes the tap to SplashNewActivity; a
							// non-null one routes it to HomeActivity instead.
							showSplashNotification(context, text);
						} else {
							showResumeNotification(context, text);
						}
					}
				} 
				
				else if (flag == 13) {
                    // Unlike flag 0, this branch writes its markers and notifies whether or not a
                    // token is stored.
                    String text = jObj.getString("text");

//						set the push type in SP
					SharedPreferences spref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spref.edit();
					editor.putString(SP_PUSH_BRAND_LOCATION_OPEN, "yes");

//                  putting the brand_id with opening of brand
                    if (!jObj.isNull("offer_id")) {
                        // The ID is stored only if the key exists, is not JSON null and is not
                        // blank after trimming, but the untrimmed value is written. For example "
                        // 42 " is stored as " 42 ", while "   " stores nothing.
                        if(jObj.getString("offer_id").trim().length() > 0) {
                            String offerId = jObj.getString("offer_id");
                            Log.e("Recieved a message text...", "," + text+ " with offer "+offerId);
                            editor.putString(SP_PUSH_BLO_BRAND_ID, offerId);
                        }
                    }

					// A single commit writes the "yes" marker and the optional brand ID together.
					editor.commit();

					if(acctoken.equalsIgnoreCase("")){
						showSplashNotification(context, text);
					}else {
						if (HomeActivity.act == null) {
							showSplashNotification(context, text);
						} else {
							showResumeNotification(context, text);
						}
					}
                }
                else if (flag == 2) {

					// Custom message: only a notification is posted; no preference is written.
					String text = jObj.getString("text");
					Log.e("Recieved a message text...", "," + text);

					if(acctoken.equalsIgnoreCase("")){
						showSplashNotification(context, text);
					}else {
						if (HomeActivity.act == null) {
							showSplashNotification(context, text);
						} else {
							showResumeNotification(context, text);
						}
					}
                }
                else if (flag == 10) {
                    String text = jObj.getString("text");
                    // Overwrites the cached points in Data.profileData. If "customer_points" is
                    // missing or profileData is null, this throws before the marker is written,
                    // and no notification appears.
                    Data.profileData.userPoints = jObj.getString("customer_points");
                    Log.e("Recieved a message text...", "," + text);

					//						set the push type in SP
					SharedPreferences spref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spref.edit();
					editor.putString(SP_PUSH_OFFER_VERIFICATION, "yes");
					editor.commit();

                   if(acctoken.equalsIgnoreCase("")){
                       showSplashNotification(context, text);
                   }else {
                       if (HomeActivity.act == null) {
                           showSplashNotification(context, text);
                       } else {
                           showResumeNotification(context, text);
                       }
                   }
                }
                else if (flag == 11) {
                    String text = jObj.getString("text");
                    Log.e("Recieved a message text...", "," + text);

                    //						set the push type in SP
                    SharedPreferences spref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = spref.edit();
                    // Same pattern as flag 10, with its own marker key and without the points
                    // update.
                    editor.putString(SP_PUSH_NEWLY_REGISTERED_CUSTOMER, "yes");
                    editor.commit();

                    if(acctoken.equalsIgnoreCase("")){
                        showSplashNotification(context, text);
                    }else {
                        if (HomeActivity.act == null) {
                            showSplashNotification(context, text);
                        } else {
                            showResumeNotification(context, text);
                        }
                    }
                }
                else if (flag == 12) {
                    String text = jObj.getString("text");
                    Log.e("Recieved a message text...", "," + text);

                    //						set the push type in SP
                    SharedPreferences spref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = spref.edit();
                    // Same pattern again, with the redemption marker key.
                    editor.putString(SP_PUSH_REDEMPTION_CUSTOMER, "yes");
                    editor.commit();

                    if(acctoken.equalsIgnoreCase("")){
                        showSplashNotification(context, text);
                    }else {
                        if (HomeActivity.act == null) {
                            showSplashNotification(context, text);
                        } else {
                            showResumeNotification(context, text);
                        }
                    }
                }
				else {
					// Any other flag value, for example 5, only needs "text" and posts a
					// notification with nothing stored.
					String text = jObj.getString("text");
					Log.e("Recieved a message text...", "," + text);

					if(acctoken.equalsIgnoreCase("")){
						showSplashNotification(context, text);
					}else {
						if (HomeActivity.act == null) {
							showSplashNotification(context, text);
						} else {
							showResumeNotification(context, text);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached whether or not parsing failed, because the inner catch absorbs everything.
			// Like every Log call here, it prints nothing while Log.PRINT is false.
			Log.e("no exception", ",");
		}catch(Exception e){
			// Only steps outside the inner try, such as reading the extra from the intent, can end
			// up here.
			Log.e("Recieved exception message arg1...", "," + intent);
			Log.e("exception", "," + e);
		}
	}

	@Override
	protected void onError(Context context, String errorMessage) {
		try {
			// Errors are only logged; registration state is left untouched.
			Log.e("Registration", "Got an error1!");
			Log.i("GCMBaseIntentService", "Received error: "+ errorMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		try {
			Log.e("Registration", "!");

			Log.e("Registration", registrationId.toString());
			// A null registrationId throws here and is caught, leaving Data.deviceToken unchanged.
			Data.deviceToken = registrationId.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device unregistered");
		// Shows the unregistered message, then passes the old ID to ServerUtilities; this method
		// has no catch around either step.
		Config.displayMessage(context, getString(R.string.gcm_unregistered));
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		try {
			Log.d("onRecoverableError", errorId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning false tells the GCM base service not to retry after this error.
		return false;
	}

	/**
	 * Posts the push as a notification whose tap opens SplashNewActivity; any failure is printed
	 * and the notification is skipped.
	 */
	private void showSplashNotification(Context context, String msg) {
		try {
			long when = System.currentTimeMillis();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.v("message", "," + msg);

			Intent notificationIntent = new Intent(context, SplashNewActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance on the task and drops
			// activities above it, instead of stacking a new copy.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Request code 0 and no flags, so an existing matching PendingIntent for this activity
			// is reused as it is.
			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true);
			builder.setContentTitle("Bistro Offers");
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
			builder.setContentText(msg);
			builder.setTicker(msg);
			// DEFAULT_ALL applies the system default sound, vibration and lights.
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setWhen(when);
			// The large icon is decoded from this service's own resources, not from the passed
			// context.
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.bistro_icon));
			builder.setSmallIcon(R.mipmap.notif_icon);
			builder.setContentIntent(intent);
			Notification n = builder.build();

			nm.notify(NOTIFICATION_ID, n);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Identical to showSplashNotification except that the tap opens HomeActivity.
	 */
	private void showResumeNotification(Context context, String msg){
		try {
			long when = System.currentTimeMillis();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.v("message", "," + msg);

			Intent notificationIntent = new Intent(context, HomeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true);
			builder.setContentTitle("Bistro Offers");
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
			builder.setContentText(msg);
			builder.setTicker(msg);
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setWhen(when);
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.bistro_icon));
			builder.setSmallIcon(R.mipmap.notif_icon);
			builder.setContentIntent(intent);
			Notification n = builder.build();

			nm.notify(NOTIFICATION_ID, n);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Static, so other code can dismiss the push notification without a service instance.
	 */
	public static void clearNotifications(Context context) {
		try{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
