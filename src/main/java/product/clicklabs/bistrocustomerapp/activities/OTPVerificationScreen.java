/*
 * Shows the phone number an OTP was sent to, takes the code the user types or an incoming SMS
 * fills in, and checks it with the server by one of three paths chosen by the stored sign_up flag
 * and SignupScreen.loginMode. Outside sign-up, VerifyOTP posts the code with the shown number and,
 * on the expected server log, returns the number to the caller and finishes. In sign-up mode the
 * email or Facebook variant completes login, stores the returned session in Data,
 * SharedPreferences and the Database, and sets dataFetched so that onWindowFocusChanged opens
 * UpcomingScreen in a fresh task. Resend and change-number actions call separate endpoints; each
 * request method replaces any loading dialog, sends a Retrofit call and dismisses the dialog in
 * both callbacks. The shared Data.gps fetcher is connected in onResume and destroyed in onPause,
 * and its fixes feed the latitude and longitude sent with verification.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.common.Database;
import product.clicklabs.bistrocustomerapp.common.JSONParserClass;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * One listener serves every clickable view by switching on the view id in onClick, and the
 * LocationUpdate callback copies each new fix into the shared Data coordinates.
 */
public class OTPVerificationScreen extends Activity implements View.OnClickListener, LocationUpdate {

    FrameLayout frameLayout;
    private EditText otp_edit;
    private TextView phoneTextView;
    private TextView change_number;
    private EditText change_number_edit;
    private TextView resend_text;
    private Button backImage;
    private Button btnSave;
    private RelativeLayout resendOTP;
    private RelativeLayout change_number_layout;
    private ImageView redLine;
    Intent intent;
    /**
     * Refilled from the package manager, Build and the locale before each verification request.
     * countryCode holds the display name that getDisplayCountry returns for the configured
     * locale's country, in the default locale's language.
     */
    String countryCode = "", appVersion = "", osVersion = "";
    /**
     * SharedPreferences key under which the device token is read and then sent with verification
     * and login requests; a missing entry sends an empty string.
     */
    String PROPERTY_REG_ID = "device_token";
    String phoneNumber = "";
    /**
     * Read once in onCreate from the sign_up preference; it decides whether the change-number row
     * is shown, which resend endpoint is used and whether Save logs in or only verifies a number.
     */
    private Boolean signUp = false;
    SharedPreferences myPrefs;
    /**
     * Matches exactly ten digits whose first digit is 7, 8 or 9, with nothing before or after. For
     * example "9876543210" passes, while "6123456789" and "98765 43210" fail.
     */
    String regexExpression = "^[789]\\d{9}$";
    /**
     * Set to true by a successful email or Facebook login and read by onWindowFocusChanged, which
     * clears it before opening the next screen so the navigation happens once.
     */
    boolean dataFetched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);
        frameLayout = (FrameLayout) findViewById(R.id.rv);
        new ASSL(this, frameLayout, 1184, 720, true);
        backImage = (Button) findViewById(R.id.back);
        otp_edit = (EditText) findViewById(R.id.otp_edit);
        change_number_edit = (EditText) findViewById(R.id.change_number_edit);
        btnSave = (Button) findViewById(R.id.btnSave);
        // The code of an incoming SMS (setMessage of the login and sign-up screens) goes here.
        LoginActivity.etCode = SignupScreen.etCode = otp_edit;
        // The same views are stored in the static fields of both screens, so whichever of them
        // receives the message reaches this screen's field and button; onDestroy releases them.
        LoginActivity.btnConfirm = SignupScreen.btnConfirm = btnSave;
        resendOTP = (RelativeLayout) findViewById(R.id.resend_otp_layout);
        change_number_layout = (RelativeLayout) findViewById(R.id.change_number_layout);
        phoneTextView = (TextView) findViewById(R.id.phoneNumber);
        change_number = (TextView) findViewById(R.id.change_number);
        resend_text = (TextView) findViewById(R.id.resend_text);
        redLine = (ImageView) findViewById(R.id.img_line);

        intent = getIntent();
        // "MyPref" is the same preferences file that the request methods read the access token and
        // device token from and that the login paths write the new session into.
        myPrefs = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        signUp = myPrefs.getBoolean("sign_up", false);
        if (intent.getExtras() != null) {
            // Only the bare number is kept in phoneNumber, while the label shows it with a "+91"
            // prefix. If the intent has no extras, phoneNumber stays empty and the label keeps its
            // layout text.
            phoneNumber = intent.getExtras().getString("phone_number");
            phoneTextView.setText("+91" + phoneNumber);
        }


        // Only sign-up mode exposes the change-number row and its divider line; otherwise both are
        // removed from the layout with GONE, so they take no space.
        if (signUp) {
            redLine.setVisibility(View.VISIBLE);
            change_number_layout.setVisibility(View.VISIBLE);
        } else {
            redLine.setVisibility(View.GONE);
            change_number_layout.setVisibility(View.GONE);
        }
        backImage.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        otp_edit.setOnClickListener(this);
        change_number_edit.setOnClickListener(this);
        change_number.setOnClickListener(this);
        resend_text.setOnClickListener(this);
        resend_text.setTypeface(Data.regularFont(OTPVerificationScreen.this));
        change_number.setTypeface(Data.regularFont(OTPVerificationScreen.this));
        phoneTextView.setTypeface(Data.mediumFont(OTPVerificationScreen.this));
        // Any edit to the new-number field clears the error left by an earlier attempt; the other
        // two watcher callbacks do nothing.
        change_number_edit.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                change_number_edit.setError(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data.gps is shared through the static Data class and created only when still null.
        // onPause destroys it but does not null it, so every later resume calls connect on that
        // same object again.
        if (Data.gps == null) {
            Data.gps = new LocationFetcher(this, 1000, 1);
        }
        Data.gps.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause that comes before any resume has created the fetcher.
        if (Data.gps != null) {
            Data.gps.destroy();
        }
    }

    /**
     * The references are cleared only if they still point at this instance's field, because a
     * newer instance of this screen may already have replaced them in onCreate and must keep them.
     */
    @Override
    protected void onDestroy() {
        // An SMS that comes after this screen has gone fills no code field and posts nothing.
        if (LoginActivity.etCode == otp_edit) {
            LoginActivity.etCode = SignupScreen.etCode = null;
            LoginActivity.btnConfirm = SignupScreen.btnConfirm = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_otpverification_screen, menu);
        return true;
    }

    /**
     * Sends the typed code with the given number to the server and, when the reply carries the
     * success log text, hands the number back to whoever started this screen. While offline it
     * returns at once without a popup or dialog.
     */
    public void VerifyOTP(final String OTPCode, final String phoneNumber) {


        if (AppStatus.getInstance(OTPVerificationScreen.this).isOnline(OTPVerificationScreen.this)) {

            SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // Requests go out with an empty token when none was saved.
            final String acctoken = pref.getString("app_access_token", "");
            final String uniqueId = DeviceUniqueID.getUniqueId(OTPVerificationScreen.this);
            final String deviceInfo = Build.MANUFACTURER + Build.MODEL;
            final String deviceToken = pref.getString(PROPERTY_REG_ID, "");
            // If reading the package info fails, the version fields keep the values from the last
            // successful read, or stay empty on the first call, and the request is still sent.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                // versionCode is sent as text; for example versionCode 12 becomes "12".
                appVersion = "" + pInfo.versionCode;
                osVersion = Build.VERSION.RELEASE;
                countryCode = this.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            } catch (Exception e) {
            }
            // Any loading dialog already showing is closed first so that only one is on screen.
            // Failures when showing the new one are ignored so the request still goes out.
            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            try {
                Data.showLoadingDialog(OTPVerificationScreen.this, "Updating...");
            } catch (Exception e) {
            }

            // Longitude goes before latitude, both converted to strings from whatever Data holds,
            // which is the last fix onLocationChanged stored. deviceInfo joins manufacturer and
            // model with no separator, so "maker" and "M1" become "makerM1".
            RestClient.getApiService(this).VerifyOTP(acctoken, OTPCode, phoneNumber, "" + Data.longitude, "" + Data.latitude, deviceToken, countryCode, appVersion, osVersion, deviceInfo, "1", uniqueId, new Callback<String>() {
                private JSONObject jsonObject;

                @Override
                public void success(String s, Response response) {
                    try {
                        jsonObject = new JSONObject(s);

                        // A null or missing "error" field means success. Only a log that matches
                        // the expected text, ignoring case, sets the result and finishes; any
                        // other log leaves the screen as it is.
                        if (jsonObject.isNull("error")) {

                            String log = jsonObject.getString("log");
                            if (log.equalsIgnoreCase("Phone number has been verified successfully")) {
                                Data.userPhoneNumber = phoneNumber;
                                Intent resultIntent = new Intent();
                                // The caller receives the number under "phone" and a true
                                // "verified" flag with RESULT_OK, whereas the back button returns
                                // only the number without the flag.
                                resultIntent.putExtra("phone", Data.userPhoneNumber);
                                resultIntent.putExtra("verified", true);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        } else {
                            jsonObject.getString("error");
                            // When the error carries no flag, no popup is shown and only the
                            // dialog is dismissed.
                            if (!jsonObject.isNull("flag")) {
                                int flag = jsonObject.getInt("flag");
                                // Flags 400, 402 and any unknown value show fixed texts, 401 logs
                                // the user out through HomeActivity, and only 403 shows the
                                // server's own error text.
                                if (flag == 400) {

                                    ApiCalls.dialogPopup(OTPVerificationScreen.this, "Oops! Something went wrong. Please try again later.");

                                } else if (flag == 401) {

                                    HomeActivity.logoutUser(OTPVerificationScreen.this);

                                } else if (flag == 402) {

                                    ApiCalls.dialogPopup(OTPVerificationScreen.this, "Your request cannot be executed. Please try again later.");

                                } else if (flag == 403) {

                                    String message = jsonObject.getString("error");

                                    ApiCalls.dialogPopup(OTPVerificationScreen.this, message);

                                } else {

                                    ApiCalls.dialogPopup(OTPVerificationScreen.this, "Some error occurred. Please try again later");

                                }

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs after the try block, so the dialog is also dismissed when the
                    // reply is not valid JSON.
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogPopup(OTPVerificationScreen.this, "Server error occur. Please try again later");
                }
            });
        }
    }

    /**
     * Asks the server, using the stored access token, to send a new code to the given number.
     * Unlike VerifyOTP it has no online check, so offline failures arrive through the failure
     * callback.
     */
    public void resendOTP(final String phoneNumber) {

        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final String acctoken = pref.getString("app_access_token", "");

        if (Data.isDialogShowing()) {
            Data.dismissLoadingDialog();
        }
        try {
            Data.showLoadingDialog(OTPVerificationScreen.this, "Resending...");
        } catch (Exception e) {
        }

        RestClient.getApiService(this).ResendOTP(acctoken, phoneNumber, new Callback<String>() {
            private JSONObject jsonObject;

            @Override
            public void success(String s, Response response) {
                try {
                    jsonObject = new JSONObject(s);

                    if (jsonObject.isNull("error")) {

                        // Confirmation is shown only for the exact expected log text, ignoring
                        // case; other success logs close the dialog silently.
                        if (jsonObject.getString("log").equalsIgnoreCase("OTP has been sent successfully")) {
                            ApiCalls.dialogPopup(OTPVerificationScreen.this, "OTP has been sent successfully.");
                        }
                    } else {
                        jsonObject.getString("error");
                        if (!jsonObject.isNull("flag")) {
                            int flag = jsonObject.getInt("flag");
                            // Flags map to the same popups and logout as in VerifyOTP.
                            if (flag == 400) {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Oops! Something went wrong. Please try again later.");

                            } else if (flag == 401) {

                                HomeActivity.logoutUser(OTPVerificationScreen.this);

                            } else if (flag == 402) {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Your request cannot be executed. Please try again later.");

                            } else if (flag == 403) {

                                String message = jsonObject.getString("error");

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, message);

                            } else {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Some error occurred. Please try again later");

                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Data.dismissLoadingDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                Data.dismissLoadingDialog();
                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Server error occur. Please try again later");
            }
        });

    }

    /**
     * Sign-up variant of resend: the request carries only the number and no access token, and on
     * success the server's log text is shown with a period added.
     */
    public void resendOTPBeforeRegistration(String phoneNumber) {

        getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("app_access_token", "");

        if (Data.isDialogShowing()) {
            Data.dismissLoadingDialog();
        }
        try {
            Data.showLoadingDialog(OTPVerificationScreen.this, "Resending...");
        } catch (Exception e) {
        }

        // A successful reply with a missing "log" field throws here, is caught below and shows
        // nothing; the dialog is still dismissed.
        RestClient.getApiService(this).ResendOTPBeforeRegistration(phoneNumber, new Callback<String>() {
            private JSONObject jsonObject;

            @Override
            public void success(String s, Response response) {
                try {
                    jsonObject = new JSONObject(s);

                    if (jsonObject.isNull("error")) {

                            String log = jsonObject.getString("log");
                            ApiCalls.dialogPopup(OTPVerificationScreen.this, log + ".");

                    } else {
                        jsonObject.getString("error");
                        if (!jsonObject.isNull("flag")) {
                            int flag = jsonObject.getInt("flag");
                            if (flag == 400) {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Oops! Something went wrong. Please try again later.");

                            } else if (flag == 401) {

                                HomeActivity.logoutUser(OTPVerificationScreen.this);

                            } else if (flag == 402) {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Your request cannot be executed. Please try again later.");

                            } else if (flag == 403) {

                                String message = jsonObject.getString("error");

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, message);

                            } else {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Some error occurred. Please try again later");

                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Data.dismissLoadingDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                Data.dismissLoadingDialog();
                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Server error occur. Please try again later");
            }
        });

    }

    /**
     * Asks the server to replace the number shown on screen with phoneNumber during sign-up, and
     * updates the screen with the number the server returns. The loading text reads "Resending..."
     * as in the resend calls.
     */
    public void EditPhoneBeforeRegistration(String phoneNumber) {

        getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("app_access_token", "");

        if (Data.isDialogShowing()) {
            Data.dismissLoadingDialog();
        }
        try {
            Data.showLoadingDialog(OTPVerificationScreen.this, "Resending...");
        } catch (Exception e) {
        }

        // The first argument is the label text, so it includes the "+91" prefix that onCreate or
        // an earlier change put there, and the second is the new number already prefixed by
        // onClick.
        RestClient.getApiService(this).EditPhoneBeforeRegistration(phoneTextView.getText().toString(), phoneNumber, new Callback<String>() {
            private JSONObject jsonObject;

            @Override
            public void success(String s, Response response) {
                try {
                    jsonObject = new JSONObject(s);

                    // A null "error" produces no popup and no label change. The change is only
                    // applied in the branch below, where "error" is present but "flag" is missing.
                    if (!jsonObject.isNull("error")) {
                        jsonObject.getString("error");
                        if (!jsonObject.isNull("flag")) {
                            int flag = jsonObject.getInt("flag");
                            if (flag == 400) {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Oops! Something went wrong. Please try again later.");

                            } else if (flag == 401) {

                                HomeActivity.logoutUser(OTPVerificationScreen.this);

                            } else if (flag == 402) {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Your request cannot be executed. Please try again later.");

                            } else if (flag == 403) {

                                String message = jsonObject.getString("error");

                                // Unlike the other calls, the 403 text here gets a period added.
                                ApiCalls.dialogPopup(OTPVerificationScreen.this, message + ".");

                            } else {

                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Some error occurred. Please try again later");

                            }

                        } else {

                            // In this branch "error" carries a status message and "phone" the
                            // stored number; a missing "phone" throws, is caught, and leaves the
                            // label unchanged.
                            String log = jsonObject.getString("error");
                            String phone = jsonObject.getString("phone");

                            if (log.equalsIgnoreCase("Please enter OTP")) {
                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Please enter OTP.");
                            }
                            // Whitespace is stripped before display and storage; for example "+91
                            // 98765 43210" becomes "+919876543210". The input field is emptied so
                            // the next change starts blank.
                            phoneTextView.setText("" + phone.replaceAll("\\s+", ""));
                            change_number_edit.setText("");
                            Data.userPhoneNumber = phone.replaceAll("\\s+", "");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Data.dismissLoadingDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                Data.dismissLoadingDialog();
                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Server error occur. Please try again later");
            }
        });

    }


    /**
     * Completes an email sign-up by posting the code with Data.userEmail. On success it stores the
     * returned session and sets dataFetched; offline it shows the no-network popup without
     * sending.
     */
    public void sendOTPValuesEmailLogin(final String otpStr) {

        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {
            SharedPreferences pref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            pref.getString("app_access_token", "");

            final String uniqueId = DeviceUniqueID.getUniqueId(OTPVerificationScreen.this);
            final String deviceInfo = Build.MANUFACTURER + Build.MODEL;
            final String deviceToken = pref.getString(PROPERTY_REG_ID, "");

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                appVersion = "" + pInfo.versionCode;
                osVersion = Build.VERSION.RELEASE;
                countryCode = this.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            } catch (Exception e) {
            }

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            try {
                Data.showLoadingDialog(OTPVerificationScreen.this, "Updating...");
            } catch (Exception e) {
            }


            // Identifies the user by Data.userEmail rather than by phone number, and sends the
            // same location, device and version values as VerifyOTP in the same
            // longitude-then-latitude order.
            RestClient.getApiService(this).otpVerification(otpStr, Data.userEmail, "" +
                    Data.longitude, "" + Data.latitude, deviceToken, countryCode, appVersion,
                    osVersion, deviceInfo, "1", uniqueId, new Callback<String>() {
                        private JSONObject jObj;

                        @Override
                        public void success(String responseString, Response response) {
                            try {
                                jObj = new JSONObject(responseString);
                                if (!jObj.isNull("error")) {
                                    // The flag is read without a null check, so an error reply
                                    // without "flag" throws, is caught below, and shows no popup.
                                    int flag = jObj.getInt("flag");
                                    if (flag == 400) {

                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Oops! Something went wrong. Please try again later.");

                                    } else if (flag == 401) {

                                        HomeActivity.logoutUser(OTPVerificationScreen.this);

                                    } else if (flag == 402) {

                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Your request cannot be executed. Please try again later.");

                                    } else if (flag == 403) {

                                        String message = jObj.getString("error");
                                        // Both sides are lowercased before an already
                                        // case-insensitive compare; an incorrect-code reply gets a
                                        // friendlier text and any other 403 text is shown as sent.
                                        if (message.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Incorrect verification code".toLowerCase(Locale.getDefault())))
                                            ApiCalls.dialogPopup(OTPVerificationScreen.this, "You have entered Incorrect OTP! Please try again");
                                        else
                                            ApiCalls.dialogPopup(OTPVerificationScreen.this, message);

                                    } else {

                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Some error occurred. Please try again later");

                                    }

                                } else {

                                    JSONObject jObj = new JSONObject(responseString);
                                    SharedPreferences.Editor sharedEditor = myPrefs.edit();
                                    // The whole login reply is cached under cacheNearbyResponse.
                                    // When it has a "popup" key it is also cached under
                                    // cacheUpdateVersion, with a separate commit.
                                    sharedEditor.putString("cacheNearbyResponse", responseString);
                                    sharedEditor.commit();
                                    JSONObject personal_data = jObj.getJSONObject("personal_data");
                                    if (jObj.has("popup")) {
                                        SharedPreferences.Editor popupEditor = myPrefs.edit();
                                        popupEditor.putString("cacheUpdateVersion", jObj.toString());
                                        popupEditor.commit();
                                    }
                                    // The profile fields are read one by one; if any required key
                                    // is missing, the throw skips all later steps, so no
                                    // preferences are saved, dataFetched stays false and no popup
                                    // appears.
                                    Data.appAccessToken = personal_data.getString("customer_access_token");
                                    Data.customerId = personal_data.getString("customer_id");


                                    Data.allNotifStatus = personal_data.getString("push_status");
                                    Data.customerName = personal_data.getString("customer_name");
                                    Data.customerImage = personal_data.getString("customer_image");
                                    Data.socialStatus = personal_data.getInt("social_status");
                                    Data.broadcastStatus = personal_data.getInt("broadcast_feed");

                                    // The referral code is optional and is copied to both Data and
                                    // InviteFriends only when present.
                                    if (!personal_data.isNull("referral_code")) {
                                        Data.referral_code = personal_data.getString("referral_code");
                                        InviteFriends.ReferralCode = Data.referral_code;
                                    }
                                    SharedPreferences prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("customer_image", personal_data.getString("customer_image"));
                                    editor.putString("app_access_token", "" + Data.appAccessToken);
                                    editor.putString("user_email", Data.userEmail);
                                    // The session is recorded as an email login, and the Facebook
                                    // keys are blanked so that values from an earlier Facebook
                                    // login are not kept.
                                    editor.putString("login_via", "email");
                                    editor.putString("facebook_id", "");
                                    editor.putString("facebook_access_token", "");
                                    editor.putString("facebook_name", "");
                                    editor.commit();
                                    // The email is added to the local database, and the connection
                                    // is closed right after the insert.
                                    Database db = new Database(OTPVerificationScreen.this);
                                    db.insertEmail(Data.userEmail);
                                    db.close();
                                    JSONParserClass.parseNearby(jObj);
                                    // This is set before "message" is read, so if "message" is
                                    // missing and throws, the screen still moves on once the
                                    // window regains focus.
                                    dataFetched = true;

                                    InviteFriends.inviteMessage = jObj.getString("message");
                                    // invite_screen is optional and is only copied when present.
                                    if (!jObj.isNull("invite_screen")) {
                                        InviteFriends.inviteText = jObj.getString("invite_screen");
                                    }

                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();

                            }

                            // Dismissing here makes the window regain focus, which lets
                            // onWindowFocusChanged act on dataFetched once the dialog closes.
                            Data.dismissLoadingDialog();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Data.dismissLoadingDialog();
                            // A transport failure shows the no-network popup with
                            // Data.errorMessage, not the server-error popup used by the phone
                            // calls.
                            ApiCalls.dialogNoNetPopup(OTPVerificationScreen.this, Data.errorMessage);
                        }
                    });

        } else {

            ApiCalls.dialogNoNetPopup(OTPVerificationScreen.this, Data.errorMessage);
        }
    }


    /**
     * Completes a Facebook sign-up by sending the stored Facebook id, name, email and access token
     * with the code. On success it stores the session like the email variant and records the login
     * as Facebook.
     */
    public void sendOTPValuesFacebookLogin(final String otpStr) {

        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {
            SharedPreferences pref = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            pref.getString("app_access_token", "");

            final String uniqueId = DeviceUniqueID.getUniqueId(OTPVerificationScreen.this);
            final String deviceInfo = Build.MANUFACTURER + Build.MODEL;
            final String deviceToken = pref.getString(PROPERTY_REG_ID, "");

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                appVersion = "" + pInfo.versionCode;
                osVersion = Build.VERSION.RELEASE;
                countryCode = this.getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            } catch (Exception e) {
            }

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            try {
                Data.showLoadingDialog(OTPVerificationScreen.this, "Updating...");
            } catch (Exception e) {
            }


            // Arguments follow the parameter order of FbloginWithOtp, so osVersion comes before
            // appVersion here, the reverse of the email call.
            RestClient.getApiService(this).FbloginWithOtp(Data.fbId, "", deviceToken, "" +
                            Data.longitude, "" + Data.latitude, countryCode, osVersion, appVersion,
                    "", "1", Data.fbName, Data.userEmail, Data.fbAccessToken,
                    "", otpStr, "0", uniqueId, deviceInfo, new Callback<String>() {
                        private JSONObject jObj;

                        @Override
                        public void success(String responseString, Response response) {
                            try {
                                jObj = new JSONObject(responseString);
                                if (!jObj.isNull("error")) {
                                    // Errors are mapped by their message text, compared ignoring
                                    // case, rather than by a flag. Three known texts get their own
                                    // popups and anything else shows a generic server error.
                                    String errorMessage = jObj.getString("error");

                                    if ("Some parameter missing".toLowerCase(Locale.getDefault())
                                            .equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {

                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Oops! Something went wrong. Please try again later.");

                                    } else if ("Incorrect verification code".toLowerCase(Locale.getDefault())
                                            .equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Incorrect verification code.");
                                    } else if ("Something went wrong".toLowerCase(Locale.getDefault())
                                            .equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Something went wrong. Try again later.");

                                    } else {
                                        ApiCalls.dialogPopup(OTPVerificationScreen.this, "Server error. Please try again later.");

                                    }

                                } else {

                                    JSONObject jObj = new JSONObject(responseString);
                                    SharedPreferences.Editor sharedEditor = myPrefs.edit();
                                    sharedEditor.putString("cacheNearbyResponse", responseString);
                                    sharedEditor.commit();
                                    JSONObject personal_data = jObj.getJSONObject("personal_data");
                                    if (jObj.has("popup")) {
                                        SharedPreferences.Editor popupEditor = myPrefs.edit();
                                        popupEditor.putString("cacheUpdateVersion", jObj.toString());
                                        popupEditor.commit();
                                    }
                                    Data.appAccessToken = personal_data.getString("customer_access_token");
                                    Data.customerId = personal_data.getString("customer_id");


                                    Data.allNotifStatus = personal_data.getString("push_status");
                                    Data.customerName = personal_data.getString("customer_name");
                                    Data.customerImage = personal_data.getString("customer_image");
                                    Data.socialStatus = personal_data.getInt("social_status");
                                    Data.broadcastStatus = personal_data.getInt("broadcast_feed");

                                    if (!personal_data.isNull("referral_code")) {
                                        Data.referral_code = personal_data.getString("referral_code");
                                        InviteFriends.ReferralCode = Data.referral_code;
                                    }
                                    SharedPreferences prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // The Facebook keys are filled from Data, and
                                    // facebook_username is also saved. customer_image is not
                                    // written to preferences on this path, although
                                    // Data.customerImage is still set.
                                    editor.putString("app_access_token", "" + Data.appAccessToken);
                                    editor.putString("user_email", Data.userEmail);
                                    editor.putString("login_via", "facebook");
                                    editor.putString("facebook_id", Data.fbId);
                                    editor.putString("facebook_access_token", Data.fbAccessToken);
                                    editor.putString("facebook_name", Data.fbName);
                                    editor.putString("facebook_username", Data.fbUserName);
                                    editor.commit();
                                    Database db = new Database(OTPVerificationScreen.this);
                                    db.insertEmail(Data.userEmail);
                                    db.close();
                                    JSONParserClass.parseNearby(jObj);
                                    // As in the email path, the flag is set before "message" is
                                    // read, so a missing "message" still lets the focus handler
                                    // open the next screen.
                                    dataFetched = true;
                                    InviteFriends.inviteMessage = jObj.getString("message");

                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();

                                // Unlike the email path, a parse or missing-key failure here shows
                                // a server-error popup before the dialog is dismissed.
                                ApiCalls.dialogPopup(OTPVerificationScreen.this, "Server error. Please try again later.");

                            }

                            Data.dismissLoadingDialog();

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogNoNetPopup(OTPVerificationScreen.this, Data.errorMessage);
                        }
                    });

        } else {

            ApiCalls.dialogNoNetPopup(OTPVerificationScreen.this, Data.errorMessage);
        }
    }


    /**
     * Opens the next screen once a login has succeeded and the window has focus again, for example
     * after a dialog over it closes, so the switch does not happen while a dialog is still
     * showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && dataFetched) {
            // Cleared first so that later focus changes before finish takes effect do not start
            // UpcomingScreen a second time.
            dataFetched = false;
            // NEW_TASK with CLEAR_TASK makes UpcomingScreen the only activity in a fresh task, so
            // back from there cannot return to the login or OTP screens.
            startActivity(new Intent(OTPVerificationScreen.this, UpcomingScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            // The custom slide animation must be set right after finish to replace the default
            // exit transition.
            overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back returns RESULT_OK with the current Data.userPhoneNumber but no "verified"
                // extra, which lets the caller tell a plain return from a verified one.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("phone", Data.userPhoneNumber);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            case R.id.btnSave:
                // Whitespace-only input counts as empty and shows a field error instead of sending
                // a request.
                if (otp_edit.getText().toString().trim().length() > 0) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            0);

                    // In sign-up mode the choice between email and Facebook rests on
                    // SignupScreen.loginMode, compared ignoring case; any value other than "email"
                    // takes the Facebook path.
                    if (signUp) {
                        myPrefs.getString("login_via", "email");
                        Log.e("value of sign_up screen mode is", "" + SignupScreen.loginMode);
                        if (SignupScreen.loginMode.equalsIgnoreCase("email")) {
                            sendOTPValuesEmailLogin(otp_edit.getText().toString().trim());
                        } else {
                            sendOTPValuesFacebookLogin(otp_edit.getText().toString().trim());
                        }
                    } else {
                        // Outside sign-up the number comes from the label, so it is sent with its
                        // "+91" prefix.
                        VerifyOTP(otp_edit.getText().toString().trim(), phoneTextView.getText().toString());
                    }
                } else {
                    otp_edit.setError("Please enter OTP");
                }
                break;

            case R.id.otp_edit:
                // Tapping the code field clears a previous "Please enter OTP" error.
                otp_edit.setError(null);
                break;

            case R.id.resend_text:
                otp_edit.setError(null);
                // Resend uses the before-registration endpoint in sign-up mode and the
                // access-token endpoint otherwise, with the displayed number.
                if (signUp) {
                    resendOTPBeforeRegistration(phoneTextView.getText().toString());
                } else {
                    resendOTP(phoneTextView.getText().toString());
                }

                break;

            case R.id.change_number:
                // Validation runs in both modes and shows its popups either way, but a request is
                // only sent in sign-up mode.
                boolean flag = CheckAllFields();
                if (flag) {
                    if (signUp) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);

                        // The trimmed input is prefixed with "+91"; for example "9876543210" is
                        // sent as "+919876543210".
                        EditPhoneBeforeRegistration("+91"+change_number_edit.getText().toString().trim());

                    }
                }
                break;
        }
    }

    /**
     * Uses the Android platform's general phone pattern, which is looser than regexExpression;
     * CheckAllFields applies both.
     */
    boolean isPhoneValid(CharSequence phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Checks the new-number field in order: empty, then the general phone pattern, then
     * regexExpression. It stops at the first failure, focuses the field, shows a popup and returns
     * false. For example, "98765 43210" is rejected with "Invalid phone number." because the space
     * fails regexExpression.
     */
    private boolean CheckAllFields() {
        boolean chk = false;

        if (change_number_edit.getText().toString().trim().equalsIgnoreCase("")) {
            change_number_edit.requestFocus();
            ApiCalls.dialogPopup(OTPVerificationScreen.this, "Please enter number.");
        } else if (!change_number_edit.getText().toString().trim().equalsIgnoreCase("") && !isPhoneValid(change_number_edit.getText().toString().trim())) {
            change_number_edit.requestFocus();
            ApiCalls.dialogPopup(OTPVerificationScreen.this, "Invalid phone number.");
        } else if (!change_number_edit.getText().toString().trim().equalsIgnoreCase("") && !checkString(change_number_edit.getText().toString().trim())) {
            change_number_edit.requestFocus();
            ApiCalls.dialogPopup(OTPVerificationScreen.this, "Invalid phone number.");

        } else {
            chk = true;
        }

        return chk;
    }

    /**
     * String.matches needs the whole string to match, so leading or trailing characters make it
     * fail.
     */
    private boolean checkString(String str) {
        return str.matches(regexExpression);
    }

    /**
     * The location passed in is not used; the coordinates are read from Data.gps instead, and they
     * are left unchanged if the fetcher is null.
     */
    @Override
    public void onLocationChanged(Location location, int locationType) {
        if (Data.gps != null) {
            Data.latitude = Data.gps.getLatitude();
            Data.longitude = Data.gps.getLongitude();
        }

    }

    /**
     * The hardware back key finishes without setting a result, so the caller receives the default
     * RESULT_CANCELED and no phone extra, unlike the on-screen back button. Other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }
}
