/*
 * Runs the sign-in screen, where users log in with email and password or through Facebook. A
 * successful server reply is parsed into the shared Data fields and the "MyPref" preferences, and
 * the app then moves on to UpcomingScreen. onCreate wires the views, fills the email autocomplete
 * from the local Database, and makes sure a GCM registration id is stored in "MyPref", registering
 * in a background task when none is valid for the current app version. emailLogin and
 * facebookLogin post the credentials together with location, device and version details through
 * RestClient; when the server asks for an OTP they open OTPVerificationScreen, and the two
 * sendOTPValues methods resend with the code. Each success path raises dataFetched, and
 * onWindowFocusChanged navigates only once that flag and window focus coincide.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.crashlytics.android.Crashlytics;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.common.Database;
import product.clicklabs.bistrocustomerapp.common.JSONParserClass;
import product.clicklabs.bistrocustomerapp.config.Config;
import product.clicklabs.bistrocustomerapp.enums.ScreenOpen;
import product.clicklabs.bistrocustomerapp.interfaces.SMSSetter;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.IncomingSmsReceiver;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;

import retrofit.Callback;
import retrofit.RetrofitError;

import rmn.androidscreenlibrary.ASSL;

/**
 * Implements SMSSetter so that IncomingSmsReceiver can hand incoming texts to setMessage, and
 * LocationUpdate so that each fix is copied into Data.latitude and Data.longitude.
 */
public class LoginActivity extends Activity implements SMSSetter, LocationUpdate{

    /**
     * Flags shared between callbacks. dataFetched is raised by a successful login reply and
     * consumed by onWindowFocusChanged. facebookApiStarted is true from the Facebook button click
     * until the Facebook flow ends, and while it is set showSettingsAlert stays silent.
     * hasWindowFocus mirrors the last focus callback. All five are reset to false in onCreate.
     */
    boolean getDataStarted = false, dataFetched = false, hasWindowFocus = false, facebookApiStarted = false, apiFinished = false;
	RelativeLayout mainRelative;
    TextView textHead, textWait, signupText, forgotPasswordText, invalidOtp, beforeSignupText, facebookSigninText, orText, extraTextForScroll;
    SharedPreferences prefs;
    /**
     * Holds the Facebook Session created on each Facebook button click. The same session is
     * installed as the SDK's active session, which is the one onActivityResult forwards login
     * results to.
     */
    public static Session session;
    RelativeLayout facebookSigninRl;
    Button loginBtn, id_crossbtn, pass_cross,crossbtn,openCamera;
    AutoCompleteTextView emailEt;
    EditText passwordEt;
    /**
     * Read by setMessage, which writes the code taken from an incoming SMS into etCode and then
     * clicks btnConfirm.
     */
    static EditText etCode;
    boolean already_visible = false;
    FrameLayout frame;
    static Button btnConfirm;
    Dialog confirmationDialog;
    /**
     * Device details sent with each login request. getAppVersion and emailLogin fill these fields,
     * and the two OTP methods reuse them; they stay empty strings until one of those has run.
     */
    String countryCode = "", appVersion = "", osVersion = "";
    String regid;
    /**
     * Request code given to the Play Services error dialog, so the resolution activity reports
     * back to onActivityResult under this value.
     */
    int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    GoogleCloudMessaging gcm;
    String TAG = "Bistro : ";
    /**
     * Keys inside "MyPref". The registration id is stored under "device_token", and the app
     * versionCode it was obtained with is stored under "app_id"; getRegistrationId compares that
     * stored version with the current one.
     */
    String PROPERTY_REG_ID = "device_token";
    String PROPERTY_APP_VERSION = "app_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before any other setup, so failures later in onCreate are
        // covered too.
        Crashlytics.start(this);
        setContentView(R.layout.splash);

        // getGCMPreferences always opens "MyPref", so prefs and the direct
        // getSharedPreferences("MyPref") calls elsewhere in this class read and write the same
        // store.
        prefs = getGCMPreferences(LoginActivity.this);

        getDataStarted = false;
        dataFetched = false;
        hasWindowFocus = false;
        facebookApiStarted = false;
        apiFinished = false;
        // Resets the shared fetched flags in Data to false, HomeActivity's offer position to 0 and
        // its screen to all_brands_offers, so whatever an earlier session left in these statics
        // starts over.
        Data.favoriteFetched = false;
        Data.topDealsFetched = false;
        Data.historyFetched = false;
        Data.followInviteFetched = false;
        HomeActivity.offerPosition = 0;
        HomeActivity.screenOpen = ScreenOpen.all_brands_offers;

        // Registers this activity as the receiver's static target, so a matching SMS is routed to
        // setMessage while this screen exists.
        IncomingSmsReceiver.smsSetter=this;// set sms setter
        cpuinfo();
        frame = (FrameLayout) findViewById(R.id.rv);
        // Must run after setContentView, because the frame is looked up from the inflated splash
        // layout.
        new ASSL(this, frame, 1184, 720, true);

        /*****************for generating hash key************************/
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "product.clicklabs.bistrocustomerapp",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // initComponents has to run before the listeners below, since they use emailEt, loginBtn,
        // facebookSigninRl and the other fields it assigns.
        initComponents();

        // Emails saved by the OTP success handlers come back here as autocomplete suggestions. A
        // null result is replaced with an empty array, so the adapter is always built from an
        // array and the dropdown is simply empty.
        Database database = new Database(this);

        String[] emails = database.getEmails();
        database.close();

        ArrayAdapter<String> dataAdapter = null;
        if (emails == null) {
            emails = new String[0];
            dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_textview, emails);
        } else
            dataAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_textview, emails);
        dataAdapter.setDropDownViewResource(R.layout.dropdown_textview);
        emailEt.setAdapter(dataAdapter);



        // Watches every layout pass of the root view to detect the soft keyboard, and resizes the
        // extraTextForScroll spacer so that the form can scroll above the keyboard.
        final View activityRootView = findViewById(R.id.mainLinear);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        //r will be populated with the coordinates of your view that area still visible.
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // Height of the part of the window hidden by the keyboard. For example, a
                        // 1280 px root with a visible frame from 0 to 700 gives 1280 - 700 = 580,
                        // which is above the 100 px threshold, so the spacer becomes 580 px tall.
                        // Small differences, such as a status bar, leave the spacer at 0.
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                        if (heightDiff > 100) {
                            ViewGroup.LayoutParams params = extraTextForScroll.getLayoutParams();
                            params.height = heightDiff;
                            extraTextForScroll.setLayoutParams(params);
                            extraTextForScroll.requestLayout();
                        } else {
                            ViewGroup.LayoutParams params = extraTextForScroll.getLayoutParams();
                            params.height = 0;
                            extraTextForScroll.setLayoutParams(params);
                            extraTextForScroll.requestLayout();
                        }
                    }
                });



        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            // Reached only when checkPlayServices returned true. getRegistrationId returns an
            // empty string when no id is stored or when the id was stored under a different app
            // version, and either case starts a fresh asynchronous registration.
            gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
            regid = getRegistrationId(getApplicationContext());

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                // save to shared preference
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PROPERTY_REG_ID, regid);
                editor.commit();
            }
        }
        facebookSigninRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the device is offline, the flag is cleared and the no-network popup is
                // shown instead of starting the Facebook flow.
                if (AppStatus.getInstance(LoginActivity.this).isOnline(LoginActivity.this)) {
                    facebookApiStarted = true;
                    // A new Session is created and made active on each click, replacing any
                    // earlier one. The read permissions requested are email, user_friends,
                    // user_photos and user_checkins.
                    session = new Session(LoginActivity.this);
                    Session.setActiveSession(session);
                    Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
                    Session.OpenRequest openRequest = new Session.OpenRequest(
                            LoginActivity.this);
                    openRequest.setPermissions(Arrays.asList("email",
                            "user_friends", "user_photos", "user_checkins"));
                    try {
                        // If the Facebook app is installed as a system package, single sign-on is
                        // suppressed and the SDK's own login dialog is used; a normal install
                        // allows SSO with fallback. If the package is absent,
                        // NameNotFoundException skips both calls, and the request keeps its
                        // default login behaviour.
                        if (isSystemPackage(getPackageManager().getPackageInfo("com.facebook.katana", 0))) {
                            openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                        } else {
                            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Fires on each state change of the new session. Once the session is open,
                    // openActiveSession is called again with its login UI allowed, and that second
                    // callback fetches the user profile. A closed session only clears
                    // facebookApiStarted.
                    openRequest.setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(Session session,
                                         SessionState state, Exception exception) {
                            if (session.isOpened()) {

                                Session.openActiveSession(LoginActivity.this, true,
                                        new Session.StatusCallback() {
                                            // callback when session changes state
                                            @SuppressWarnings("deprecation")
                                            @SuppressLint("DefaultLocale") @Override
                                            public void call(Session session, SessionState state, Exception exception) {
                                                if (session.isOpened()) {
                                                    // The access token is kept in Data before the Graph
                                                    // request starts, because facebookLogin sends it to
                                                    // the server.
                                                    Data.fbAccessToken = session.getAccessToken();
                                                    Data.showLoadingDialog(LoginActivity.this, "Loading...");
                                                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                                                                @Override
                                                                public void onCompleted(GraphUser user, Response response) {

                                                                    Data.dismissLoadingDialog();

                                                                    // A null user means the profile request failed. The
                                                                    // flag is cleared and an error popup is shown, and
                                                                    // the server login is not attempted.
                                                                    if (user != null) {
                                                                        Data.fbId = user.getId();
                                                                        Data.fbName  = user.getName();
                                                                        Data.fbUserName = user.getUsername();
                                                                        // Profile picture URL built from the Facebook id,
                                                                        // asking for a 160 by 160 image.
                                                                        Data.fbImageLink = "https://graph.facebook.com/" + Data.fbId + "/picture?width=160&height=160";
                                                                        try {
                                                                            Data.userEmail = (String) user.asMap().get("email");
                                                                            if ("".equalsIgnoreCase(Data.userEmail))
                                                                                Data.userEmail = user.getUsername() + "@facebook.com";
                                                                        } catch (Exception e) {
                                                                            Data.userEmail = user.getUsername() + "@facebook.com";
                                                                            e.printStackTrace();
                                                                        }
                                                                        // Null values become empty strings, so facebookLogin
                                                                        // sends "" rather than null for the username and the
                                                                        // email.
                                                                        if (Data.fbUserName == null) Data.fbUserName = "";
                                                                        if (Data.userEmail == null) Data.userEmail = "";

                                                                        facebookLogin();
                                                                    } else {
                                                                        facebookApiStarted = false;
                                                                        ApiCalls.dialogPopup(LoginActivity.this, "Error in fetching information from Facebook.");
                                                                    }
                                                                }
                                                            }
                                                    );
                                                } else if (session.isClosed()) {
                                                    // The session closed before a profile could be
                                                    // fetched, so the in-progress flag and the loading
                                                    // indicator are cleared.
                                                    facebookApiStarted = false;
                                                    Data.dismissLoadingDialog();
                                                }
                                            }
                                        });
                            } else if (session.isClosed()) {
                                facebookApiStarted = false;
                            }
                        }
                    });

                    // Starts the login. With SSO, the result arrives through onActivityResult,
                    // which passes it on to the active session and so reaches the callbacks above.
                    session.openForRead(openRequest);
                } else {
                    facebookApiStarted = false;
                    ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
                }

            }
        });

        loginBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checks run in order and stop at the first failure, putting focus and the
                // error message on that field. An empty email is reported before an empty
                // password, and the email format is checked only when both fields are filled.
                if (emailEt.getText().toString().trim().equalsIgnoreCase("")) {
                    emailEt.requestFocus();
                    emailEt.setError("Email can't be empty");
                } else if (passwordEt.getText().toString().trim().equalsIgnoreCase("")) {
                    passwordEt.requestFocus();
                    passwordEt.setError("Password can't be empty");
                } else {
                    // Uses the platform email pattern. Only a matching address hides the keyboard
                    // and calls emailLogin, with both values trimmed.
                    if (isEmailValid(emailEt.getText().toString().trim())) {

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        emailLogin(emailEt.getText().toString().trim(), passwordEt.getText().toString().trim());
                    } else {
                        emailEt.requestFocus();
                        emailEt.setError("Invalid email format.");
                    }
                }
            }
        });

        signupText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets SignupScreen's static mode to "email" before starting it, and finishes this
                // activity, so Back does not return to the login form.
                SignupScreen.loginMode = "email";
                startActivity(new Intent(LoginActivity.this, SignupScreen.class));
                finish();
                overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
            }
        });

        forgotPasswordText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the trimmed email text to ForgotPasswordActivity through its static field,
                // then finishes this screen.
                ForgotPasswordActivity.forgotEmail = emailEt.getText().toString().trim();
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
            }
        });


        // Keeps the keyboard hidden when the screen opens, even though an input field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        openCamera = (Button)findViewById(R.id.openCamera);
        openCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, CameraActivity.class));
            }
        });

    }


    /**
     * Binds the form views, applies the medium or light typeface from Data, and installs the field
     * listeners. The clear buttons empty their field, a tap on the background hides the keyboard,
     * a focus change clears the field's error, IME Next moves to the password, and IME Done clicks
     * Login.
     */
    private void initComponents() {
        emailEt = (AutoCompleteTextView) findViewById(R.id.emailEt);
        emailEt.setTypeface(Data.mediumFont(getApplicationContext()));
        passwordEt = (EditText) findViewById(R.id.passwordEt);
        passwordEt.setTypeface(Data.mediumFont(getApplicationContext()));
        facebookSigninText = (TextView) findViewById(R.id.facebookSigninText);
        facebookSigninText.setTypeface(Data.mediumFont(getApplicationContext()));
        orText = (TextView) findViewById(R.id.orText);
        orText.setTypeface(Data.lightFont(getApplicationContext()));
        forgotPasswordText = (TextView) findViewById(R.id.forgotPasswordText);
        forgotPasswordText.setTypeface(Data.mediumFont(getApplicationContext()));
        beforeSignupText = (TextView) findViewById(R.id.beforeSignupText);
        beforeSignupText.setTypeface(Data.mediumFont(getApplicationContext()));
        signupText = (TextView) findViewById(R.id.signupText);
        signupText.setTypeface(Data.mediumFont(getApplicationContext()));
        extraTextForScroll = (TextView) findViewById(R.id.extraTextForScroll);
        loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setTypeface(Data.mediumFont(getApplicationContext()));
        facebookSigninRl = (RelativeLayout) findViewById(R.id.facebookSigninRl);
        mainRelative = (RelativeLayout)findViewById(R.id.mainRelative);
        id_crossbtn   = (Button) findViewById(R.id.id_cross);
        pass_cross    = (Button) findViewById(R.id.pass_cross);
        id_crossbtn.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Clears the email and puts the cursor at position 0; the text watcher then hides
                // this clear button.
                emailEt.setText("");
                emailEt.setSelection(0);
            }
        });

        mainRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // getCurrentFocus can be null when no view holds focus, and then there is no
                    // window token to pass, so the call is skipped. Any other exception is only
                    // printed.
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                }catch (Exception e){
e.printStackTrace();
                };
            }
        });
        pass_cross.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordEt.setText("");
                passwordEt.setSelection(0);

            }
        });

        emailEt.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                // The error is cleared on both gaining and losing focus, so a validation message
                // disappears as soon as the user moves between fields.
                emailEt.setError(null);
            }
        });

        passwordEt.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                passwordEt.setError(null);
            }
        });


        emailEt.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The action id is masked with IME_MASK_ACTION before the comparison, so extra
                // option bits do not stop Next from matching. Returning true consumes every editor
                // action, including those that are not handled.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT:
                        passwordEt.requestFocus();
                        break;
                }
                return true;
            }

        });

        passwordEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Shows the password clear button only while there is text. GONE removes the
                // button from the layout, while the email button below uses INVISIBLE, which keeps
                // its space.
                if(passwordEt.getText().length()>0) {
                    pass_cross.setVisibility(View.VISIBLE);
                }else {
                    pass_cross.setVisibility(View.GONE);
                }
            }
        });

        emailEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(emailEt.getText().length()>0) {
                    id_crossbtn.setVisibility(View.VISIBLE);
                }else {
                    id_crossbtn.setVisibility(View.INVISIBLE);
                }
            }
        });


        passwordEt.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                // Done on the password keyboard runs the same validation and login path as tapping
                // the button.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        loginBtn.performClick();
                        break;
                }
                return true; 
            }

        });

    }

   /**
    * Returns true only when Play Services reports SUCCESS. A user-recoverable problem shows the
    * platform's error dialog with PLAY_SERVICES_RESOLUTION_REQUEST; any other problem finishes
    * this activity. Both failure cases return false, and GCM registration is then skipped.
    */
   private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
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

    @SuppressWarnings("deprecation")
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {

            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Integer.parseInt(getAppVersion(context));
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    @SuppressWarnings("deprecation")
    private String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = "" + pInfo.versionCode;
            osVersion = android.os.Build.VERSION.RELEASE;
            // This is the display name of the configured locale's country, rendered in the default
            // locale, for example "United States" for en_US on an English device, rather than a
            // short code.
            countryCode = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            return appVersion;
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * The context argument is not used; the activity's own private "MyPref" store is always
     * returned.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        return getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private void registerInBackground() {
        // Registration blocks on the network, so it runs on an AsyncTask. The string argument is
        // ignored by doInBackground.
        new GcmRegistrationTask().execute("");
    }


    /**
     * Registers with GCM off the main thread, using the sender id from Config. On success it
     * writes the new id to the regid field and persists it with the current app version. An
     * IOException is reported only in the returned text, which onPostExecute logs on the main
     * thread.
     */
    private class GcmRegistrationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {

                // gcm is normally set in onCreate or emailLogin; this creates it when neither has
                // run.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                regid = gcm.register(Config.getGCMId());
                msg = "Device registered";

                // Persist the regID - no need to register again.
                storeRegistrationId(getApplicationContext(), regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.v("reg id= ", result);
        }
    }


    private void sendRegistrationIdToBackend() {

    }

    /**
     * Saves the id together with the versionCode it was obtained under, so getRegistrationId can
     * detect an app update and force re-registration. commit writes synchronously, which is
     * acceptable here because this runs on the background thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Integer.parseInt(getAppVersion(context));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the package carries the FLAG_SYSTEM bit, meaning it is part of the system image;
     * the Facebook click uses this to pick the login behaviour.
     */
    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        cpuinfo();

        // A stored app access token means an earlier login succeeded; only then are the delayed
        // runnables posted.
        SharedPreferences preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String acctoken = preferences.getString("app_access_token", "");

        if (acctoken.length() != 0) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasWindowFocus) {
                        if (!getDataStarted) {
                            if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {
                            }
                        }
                    }
                }
            }, 500);

            // After 500 ms, unless apiFinished is set, this raises dataFetched between showing and
            // dismissing the loading indicator. onWindowFocusChanged then sends the user to
            // UpcomingScreen the next time this window gains focus.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!apiFinished)
                    {
                        Data.showLoadingDialog(LoginActivity.this,"Loading...");
                        dataFetched = true;
                        Data.dismissLoadingDialog();

                    }
                }
            }, 500);
        }

        // The shared fetcher is created once and reconnected on every resume, pairing with destroy
        // in onPause, so location updates run only while this screen is in the foreground.
        if (Data.gps == null)
            Data.gps = new LocationFetcher(this, 1000, 1);

        if (Data.gps != null) {
            Data.gps.connect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);
            // Passes login results, for example from Facebook SSO, to the active session so that
            // openForRead can complete. Any exception, such as one caused by no session being
            // active, is only printed.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        if(Data.gps != null){
            // Stops location updates while the screen is not visible; onResume connects the same
            // fetcher again.
            Data.gps.destroy();
        }
        super.onPause();

    }

    @SuppressLint("DefaultLocale")
    private static String cpuinfo() {
        String arc = System.getProperty("os.arch").substring(0, 3).toUpperCase(Locale.getDefault());
        String rarc = "";
        if ("ARM".equals(arc)) {
            rarc = "ARM";
        } else if ("MIP".equals(arc)) {
            rarc = "MIPS";
        } else if ("X86".equals(arc)) {
            rarc = "X86";
        }
        return rarc;
    }


    @SuppressWarnings("deprecation")
    public void showSettingsAlert(final Context mContext) {

        if (!(getDataStarted || facebookApiStarted)) {
            already_visible = true;

            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle("Loaction Settings");
                alertDialog.setCancelable(false);

                // Setting Dialog Message
                alertDialog.setMessage("Location is not enabled. Do you want to go to settings menu?");

                // On pressing Settings button
                alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings through the given context and clears
                        // the visibility flag.
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mContext.startActivity(intent);
                        dialog.dismiss();
                        already_visible = false;
                    }
                });

                // on pressing cancel button
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        already_visible = false;
                        // On Cancel, a user who already has a stored access token but is offline
                        // sees the no-network popup.
                        SharedPreferences preferences = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                        String acctoken = preferences.getString("app_access_token", "");

                        if (acctoken.length() != 0) {
                            if (!AppStatus.getInstance(mContext).isOnline(mContext)) {
                                ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
                            }
                        }
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts an email login. The server's reply either leads to an error popup, redirects to OTP
     * verification, or completes the login by filling Data, "MyPref" and the parsed nearby data
     * and then raising dataFetched. The loading indicator is shown first and is dismissed on every
     * path.
     */
    public void emailLogin(final String email, final String password) {

        Data.showLoadingDialog(this, "Loading...");

        // Copies the fetcher's latest position into Data, so the request below sends the current
        // coordinates as strings.
        if (Data.gps != null) {
            Data.latitude = Data.gps.getLatitude();
            Data.longitude = Data.gps.getLongitude();
        }

        String uniqueId = DeviceUniqueID.getUniqueId(LoginActivity.this);
        /*****************for getting all above details********************/
        try {
            // Refreshes the version, OS and country fields; the later OTP call reuses these same
            // fields.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = "" + pInfo.versionCode;
            osVersion = android.os.Build.VERSION.RELEASE;
            countryCode = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
        } catch (Exception e) {
        }


        // If no device token is stored yet, this tries again to obtain one. The request below
        // reads the token from prefs at the moment it is built, so an id that the background task
        // stores later goes out only with later requests.
        if (prefs.getString(PROPERTY_REG_ID, "").equalsIgnoreCase("")) {
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
                regid = getRegistrationId(getApplicationContext());

                if (regid.isEmpty()) {
                    registerInBackground();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PROPERTY_REG_ID, regid);
                    editor.commit();
                }
            }
        }

        if(AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {
            // Sends the email, password, longitude before latitude, device token, country,
            // versions, manufacturer plus model, "1" and the device's unique id; the reply arrives
            // as a raw string on the callback.
            RestClient.getApiService(this).EmailLogin(email, password, "" + Data.longitude, "" + Data.latitude, prefs.getString(PROPERTY_REG_ID, ""), countryCode, appVersion, osVersion, Build.MANUFACTURER + Build.MODEL, "1", uniqueId, new Callback<String>() {
                private JSONObject jObj;

                @Override
                public void success(String s, retrofit.client.Response response) {

                    try {

                        jObj = new JSONObject(s);
                        // A non-null "error" selects a popup by comparing both sides lowercased,
                        // so only an exact case-insensitive match of the whole server message
                        // picks a specific text; any other error shows the generic message.
                        if (!jObj.isNull("error")) {
                            String errorMessage = jObj.getString("error");
                            if ("User is not registered with us".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "You are not registered with us. Please signup first.");

                            } else if ("Invalid Username Or Password!".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Email and Password combination does not match. Please try again.");
                            } else if ("Some parameter missing".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Oops! Something went wrong. Please try again later.");
                            } else if ("please enter otp".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                // The server wants an OTP. The email and mode are kept for the
                                // verification screen, the phone number is stored with all
                                // whitespace removed, and "sign_up" is set in prefs. This activity
                                // stays open underneath.
                                Data.userEmail = email;
                                SignupScreen.loginMode = "email";

                                String phone = "";
                                if (!jObj.isNull("phone")) {
                                    phone = jObj.getString("phone");
                                    Data.userPhoneNumber = phone.replaceAll("\\s+", "");
                                }

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("sign_up", true);
                                editor.commit();
                                Intent intent = new Intent(LoginActivity.this, OTPVerificationScreen.class);
                                if(!phone.equalsIgnoreCase(""))
                                    intent.putExtra("phone_number", phone.substring(phone.indexOf("1") + 1, phone.length()));
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);

                            } else {
                                ApiCalls.dialogPopup(LoginActivity.this, "Something went wrong. Please try again later.");

                            }

                        } else {

                            SharedPreferences.Editor sharedEditor = prefs.edit();
                            // The raw successful response is cached under "cacheNearbyResponse"
                            // before it is parsed, so the cache is written even if a later field
                            // is missing.
                            sharedEditor.putString("cacheNearbyResponse", s);
                            sharedEditor.commit();

                                JSONObject personalInfo = jObj.getJSONObject("personal_data");
                            // When the reply contains "popup", the whole reply is stored under
                            // "cacheUpdateVersion"; the OTP methods store only the popup object.
                            if(jObj.has("popup")){

                                SharedPreferences.Editor editor = prefs.edit();
                                   editor.putString("cacheUpdateVersion", jObj.toString());
                                editor.commit();
                            }
                            // getString and getInt throw when a key is absent. Such a throw jumps
                            // to the catch, which shows "Server error", and dataFetched is not
                            // raised.
                            Data.appAccessToken = personalInfo.getString("customer_access_token");
                            Data.customerId = personalInfo.getString("customer_id");
                            Data.allNotifStatus = personalInfo.getString("push_status");
                            Data.customerName = personalInfo.getString("customer_name");
                                Data.customerImage = personalInfo.getString("customer_image");
                            Data.redeem_counter=jObj.getJSONObject("personal_data").getInt("redeem_count");
                       Data.socialStatus = personalInfo.getInt("social_status");
                            Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
                            // referral_code is optional here; when present, it is also copied into
                            // InviteFriends.
                            if(!personalInfo.isNull("referral_code")){
                                Data.referral_code = personalInfo.getString("referral_code");
                                InviteFriends.ReferralCode  = Data.referral_code;
                            }


                            // Persists the new session as an email login and blanks the Facebook
                            // keys, so no Facebook values from an earlier login remain.
                            SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("app_access_token", "" + Data.appAccessToken);
                            editor.putString("user_email", email);
                            editor.putString("login_via", "email");

                            editor.putString("facebook_id", "");
                            editor.putString("facebook_access_token", "");
                            editor.putString("facebook_name", "");

                            editor.commit();
                            Data.userEmail = email;


                            JSONParserClass.parseNearby(jObj);


                                // Raised after everything above has been stored;
                                // onWindowFocusChanged acts on it to open UpcomingScreen.
                                dataFetched = true;

                            InviteFriends.inviteMessage = jObj.getString("message");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ApiCalls.dialogPopup(LoginActivity.this, "Server error. Please try again later.");
                    }

                    // Runs after both the error and the success branches, and after the catch, so
                    // the indicator is always dismissed once a reply arrives.
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport failure, such as no response or an HTTP error, dismisses the
                    // indicator and shows the no-network popup.
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
                }
            });
        }
        else
        {
            Data.dismissLoadingDialog();
            // When offline, nothing is sent; this path shows ApiCalls.noNetDialog rather than the
            // popup the other methods use.
            ApiCalls.noNetDialog(this);
        }
    }
    /**
     * Completes a Facebook login with the server, using the profile values the Graph callback put
     * into Data. It is called only from that callback, and it clears facebookApiStarted on every
     * outcome.
     */
    public void facebookLogin() {

        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {

            Data.showLoadingDialog(this, "Loading...");

            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            String uniqueId = DeviceUniqueID.getUniqueId(LoginActivity.this);

            /*****************for getting all above details********************/
            String appVersion = "";
            // These locals shadow the fields of the same names, so this call leaves the stored
            // version, OS and country fields unchanged.
            String osVersion = "";
            String countryCode = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = "" + pInfo.versionCode;
                osVersion = android.os.Build.VERSION.RELEASE;
                countryCode = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            } catch (Exception e) {
            }

            // Sends the Facebook id, device token, longitude before latitude, country, OS version
            // before app version, name, email, Facebook token and username, plus the device id and
            // model; the empty and constant arguments are passed as they are.
            RestClient.getApiService(this).Fblogin(Data.fbId, "", prefs.getString(PROPERTY_REG_ID, ""), "" + Data.longitude, "" + Data.latitude, countryCode, osVersion, appVersion, "", "1", Data.fbName, Data.userEmail, Data.fbAccessToken, Data.fbUserName, "", "0", uniqueId, Build.MANUFACTURER + Build.MODEL, "", new Callback<String>() {
                @Override
                public void success(String s, retrofit.client.Response response) {

                    Log.e("facebook name is }+++", Data.fbName);

                    try {

                        JSONObject jObj = new JSONObject(s);
                        if (!jObj.isNull("error")) {
                            String errorMessage = jObj.getString("error");
                            if (errorMessage.toLowerCase(Locale.getDefault()).equalsIgnoreCase("some parameter missing".toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Oops! Something went wrong. Please try again later.");
                            } else if (errorMessage.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Not An Authenticated User!".toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Facebook session expired. Please login on Facebook again.");
                            } else if ("Please enter details".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                SignupScreen.loginMode = "facebook";
                                startActivity(new Intent(LoginActivity.this, SignupScreen.class));
                                finish();
                                overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
                            } else if ("please enter otp".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                // Same OTP redirect as the email login, but the phone number is
                                // kept only in Data.userPhoneNumber with whitespace removed, and
                                // the extra is the text after its first "1".
                                SignupScreen.loginMode = "facebook";

                                if (!jObj.isNull("phone")) {
                                    Data.userPhoneNumber = jObj.getString("phone");
                                    Data.userPhoneNumber = Data.userPhoneNumber.replaceAll("\\s+", "");
                                }

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("sign_up", true);
                                editor.commit();
                                Intent intent = new Intent(LoginActivity.this, OTPVerificationScreen.class);
                                if (!Data.userPhoneNumber.equalsIgnoreCase(""))
                                    intent.putExtra("phone_number", Data.userPhoneNumber.substring(Data.userPhoneNumber.indexOf("1") + 1, Data.userPhoneNumber.length()));
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
                            } else {
                                ApiCalls.dialogPopup(LoginActivity.this, "Server error. Please try again later.");
                            }

                        } else {

                            JSONObject personalInfo = jObj.getJSONObject("personal_data");
                            if(jObj.has("popup")){

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("cacheUpdateVersion", jObj.toString());
                                editor.commit();
                            }
                            Data.appAccessToken = personalInfo.getString("customer_access_token");
                            Data.customerId = personalInfo.getString("customer_id");
                            Data.allNotifStatus = personalInfo.getString("push_status");
                            Data.customerName = personalInfo.getString("customer_name");

                            if(Data.fbImageLink.equalsIgnoreCase(""))
                                Data.customerImage = Data.fbImageLink;
                            else
                                Data.customerImage = personalInfo.getString("customer_image");
                            Data.socialStatus = personalInfo.getInt("social_status");
                            Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
                            Data.redeem_counter=personalInfo.getInt("redeem_count");
                            if(!personalInfo.isNull("referral_code")){
                                Data.referral_code = personalInfo.getString("referral_code");
                                InviteFriends.ReferralCode  = Data.referral_code;
                            }
                            // Persists the session as a Facebook login, including id, token, name
                            // and username, so the Facebook values stored in "MyPref" match this
                            // login.
                            SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("app_access_token", "" + Data.appAccessToken);
                            editor.putString("user_email", Data.userEmail);
                            editor.putString("login_via", "facebook");
                            editor.putString("facebook_id", Data.fbId);
                            editor.putString("facebook_access_token", Data.fbAccessToken);
                            editor.putString("facebook_name", Data.fbName);
                            editor.putString("facebook_username", Data.fbUserName);
                            editor.commit();

                            JSONParserClass.parseNearby(jObj);


                                dataFetched = true;

                            InviteFriends.inviteMessage = jObj.getString("message");

                            // invite_screen is optional; when present, it sets the InviteFriends
                            // text.
                            if(!jObj.isNull("invite_screen")) {

                                InviteFriends.inviteText = jObj.getString("invite_screen");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ApiCalls.dialogPopup(LoginActivity.this, "Server error. Please try again later.");
                    }
                    Data.dismissLoadingDialog();
                    // Cleared after either branch, so showSettingsAlert can appear again once the
                    // server has replied.
                    facebookApiStarted = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    facebookApiStarted = false;
                    ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
                }
            });
        } else {
            // Offline: the Facebook profile was fetched, but the server login is dropped and the
            // flag is released.
            facebookApiStarted = false;
            ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ASSL.closeActivity(frame);
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each onStart opens an analytics session with the key from Data and logs "Application
        // started"; onStop ends it, so sessions match the time the screen is visible.
        FlurryAgent.onStartSession(this, Data.flurryKey);
        FlurryAgent.onEvent("Application started");

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }



    /**
     * Resends the email login together with the OTP code. Errors are chosen by the numeric "flag":
     * 400 and 402 show fixed messages, 401 logs the user out through HomeActivity, and 403 shows
     * the server's own text, with a friendlier wording for an incorrect code.
     */
    public void sendOTPValuesEmailLogin(String otpStr) {

        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {

            Data.showLoadingDialog(this, "Loading...");

            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            String uniqueId = DeviceUniqueID.getUniqueId(LoginActivity.this);

            // Reuses the country and version fields filled by an earlier getAppVersion or
            // emailLogin call, together with Data.userEmail, which was set when the server asked
            // for the OTP.
            RestClient.getApiService(this).otpVerification(otpStr, Data.userEmail, "" + Data.longitude, "" + Data.latitude, prefs.getString(PROPERTY_REG_ID, ""), countryCode, appVersion, osVersion, Build.MANUFACTURER + Build.MODEL, "1", uniqueId, new Callback<String>() {
                private JSONObject jObj;

                @Override
                public void success(String s, retrofit.client.Response response) {

                    try {
                        jObj = new JSONObject(s);
                        if (!jObj.isNull("error")) {
                            int flag = jObj.getInt("flag");
                            if (flag == 400)
                                ApiCalls.dialogPopup(LoginActivity.this, "Oops! Something went wrong. Please try again later.");
                            else if (flag == 401)
                                HomeActivity.logoutUser(LoginActivity.this);
                            else if (flag == 402)
                                ApiCalls.dialogPopup(LoginActivity.this, "Your request cannot be executed. Please try again later.");
                            else if (flag == 403) {
                                String message = jObj.getString("error");
                                if (message.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Incorrect verification code".toLowerCase(Locale.getDefault())))
                                    ApiCalls.dialogPopup(LoginActivity.this, "Incorrect verification code. Please try again later");
                                else
                                    ApiCalls.dialogPopup(LoginActivity.this, message);
                            } else
                                ApiCalls.dialogPopup(LoginActivity.this, "Some error occurred. Please try again later");
                        } else {
                                JSONObject personalInfo = jObj.getJSONObject("personal_data");
                            if(jObj.has("popup")){

                                SharedPreferences.Editor editor = prefs.edit();
                                // Only the "popup" object is cached here, unlike emailLogin, which
                                // caches the whole reply.
                                editor.putString("cacheUpdateVersion", jObj.getJSONObject("popup").toString());
                                editor.commit();
                            }
                            Data.appAccessToken = personalInfo.getString("customer_access_token");
                            Data.customerId = personalInfo.getString("customer_id");
                            Data.allNotifStatus = personalInfo.getString("push_status");
                            Data.customerName = personalInfo.getString("customer_name");
                                Data.customerImage = personalInfo.getString("customer_image");
                            Data.socialStatus = personalInfo.getInt("social_status");
                            Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
                            Data.redeem_counter=personalInfo.getInt("redeem_count");
                            // referral_code is read without a null check, so a reply without it
                            // goes to the catch and shows "Server error" before dataFetched is
                            // raised.
                            Data.referral_code = personalInfo.getString("referral_code");
                            InviteFriends.ReferralCode  = Data.referral_code;

                            SharedPreferences pref =getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("app_access_token", "" + Data.appAccessToken);
                            editor.putString("user_email", Data.userEmail);
                            editor.putString("login_via", "email");
                            editor.putString("facebook_id", "");
                            editor.putString("facebook_access_token", "");
                            editor.putString("facebook_name", "");
                            editor.commit();


                            // The verified email is saved to the local Database, which is where
                            // onCreate loads the autocomplete suggestions from.
                            Database database = new Database(LoginActivity.this);
                            database.insertEmail(Data.userEmail);
                            database.close();

                            JSONParserClass.parseNearby(jObj);


                                dataFetched = true;

                            InviteFriends.inviteMessage = jObj.getString("message");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ApiCalls.dialogPopup(LoginActivity.this, "Server error. Please try again later.");
                    }

                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
                }
            });
        } else
            ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
    }

    /**
     * Resends the Facebook login with the OTP code and matches the error text exactly, ignoring
     * case. On success it stores the session as a Facebook login, saves the email for
     * autocomplete, and raises dataFetched.
     */
    public void sendOTPValuesFacebookLogin(String otpStr) {

        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {

            Data.showLoadingDialog(this, "Loading...");

            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            String uniqueId = DeviceUniqueID.getUniqueId(LoginActivity.this);
            RestClient.getApiService(this).FbloginWithOtp(Data.fbId, "", prefs.getString(PROPERTY_REG_ID, ""), "" + Data.longitude, "" + Data.latitude, countryCode, osVersion, appVersion, "", "1", Data.fbName, Data.userEmail, Data.fbAccessToken, "", otpStr, "0", uniqueId, Build.MANUFACTURER + Build.MODEL, new Callback<String>() {
                @Override
                public void success(String s, retrofit.client.Response response) {
                    try {
                        JSONObject jObj = new JSONObject(s);
                        if (!jObj.isNull("error")) {
                            String errorMessage = jObj.getString("error");

                            if ("Some parameter missing".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Some internal error occured. Try restarting the application.");
                            } else if ("Incorrect verification code".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Incorrect verification code.");
                            } else if ("Something went wrong".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                ApiCalls.dialogPopup(LoginActivity.this, "Something went wrong. Try again later.");
                            } else
                                ApiCalls.dialogPopup(LoginActivity.this, "Server error. Please try again later.");
                        } else {

                            // Unlike the other success paths, this one does not read redeem_count
                            // or referral_code, so those Data fields keep their earlier values.
                            JSONObject personalInfo = jObj.getJSONObject("personal_data");

                            if(jObj.has("popup")){

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("cacheUpdateVersion", jObj.getJSONObject("popup").toString());
                                editor.commit();

                            }
                            Data.appAccessToken = personalInfo.getString("customer_access_token");
                            Data.customerId = personalInfo.getString("customer_id");
                            Data.allNotifStatus = personalInfo.getString("push_status");
                            Data.customerName = personalInfo.getString("customer_name");
                                Data.customerImage = personalInfo.getString("customer_image");
                            Data.socialStatus = personalInfo.getInt("social_status");
                            Data.broadcastStatus = personalInfo.getInt("broadcast_feed");


                            SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("app_access_token", "" + Data.appAccessToken);
                            editor.putString("user_email", Data.userEmail);
                            editor.putString("login_via", "facebook");
                            editor.putString("facebook_id", Data.fbId);
                            editor.putString("facebook_access_token", Data.fbAccessToken);
                            editor.putString("facebook_name", Data.fbName);
                            editor.putString("facebook_username", Data.fbUserName);
                            editor.commit();

                            Database database = new Database(LoginActivity.this);
                            database.insertEmail(Data.userEmail);
                            database.close();

                            JSONParserClass.parseNearby(jObj);

                                dataFetched = true;

                            InviteFriends.inviteMessage = jObj.getString("message");

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ApiCalls.dialogPopup(LoginActivity.this, "Server error. Please try again later.");
                    }
                    Data.dismissLoadingDialog();
                }

                @Override
                public void failure(RetrofitError error) {
                    Data.dismissLoadingDialog();
                    ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
                }
            });
        } else
            ApiCalls.dialogNoNetPopup(LoginActivity.this, Data.errorMessage);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        if (hasWindowFocus && dataFetched) {
                dataFetched = false;
                Intent intent =new Intent(LoginActivity.this,UpcomingScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            overridePendingTransition(R.anim.right_in_anim, R.anim.right_out_anim);
        }
    }
   /**
    * Writes the response to "<prefix>.txt" in the external storage root; for example, prefix
    * "login" writes "login.txt". The old file is deleted first, and any exception is only printed.
    */
   static void writeJSONToFile(String response, String filePrefix){
        try{
            String filename = Environment.getExternalStorageDirectory()
                    + "/" + filePrefix + ".txt";
            File oldFile = new File(filename);
            oldFile.delete();
            File file = new File(filename);
            FileWriter writer = new FileWriter(file);
            writer.append(""+response);
            writer.flush();
            writer.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytesRead filled in each
     * pass. Neither stream is closed here, so the caller owns both.
     */
    @SuppressWarnings("unused")
	public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Shows a full-screen, non-cancelable update dialog over the given activity. OK opens this
     * app's store page and finishes the activity. Cancel only dismisses the dialog, unless isForce
     * is 1, in which case it finishes the activity and logs the user out.
     */
    static void appUpdatePopup(String title, String message, final int isForce, final Activity activity){
        try {
            final Dialog dialog = new Dialog(activity,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            dialog.setContentView(R.layout.custom_message_dialog);

            FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.rv);
            new ASSL(activity, frameLayout, 1184, 720, true);
            dialog.getWindow().getAttributes().dimAmount = 0.6f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView textHead = (TextView) dialog.findViewById(R.id.textHead);
            textHead.setTypeface(Data.mediumFont(activity));
            TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
            textMessage.setTypeface(Data.lightFont(activity));
            // The message scrolls inside the view once it is taller than 800 scaled by
            // ASSL.Yscale().
            textMessage.setMovementMethod(new ScrollingMovementMethod());
            textMessage.setMaxHeight((int)(800f*ASSL.Yscale()));
            textHead.setText(title);
            textMessage.setText(message);

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            btnOk.setTypeface(Data.mediumFont(activity));
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            btnCancel.setTypeface(Data.mediumFont(activity));
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(isForce==1){
                        activity.finish();
                       HomeActivity.logoutUser(activity);
                    }


                }
            });
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="+"product.clicklabs.bistrocustomerapp"));
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    @Override
    public void setMessage(String sender, String message) {
        try{

            // Splits the SMS text on single spaces and takes the ninth word (index 8) as the code;
            // for example, "a b c d e f g h 4821" gives "4821". A shorter message throws, and the
            // empty catch ignores it, so the field is left unchanged.
            String[] arr = message.split("\\ ");
            etCode.setText(arr[8]);
            btnConfirm.performClick();


        }catch (Exception e){

        }

    }

    @Override
    public void onLocationChanged(Location location, int priority) {

        Data.latitude = location.getLatitude();
        Data.longitude = location.getLongitude();

    }
}
