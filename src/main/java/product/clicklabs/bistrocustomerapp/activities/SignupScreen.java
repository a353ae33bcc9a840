/*
 * Runs the customer sign-up screen. It checks the name, email, phone and password fields, lets an
 * email user choose, photograph and square-crop a profile picture, and sends the details either as
 * a multipart email signup or as a Facebook login. A successful email signup, or a Facebook reply
 * asking for an OTP, opens OTPVerificationScreen for a result; the result's "phone" extra is
 * written back into the phone field. State is shared through the static Data holder (location,
 * email, phone, Facebook details, session data) and the "MyPref" preferences, which also keep the
 * GCM device token and the app version it was stored under. mFileTemp is the one image file reused
 * by the camera, gallery and crop steps, so it must be assigned before any of them start.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.common.Database;
import product.clicklabs.bistrocustomerapp.common.JSONParserClass;
import product.clicklabs.bistrocustomerapp.config.Config;
import product.clicklabs.bistrocustomerapp.interfaces.SMSSetter;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.DeviceUniqueID;
import product.clicklabs.bistrocustomerapp.utils.IncomingSmsReceiver;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;
import product.clicklabs.bistrocustomerapp.utils.RoundImageView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import rmn.androidscreenlibrary.ASSL;

/**
 * Implements SMSSetter so IncomingSmsReceiver can pass SMS text into setMessage, and
 * LocationUpdate so each location fix lands in Data.latitude and Data.longitude.
 */
public class SignupScreen extends Activity implements SMSSetter, LocationUpdate {

    /**
     * Compared case-insensitively with "facebook" in onCreate, in the signup click and in the
     * profile image click. Any other value, including this default, takes the email path, which
     * has an editable email field and a selectable photo.
     */
    static String loginMode = "email";

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
     * must stay distinct. REQUEST_USER_PHONENUMBER is the code used when opening
     * OTPVerificationScreen.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
    public static final int REQUEST_USER_PHONENUMBER = 0x4;


    FrameLayout frameLayout;
    EditText etUsername, etEmail, etPassword, etRetypePassword, etPhoneNumber, etpromocode;
    Button btnSignup, name_cross, id_cross, pass_cross, phn_cross, cnfrm_cross, promo_cross,crossbtn;
    /**
     * Reset in onCreate and set to true only after the Facebook OTP login has stored the session.
     */
    boolean dataFetched = false;
    GoogleCloudMessaging gcm;
    RoundImageView profileImage;
    TextView textHead, textWait, loginText, beforeBackToLoginText, extraTextForScroll, invalidOtp;
    Button btncall;
    /**
     * Used only by setMessage: the code taken from an SMS goes into etCode, and then btnConfirm is
     * clicked.
     */
    static Button btnConfirm;
    Dialog confirmationDialog;
    SharedPreferences prefs;
    static EditText etCode;
    /**
     * The scratch image file shared by the camera, gallery-copy and crop steps, and uploaded as
     * the signup file part. It sits in external storage when that is mounted, otherwise in the
     * app's files directory.
     */
    public File mFileTemp;
    String state;
    /**
     * Becomes true only when the crop step returns a path. sendSignupValuesEmailLogin turns it
     * into imageFlag 1, otherwise 0.
     */
    boolean imageTaken = false;
    /**
     * Holds the device locale's country name shown in the default language (for an en_IN locale,
     * "India"), not an ISO code. It is sent as the country parameter.
     */
    String countryCode = "";
    RelativeLayout mainRelative;
    /**
     * The package versionCode as decimal text, so versionCode 12 gives "12". osVersion holds
     * Build.VERSION.RELEASE.
     */
    String appVersion = "";
    String osVersion = "";
    String regid;
    /**
     * Keys in "MyPref" for the GCM registration id and the versionCode it was saved with.
     * getRegistrationId treats a version mismatch as having no id.
     */
    String PROPERTY_REG_ID = "device_token";
    /**
     * Request code given to the Play services error dialog in checkPlayServices.
     */
    int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    String PROPERTY_APP_VERSION = "app_id";
    /**
     * Matches exactly ten digits whose first digit is 7, 8 or 9. "9876543210" passes; "1234567890"
     * and "98765432101" fail. checkString applies it to the typed digits before "+91" is added.
     */
    String regexExpression = "^[789]\\d{9}$";
    String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInst) {
        super.onCreate(savedInst);

        setContentView(R.layout.signup_screen);

        frameLayout = (FrameLayout) findViewById(R.id.rv);
        new ASSL(SignupScreen.this, frameLayout, 1184, 720, true);

        // Both flags start false each time the screen is created, so no picture is flagged for
        // upload until a new crop completes.
        dataFetched = false;
        imageTaken = false;

        // Makes this activity the static target that IncomingSmsReceiver hands SMS text to (see
        // setMessage).
        IncomingSmsReceiver.smsSetter = this;

        // prefs is the "MyPref" store that the GCM helpers and the signup callbacks also use, so
        // it must be set before any of them run.
        prefs = getGCMPreferences(SignupScreen.this);

        extraTextForScroll = (TextView) findViewById(R.id.extraTextForScroll);

        beforeBackToLoginText = (TextView) findViewById(R.id.beforeBackToLoginText);
        beforeBackToLoginText.setTypeface(Data.mediumFont(getApplicationContext()));
        loginText = (TextView) findViewById(R.id.loginText);
        loginText.setTypeface(Data.mediumFont(getApplicationContext()));

        btnSignup = (Button) findViewById(R.id.btnSignup);
        btnSignup.setTypeface(Data.mediumFont(getApplicationContext()));
        etUsername = (EditText) findViewById(R.id.etUsername);
        etUsername.setTypeface(Data.mediumFont(getApplicationContext()));
        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setTypeface(Data.mediumFont(getApplicationContext()));
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        etPhoneNumber.setTypeface(Data.mediumFont(getApplicationContext()));
        etPassword = (EditText) findViewById(R.id.etPassword);
        etPassword.setTypeface(Data.mediumFont(getApplicationContext()));
        etRetypePassword = (EditText) findViewById(R.id.etRetypePassword);
        etRetypePassword.setTypeface(Data.mediumFont(getApplicationContext()));
        etpromocode = (EditText) findViewById(R.id.etPromocode);
        etpromocode.setTypeface(Data.mediumFont(getApplicationContext()));


        name_cross = (Button) findViewById(R.id.name_cross);
        id_cross = (Button) findViewById(R.id.id_cross);
        pass_cross = (Button) findViewById(R.id.pass_cross);
        phn_cross = (Button) findViewById(R.id.phn_cross);
        cnfrm_cross = (Button) findViewById(R.id.cnfrm_cross);
        promo_cross = (Button) findViewById(R.id.promo_cross);
        mainRelative = (RelativeLayout) findViewById(R.id.mainRelative);


        // Each cross button empties its field and moves the cursor to 0. The field's TextWatcher
        // below then hides the button, because the length has become 0.
        promo_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etpromocode.setText("");
                etpromocode.setSelection(0);
            }
        });

        id_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.setText("");
                etEmail.setSelection(0);
            }
        });

        pass_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPassword.setText("");
                etPassword.setSelection(0);
            }
        });

        name_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etUsername.setText("");
                etUsername.setSelection(0);
            }
        });

        phn_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPhoneNumber.setText("");
                etPhoneNumber.setSelection(0);

            }
        });
        cnfrm_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etRetypePassword.setText("");
                etRetypePassword.setSelection(0);

            }
        });

        // Tapping the background hides the soft keyboard for whichever view has focus. With
        // nothing focused there is no window token to use, so the call is skipped.
        mainRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        profileImage = (RoundImageView) findViewById(R.id.profileImage);
        // If the lookup fails, appVersion, osVersion and countryCode stay empty strings, and the
        // signup requests send them that way.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = "" + pInfo.versionCode;
            osVersion = Build.VERSION.RELEASE;
            countryCode = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
        } catch (Exception e) {
        }

        // Each TextWatcher shows its field's cross button while the field has text. It hides the
        // button (INVISIBLE, so its space is kept) when the field is empty, whether the change
        // came from typing, setText or a cross tap.
        etRetypePassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etRetypePassword.getText().length() > 0) {
                    cnfrm_cross.setVisibility(View.VISIBLE);
                } else {
                    cnfrm_cross.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etUsername.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etUsername.getText().length() > 0) {
                    name_cross.setVisibility(View.VISIBLE);
                } else {
                    name_cross.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etpromocode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etpromocode.getText().length() > 0) {
                    promo_cross.setVisibility(View.VISIBLE);
                } else {
                    promo_cross.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        etPhoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etPhoneNumber.getText().length() > 0) {
                    phn_cross.setVisibility(View.VISIBLE);
                } else {
                    phn_cross.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etPassword.getText().length() > 0) {
                    pass_cross.setVisibility(View.VISIBLE);
                } else {
                    pass_cross.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        etEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etEmail.getText().length() > 0) {
                    id_cross.setVisibility(View.VISIBLE);
                } else {
                    id_cross.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Leaving a field clears any error shown on it, so an error set by the signup check lasts
        // only while that field has focus.
        etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    etUsername.setError(null);
            }
        });

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    etEmail.setError(null);
            }
        });
        etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    etPhoneNumber.setError(null);
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    etPassword.setError(null);
            }
        });
        etRetypePassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    etRetypePassword.setError(null);
            }
        });
        etpromocode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    etpromocode.setError(null);
            }
        });

        // Checks the form in a fixed order and stops at the first field that fails, focusing it
        // and showing an error. Only a fully valid form reaches a network request.
        btnSignup.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                String emailId = etEmail.getText().toString().trim();
                String userPromocode = etpromocode.getText().toString().trim();
                boolean noFbEmail = false;
                if ("facebook".equalsIgnoreCase(loginMode) && emailId.equalsIgnoreCase("")) {
                    emailId = "n@n.c";
                    noFbEmail = true;
                }

                // The username checks use the raw text, so leading or trailing spaces count. The
                // pattern allows only letters and spaces: "Ravi Kumar" passes, "Ravi2" fails.
                if ("".equalsIgnoreCase(etUsername.getText().toString())) {
                    etUsername.requestFocus();
                    etUsername.setError("Username required");
                } else if (!etUsername.getText().toString().matches("[a-zA-Z ]+")) {
                    etUsername.requestFocus();
                    etUsername.setError("Invalid username");
                } else if ("".equalsIgnoreCase(emailId)) {
                    etEmail.requestFocus();
                    etEmail.setError("Email required");
                } else if ("".equalsIgnoreCase(etPhoneNumber.getText().toString())) {
                    etPhoneNumber.requestFocus();
                    etPhoneNumber.setError("Phone number required");
                } else if (etPhoneNumber.getText().length() < 10) {
                    etPhoneNumber.requestFocus();
                    etPhoneNumber.setError("Please enter a valid phone number");
                } else if ("".equalsIgnoreCase(etPassword.getText().toString().trim())) {
                    etPassword.requestFocus();
                    etPassword.setError("Password required");
                } else if ("".equalsIgnoreCase(etRetypePassword.getText().toString().trim())) {
                    etRetypePassword.requestFocus();
                    etRetypePassword.setError("Retype password");
                } else if (etPassword.getText().toString().trim().length() < 6) {
                    etPassword.requestFocus();
                    etPassword.setError("Password must be of atleast six characters.");
                } else if (!etPassword.getText().toString().trim().equals(etRetypePassword.getText().toString().trim())) {
                    etRetypePassword.requestFocus();
                    etRetypePassword.setError("Passwords do not match");
                } else {
                    String userName = etUsername.getText().toString();
                    try {
                        // Upper-cases only the first character, so "ravi kumar" becomes "Ravi
                        // kumar". The name is non-empty at this point, and the catch keeps a
                        // substring failure from stopping the signup.
                        userName = userName.substring(0, 1).toUpperCase() + userName.substring(1, userName.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The country prefix is added to the typed digits, so "9876543210" is sent as
                    // "+919876543210".
                    String userPhoneNumber = "+91" + etPhoneNumber.getText().toString();
                    String userPassword = etPassword.getText().toString().trim();


                    // The format checks run after the required-field checks: first isEmailValid on
                    // the address (possibly the substituted one), then checkString on the digits
                    // without the prefix.
                    if (isEmailValid(emailId)) {
                        if (checkString(etPhoneNumber.getText().toString())) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus()
                                    .getWindowToken(), 0);
                            if ("facebook".equalsIgnoreCase(loginMode)) {
                                // The substituted address is emptied again, so a Facebook user
                                // without an email gets an empty Data.userEmail.
                                if (noFbEmail) {
                                    emailId = "";
                                }
                                // Data.userEmail is set before the request because both request
                                // methods read the email from Data, not from a parameter.
                                Data.userEmail = emailId;
                                Data.userPhoneNumber = userPhoneNumber;
                                sendSignupValuesFBLogin(userPassword, userName, userPhoneNumber, userPromocode);
                            } else {
                                Data.userEmail = emailId;
                                Data.userPhoneNumber = userPhoneNumber;

                                sendSignupValuesEmailLogin(userPassword, userName, userPhoneNumber, userPromocode);
                            }
                        } else {
                            etPhoneNumber.requestFocus();
                            etPhoneNumber.setError("Please enter a valid phone number");
                        }
                    } else {
                        etEmail.requestFocus();
                        etEmail.setError("Invalid email id");
                    }
                }


            }
        });

        etpromocode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Masking with IME_MASK_ACTION keeps only the action bits. Done on the promo field
                // acts as a Signup click. Returning true consumes every action, so Next and all
                // others do nothing on this field.
                int result = actionId & EditorInfo.IME_MASK_ACTION;
                switch (result) {
                    case EditorInfo.IME_ACTION_DONE:
                        btnSignup.performClick();
                        break;

                    case EditorInfo.IME_ACTION_NEXT:
                        break;

                    default:
                }

                return true;
            }
        });

        // Opens LoginActivity and finishes this screen, with the same slide transition that
        // onBackPressed uses.
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                SignupScreen.this.finish();
                SignupScreen.this.overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
            }
        });

        final View activityRootView = findViewById(R.id.mainLinear);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                // heightDiff is the root view height minus the visible frame height. For example,
                // 1280 - 780 = 500 pixels when something covers the bottom of the window.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);


                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    // While the gap is large, the spacer view extraTextForScroll gets a fixed
                    // height scaled by ASSL.Yscale(), giving the form room to scroll above the
                    // covered area. It collapses to 0 when the gap closes.
                    ViewGroup.LayoutParams params = extraTextForScroll.getLayoutParams();
                    params.height = (int) (470 * ASSL.Yscale());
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


        // The email field starts locked. Facebook mode fills the email and name from Data and
        // keeps the field locked, while email mode clears it and makes it editable again. The
        // cursor is moved to the end of the prefilled name.
        try {
            etEmail.setClickable(false);
            etEmail.setFocusable(false);
            etEmail.setFocusableInTouchMode(false);
            if ("facebook".equalsIgnoreCase(loginMode)) {
                etEmail.setText(Data.userEmail);
                etUsername.setText(Data.fbName);
                etEmail.setClickable(false);
                etEmail.setFocusable(false);
                etEmail.setFocusableInTouchMode(false);
                etUsername.setSelection(etUsername.getText().length());
            } else {
                etEmail.setText("");
                etEmail.setClickable(true);
                etEmail.setFocusable(true);
                etEmail.setFocusableInTouchMode(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Photo selection is offered only in email mode. mFileTemp is chosen again on each tap
        // from the current storage state, external when mounted and otherwise the app files
        // directory, before the source chooser appears.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"facebook".equalsIgnoreCase(loginMode)) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                    } else {
                        mFileTemp = new File(getFilesDir(), "temp.jpg");
                    }
                    selectImagePopup(SignupScreen.this);
                }
            }
        });

        // In Facebook mode the profile picture is loaded from Data.fbImageLink when the link is
        // not empty. An exception from that check or the load is only logged.
        if ("facebook".equalsIgnoreCase(loginMode)) {
            try {
                if (!Data.fbImageLink.equalsIgnoreCase("")) {
                    ImageLoader.getInstance().displayImage(Data.fbImageLink, profileImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Chooses the starting mFileTemp and creates the file if it does not exist, so the
        // multipart signup has a file to attach even when no photo is taken.
        state = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        } else {
            mFileTemp = new File(getFilesDir(), "temp.jpg");
        }
        if (!mFileTemp.exists()) {
            mFileTemp = getTempImageFile();
        }




    }


    /**
     * Returns true only when the whole string matches regexExpression, because String.matches
     * requires a full match.
     */
    private boolean checkString(String str) {
        return str.matches(regexExpression);

    }

    /**
     * Creates the file at mFileTemp if it does not exist and returns the same File object. An
     * IOException is only logged, so the returned File may still not exist on disk.
     */
    public File getTempImageFile() {
        try {
            mFileTemp.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mFileTemp;
    }

    /**
     * Shows a full-screen chooser dialog, dimmed 0.6 behind it, that neither back nor an outside
     * touch can close; only its three buttons do. Camera and Gallery dismiss the dialog first and
     * then start the matching activity for a result.
     */
    public void selectImagePopup(final Context mContext) {
        try {
            final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            dialog.setContentView(R.layout.selectimage_pop);
            FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.rv);
            new ASSL(SignupScreen.this, frameLayout, 1184, 720, true);
            dialog.getWindow().getAttributes().dimAmount = 0.6f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView textHead = (TextView) dialog.findViewById(R.id.textHead); textHead.setTypeface(Data.mediumFont(mContext));
            textHead.setText("Select Image From:");

            Button cameraBtn = (Button) dialog.findViewById(R.id.b1); cameraBtn.setTypeface(Data.mediumFont(mContext));
            cameraBtn.setText("Camera");
            cameraBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    takePicture();

                }
            });

            Button galleryBtn = (Button) dialog.findViewById(R.id.b2);
            galleryBtn.setText("Gallery");
            galleryBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    openGallery();
                }
            });


            Button cancelBtn = (Button) dialog.findViewById(R.id.b3); galleryBtn.setTypeface(Data.mediumFont(mContext));cancelBtn.setTypeface(Data.mediumFont(mContext));
            cancelBtn.setText("Cancel");
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            dialog.show();


        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The camera is told to write into mFileTemp only when external storage is mounted; otherwise
     * EXTRA_OUTPUT is null. Either way, the result handler then crops mFileTemp. If no camera app
     * exists, the ActivityNotFoundException is ignored and nothing happens.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri mImageCaptureUri = null;
            state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(mFileTemp);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);

            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Any picked image comes back as REQUEST_CODE_GALLERY, where its content is copied into
     * mFileTemp.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    /**
     * Opens CropImage on mFileTemp's path with aspectX and aspectY both 1, so the crop is square.
     * The cropped image's path comes back under REQUEST_CODE_CROP_IMAGE.
     */
    private void startCropImage() {

        Intent intent = new Intent(SignupScreen.this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte input is written as 1024, 1024
     * and 452 bytes. Neither stream is closed here, so callers must close both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Bitmap bitmap;
        // Cancelled or failed results are ignored, and super is not
        // called for them either.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Gallery result: the picked image is copied from its content URI into mFileTemp,
                // so the crop always works on the same file. Any failure, including a null data
                // Intent, is shown as a toast with the exception text, and no crop starts.
                case REQUEST_CODE_GALLERY:

                    try {
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();

                        startCropImage();

                    } catch (Exception e) {
                        try {
                            Toast.makeText(getApplicationContext(), "exp " + e, Toast.LENGTH_SHORT).show();
                        } catch (Exception toastException) {
                            toastException.printStackTrace();
                            return;
                        }
                    }

                    break;

                // Camera result: the photo is expected to be in mFileTemp already, so the crop
                // starts at once.
                case REQUEST_CODE_TAKE_PICTURE:
                    try {
                        startCropImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    break;

                // Crop result: a null path returns without flagging a picture. Otherwise
                // imageTaken is set before decoding, and a file that cannot be opened leaves the
                // bitmap null, which is then passed to the view.
                case REQUEST_CODE_CROP_IMAGE:
                    try {
                        String path = data.getStringExtra("image-path");
                        if (path == null) {

                            return;
                        }

                        imageTaken = true;
                        File f = new File(path);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = null;
                        // try-with-resources closes the file stream after decoding. Only
                        // FileNotFoundException is caught here; other failures go to the outer
                        // catch and return before super is called.
                        try (FileInputStream in = new FileInputStream(f)) {
                            bitmap = BitmapFactory.decodeStream(in, null, options);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        profileImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    break;

                // Result from OTPVerificationScreen: the "phone" extra has everything up to and
                // including its first "1" dropped, so "+919876543210" becomes "9876543210".
                case REQUEST_USER_PHONENUMBER:
                    try {
                        Bundle extras = data.getExtras();
                        String phoneNumber = extras.getString("phone");
                        etPhoneNumber.setText("" + phoneNumber.substring(phoneNumber.indexOf("1") + 1, phoneNumber.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;

            }

            // super is reached only when no case returned early.
            try {
                super.onActivityResult(requestCode, resultCode, data);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The shared Data.gps fetcher is created once, bound to this activity, and connected on
        // every resume. onPause calls destroy on it, so each connect is paired with a destroy.
        if (Data.gps == null) {
            Data.gps = new LocationFetcher(SignupScreen.this, 1000L, 1);
        }
        Data.gps.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Data.gps != null) {
            Data.gps.destroy();
        }
    }

    /**
     * Back always starts LoginActivity and finishes this screen, instead of returning to whatever
     * lies below on the back stack.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        SignupScreen.this.finish();
        SignupScreen.this.overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);

    }

    /**
     * Writes the bitmap as a quality-100 PNG to imageDir/temp.jpg in app-private storage and
     * returns the directory path, not the file path. A write failure is only logged, and the path
     * is still returned.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "temp.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }


    /**
     * Fetches a bitmap from urldisplay off the main thread. The shared loading dialog is shown
     * from onPreExecute until onPostExecute. A failed download gives null and leaves the view
     * unchanged.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
        RoundImageView bmImage;
        String urldisplay;

        public DownloadImageTask(RoundImageView bmImage, String url) {
            this.bmImage = bmImage;
            this.urldisplay = url;
        }

        @Override
        protected void onPreExecute() {
            Data.showLoadingDialog(SignupScreen.this, "Loading...");
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            if (result != null) {
                bmImage.setImageBitmap(result);
            }

        }
    }



    /*
     * Checks whether the given text is a valid email address.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Uses the platform's broad PHONE pattern, unlike checkString's ten-digit rule.
     */
    boolean isPhoneValid(CharSequence phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * resolution dialog under PLAY_SERVICES_RESOLUTION_REQUEST; any other error finishes this
     * activity. Both failures return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, SignupScreen.this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /*
     * Returns the shared preferences that hold the GCM registration data.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        // Returns the activity's own "MyPref" store, the same file the Facebook callbacks write
        // session data into.
        return getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    /**
     * Starts GcmRegistrationTask. The id it obtains is stored later from a background thread;
     * nothing is returned here.
     */
    private void registerInBackground() {
        new GcmRegistrationTask().execute("");
    }

    /*
     * Name - store registration id process Is used - for to to store
     * registration id Parameter passed - registration id
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saves the id together with the current versionCode, so getRegistrationId ignores it
        // after the versionCode changes.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Integer.parseInt(getAppVersion(context));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /*
     * Name - get app version process Is used - for to get app version of your
     * app Parameter passed - context
     */
    private String getAppVersion(Context context) {
        // Also refreshes the appVersion, osVersion and countryCode fields as a side effect.
        // Returns "" when the package lookup fails.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = "" + packageInfo.versionCode;
            osVersion = Build.VERSION.RELEASE;
            countryCode = getApplicationContext().getResources().getConfiguration().locale.getDisplayCountry(Locale.getDefault());
            return appVersion;
        } catch (Exception e) {
            return "";
        }
    }

    /*
     * Name - get registration id process Is used - for to get registration id
     * Parameter passed - context
     */
    private String getRegistrationId(Context context) {

        // Returns "" when no id is stored or when the stored versionCode differs from the current
        // one; an id saved under 12 is ignored once the app is at 13. The Integer.MIN_VALUE
        // default makes a missing stored version count as a mismatch.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = Integer.parseInt(getAppVersion(context));
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }


    /**
     * When offline, only the no-network popup is shown. When online, it shows the loading dialog,
     * copies the latest fix from Data.gps into Data.latitude and Data.longitude, and posts a
     * multipart signup whose email comes from Data.userEmail. Both callbacks dismiss the loading
     * dialog.
     */
    public void sendSignupValuesEmailLogin(String userPassword, String userName, String userPhoneNumber, String userPromocode) {
        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {

            Data.showLoadingDialog(SignupScreen.this, "Loading...");

            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            String uniqueId = DeviceUniqueID.getUniqueId(SignupScreen.this);
            // The file part is always sent, even without a picture; imageFlag tells the server
            // whether the file holds a chosen image (1) or not (0).
            TypedFile typedFile = new TypedFile("image/*", mFileTemp);
            int imageFlag;
            if (imageTaken) {
                imageFlag = 1;
            } else {
                imageFlag = 0;
            }
            Log.e("value of typoed file is", "" + typedFile);


            // The token is read before any registration attempt. A registration started below
            // finishes asynchronously and is stored for later requests, while this request sends
            // deviceToken as read here, which may be empty.
            String deviceToken = prefs.getString(PROPERTY_REG_ID, "");
            if (deviceToken.equalsIgnoreCase("")) {
                if (checkPlayServices()) {
                    gcm = GoogleCloudMessaging.getInstance(SignupScreen.this);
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

            // Manufacturer and model are joined with no separator, so "Samsung" and "SM-G900" give
            // "SamsungSM-G900".
            String deviceInfo = android.os.Build.MANUFACTURER + android.os.Build.MODEL;


            // The arguments are positional, so their order must follow the Signup method of the
            // API service. The fixed "1" and the imageFlag text go in their own slots, and the
            // file part comes last, before the callback.
            RestClient.getApiService(SignupScreen.this).Signup(new TypedString(Data.userEmail), new TypedString(userPassword),
                    new TypedString("" + Data.longitude), new TypedString("" + Data.latitude),
                    new TypedString(deviceToken), new TypedString(countryCode), new TypedString(appVersion),
                    new TypedString(osVersion), new TypedString(deviceInfo), new TypedString("1"),
                    new TypedString(userName), new TypedString(userPhoneNumber), new TypedString(userPromocode),
                    new TypedString(uniqueId), new TypedString(imageFlag + ""), typedFile, new Callback<String>() {

                        private JSONObject jObj;

                        @Override
                        public void success(String s, Response response) {
                            try {
                                jObj = new JSONObject(s);

                                // Only a reply with an "error" key is acted on. With a "flag": 400
                                // and 402 show fixed messages, 401 logs the user out, 403 shows
                                // the server message with a login option, and other flags show the
                                // server message. Without a "flag", the signup moves on to OTP
                                // verification.
                                if (!jObj.isNull("error")) {
                                    String errorMessage = jObj.getString("error");
                                    if (!jObj.isNull("flag")) {
                                        int flag = jObj.getInt("flag");
                                        if (flag == 400) {
                                            ApiCalls.dialogPopup(SignupScreen.this, "Oops! Something went wrong. Please try again later.");
                                        } else if (flag == 401) {
                                            HomeActivity.logoutUser(SignupScreen.this);
                                        } else if (flag == 402) {
                                            ApiCalls.dialogPopup(SignupScreen.this, "Your request cannot be executed. Please try again later.");
                                        } else if (flag == 403) {
                                            ApiCalls.dialogOkLoginPopup(SignupScreen.this, errorMessage);
                                        } else {
                                            ApiCalls.dialogPopup(SignupScreen.this, errorMessage);
                                        }

                                    } else {
                                        // The phone typed here is used unless the reply has
                                        // "phone", which is taken with all whitespace removed. A
                                        // "sign_up" flag is saved before OTPVerificationScreen
                                        // opens for a REQUEST_USER_PHONENUMBER result.
                                        Data.userPhoneNumber = userPhoneNumber;
                                        if (!jObj.isNull("phone")) {
                                            Data.userPhoneNumber = jObj.getString("phone").replaceAll("\\s+", "");
                                        }
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("sign_up", true);
                                        editor.commit();

                                        Intent intent = new Intent(SignupScreen.this, OTPVerificationScreen.class);
                                        // The extra drops everything up to and including the first
                                        // "1", so "+919876543210" gives "9876543210". An empty
                                        // phone sends no extra.
                                        if (!Data.userPhoneNumber.equalsIgnoreCase(""))
                                            intent.putExtra("phone_number", Data.userPhoneNumber.substring(Data.userPhoneNumber.indexOf("1") + 1, Data.userPhoneNumber.length()));
                                        startActivityForResult(intent, REQUEST_USER_PHONENUMBER);
                                        SignupScreen.this.overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
                                    }
                                }

                            } catch (Exception exception) {
                                // JSON that cannot be parsed, or a missing key, shows a generic
                                // server error. The loading dialog is dismissed after either
                                // branch.
                                exception.printStackTrace();
                                ApiCalls.dialogPopup(SignupScreen.this, "Server error. Please try again later.");
                            }

                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogPopup(SignupScreen.this, "Server error. Please try again later.");
                        }
                    });
        } else {
            ApiCalls.dialogNoNetPopup(SignupScreen.this, Data.errorMessage);
        }
    }


    // Signs up or logs in a Facebook user; the server may ask for OTP verification
    public void sendSignupValuesFBLogin(String userPassword, String userName, String userPhoneNumber, String userPromoCode) {
        // Same online check, loading dialog and location refresh as the email signup, but the
        // parameters are plain strings and no picture is sent. The Facebook id, access token and
        // user name come from Data, as does the email.
        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {

            Data.showLoadingDialog(SignupScreen.this, "Loading...");

            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            String uniqueId = DeviceUniqueID.getUniqueId(SignupScreen.this);

            // The arguments are positional: the registration token from "MyPref", then longitude
            // before latitude as text, fixed "1", "" and "0" values in their slots, and finally
            // the device id, device model and promo code.
            RestClient.getApiService(SignupScreen.this).Fblogin(Data.fbId, userPassword, prefs.getString(PROPERTY_REG_ID, ""),
                    "" + Data.longitude, "" + Data.latitude, countryCode, osVersion, appVersion,
                    userPhoneNumber, "1", userName, Data.userEmail, Data.fbAccessToken, Data.fbUserName,
                    "", "0", uniqueId, android.os.Build.MANUFACTURER + android.os.Build.MODEL,
                    userPromoCode, new Callback<String>() {
                        private JSONObject jObj;

                        @Override
                        public void success(String s, Response response) {
                            try {
                                jObj = new JSONObject(s);
                                if (!jObj.isNull("error")) {
                                    String errorMessage = jObj.getString("error");

                                    // Errors are matched by lowercased text, ignoring case.
                                    // "please enter otp" is not treated as a failure: it takes the
                                    // same OTP path as the email signup, saving the phone and the
                                    // "sign_up" flag first.
                                    if ("Some parameter missing".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        ApiCalls.dialogPopup(SignupScreen.this, "Oops! Something went wrong. Please try again later.");

                                    } else if ("please enter otp".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        Data.userPhoneNumber = userPhoneNumber;
                                        if (!jObj.isNull("phone")) {
                                            Data.userPhoneNumber = jObj.getString("phone").replaceAll("\\s+", "");
                                        }
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("sign_up", true);
                                        editor.commit();

                                        Intent intent = new Intent(SignupScreen.this, OTPVerificationScreen.class);
                                        if (!Data.userPhoneNumber.equalsIgnoreCase(""))
                                            intent.putExtra("phone_number", Data.userPhoneNumber.substring(Data.userPhoneNumber.indexOf("1") + 1, Data.userPhoneNumber.length()));
                                        startActivityForResult(intent, REQUEST_USER_PHONENUMBER);
                                        SignupScreen.this.overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
                                    } else if ("Email is already registered with us".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        ApiCalls.dialogOkLoginPopup(SignupScreen.this, "Email is already registered. Please login to continue.");
                                    } else if ("Message sending failed".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        ApiCalls.dialogPopup(SignupScreen.this, "Message sending failed. Please check your phone number.");
                                    } else if ("Something went wrong".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                        ApiCalls.dialogPopup(SignupScreen.this, "Something went wrong. Try again later.");
                                    } else {
                                        // Any error text not listed above is shown with the login
                                        // option.
                                        ApiCalls.dialogOkLoginPopup(SignupScreen.this, "" + errorMessage);
                                    }
                                } else {
                                    try {
                                        jObj.getJSONObject("popup");
                                    } catch (Exception e) {


                                    }
                                    // A reply without "error" is a completed login. personal_data
                                    // fills the session fields in Data and the referral code in
                                    // InviteFriends; the Facebook identity and token are saved to
                                    // "MyPref"; JSONParserClass.parseNearby reads the rest of the
                                    // reply. A missing key throws to the catch below and shows the
                                    // server error.
                                    JSONObject personalInfo = jObj.getJSONObject("personal_data");

                                    Data.appAccessToken = personalInfo.getString("customer_access_token");
                                    Data.customerId = personalInfo.getString("customer_id");
                                    Data.allNotifStatus = personalInfo.getString("push_status");
                                    Data.customerName = personalInfo.getString("customer_name");
                                    Data.customerImage = personalInfo.getString("customer_image");

                                    SharedPreferences pref = SignupScreen.this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();

                                    Data.socialStatus = personalInfo.getInt("social_status");
                                    Data.broadcastStatus = personalInfo.getInt("broadcast_feed");
                                    Data.referral_code = personalInfo.getString("referral_code");
                                    InviteFriends.ReferralCode = Data.referral_code;
                                    editor.putString("customer_image", personalInfo.getString("customer_image"));
                                    editor.putString("app_access_token", "" + Data.appAccessToken);
                                    editor.putString("user_email", Data.userEmail);
                                    editor.putString("login_via", "facebook");
                                    editor.putString("facebook_id", Data.fbId);
                                    editor.putString("facebook_access_token", Data.fbAccessToken);
                                    // facebook_name is saved from the name typed on this screen,
                                    // not from Data.fbName.
                                    editor.putString("facebook_name", userName);
                                    editor.putString("facebook_username", Data.fbUserName);

                                    editor.commit();
                                    JSONParserClass.parseNearby(jObj);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                ApiCalls.dialogPopup(SignupScreen.this, "Server error. Please try again later.");
                            }

                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Unlike the email signup, a transport failure here shows the
                            // no-network popup.
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogNoNetPopup(SignupScreen.this, Data.errorMessage);
                        }
                    });
        } else {
            ApiCalls.dialogNoNetPopup(SignupScreen.this, Data.errorMessage);
        }
    }


    /**
     * Registers with GCM on a background thread using Config.getGCMId(), creating the gcm instance
     * if there is none, and saves the id through storeRegistrationId. An IOException leaves
     * nothing stored; the result text is only logged in onPostExecute.
     */
    private class GcmRegistrationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging
                            .getInstance(getApplicationContext());
                }
                regid = gcm.register(Config.getGCMId());

                msg = "Device registered, registration ID=" + regid;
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

    /**
     * Repeats the Facebook login with the OTP the user entered. It sends the current username and
     * Data.userEmail, while the password, phone and Facebook user name slots are sent empty.
     */
    public void sendOTPValuesFacebookLogin(String otpStr) {
        if (AppStatus.getInstance(getApplicationContext()).isOnline(getApplicationContext())) {

            Data.showLoadingDialog(SignupScreen.this, "Loading...");

            if (Data.gps != null) {
                Data.latitude = Data.gps.getLatitude();
                Data.longitude = Data.gps.getLongitude();
            }

            String uniqueId = DeviceUniqueID.getUniqueId(SignupScreen.this);

            RestClient.getApiService(SignupScreen.this).FbloginWithOtp(Data.fbId, "",
                    prefs.getString(PROPERTY_REG_ID, ""),
                    "" + Data.longitude, "" + Data.latitude, countryCode, osVersion, appVersion,
                    "", "1", etUsername.getText().toString(), Data.userEmail, Data.fbAccessToken, "",
                    otpStr, "0", uniqueId, android.os.Build.MANUFACTURER + android.os.Build.MODEL, new Callback<String>() {

                        private JSONObject jObj;

                        @Override
                        public void success(String s, Response response) {
                            try {
                                jObj = new JSONObject(s);
                                try {
                                    jObj = new JSONObject(s);
                                    // Error text is matched ignoring case; any text not listed
                                    // shows the generic server error.
                                    if (!jObj.isNull("error")) {
                                        String errorMessage = jObj.getString("error");
                                        if ("Some parameter missing".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                            ApiCalls.dialogPopup(SignupScreen.this, "Some internal error occured. Try restarting the application.");
                                        } else if ("Incorrect verification code".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                            ApiCalls.dialogPopup(SignupScreen.this, "Incorrect verification code. Please try again.");
                                        } else if ("Something went wrong".toLowerCase(Locale.getDefault()).equalsIgnoreCase(errorMessage.toLowerCase(Locale.getDefault()))) {
                                            ApiCalls.dialogPopup(SignupScreen.this, "Something went wrong. Try again later.");
                                        } else {
                                            ApiCalls.dialogPopup(SignupScreen.this, "Server error. Please try again later.");
                                        }

                                    } else {
                                        try {
                                            jObj.getJSONObject("popup");
                                        } catch (Exception e) {


                                        }

                                        // On success it stores the same session fields as
                                        // sendSignupValuesFBLogin except the referral code, with
                                        // facebook_name taken from the server's customer_name. It
                                        // also records the email in the local Database, sets
                                        // dataFetched and keeps the server "message" as the invite
                                        // text.
                                        JSONObject personalInfo = jObj.getJSONObject("personal_data");

                                        Data.appAccessToken = personalInfo.getString("customer_access_token");
                                        Data.customerId = personalInfo.getString("customer_id");
                                        Data.allNotifStatus = personalInfo.getString("push_status");
                                        Data.customerName = personalInfo.getString("customer_name");
                                        Data.customerImage = personalInfo.getString("customer_image");
                                        Data.socialStatus = personalInfo.getInt("social_status");
                                        Data.broadcastStatus = personalInfo.getInt("broadcast_feed");

                                        SharedPreferences pref = SignupScreen.this.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("app_access_token", "" + Data.appAccessToken);
                                        editor.putString("user_email", Data.userEmail);
                                        editor.putString("login_via", "facebook");
                                        editor.putString("customer_image", personalInfo.getString("customer_image"));
                                        editor.putString("facebook_id", Data.fbId);
                                        editor.putString("facebook_access_token", Data.fbAccessToken);
                                        editor.putString("facebook_name", Data.customerName);
                                        editor.putString("facebook_username", Data.fbUserName);


                                        editor.commit();

                                        // The email is kept in the local Database, which is closed
                                        // right after the insert.
                                        Database database = new Database(SignupScreen.this);
                                        database.insertEmail(Data.userEmail);
                                        database.close();

                                        JSONParserClass.parseNearby(jObj);
                                        dataFetched = true;

                                        // A reply without "message" throws here after the session
                                        // has already been saved, and the catch then shows a
                                        // server error.
                                        InviteFriends.inviteMessage = jObj.getString("message");

                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    ApiCalls.dialogPopup(SignupScreen.this, "Server error. Please try again later.");
                                }
                                Data.dismissLoadingDialog();

                            } catch (Exception exception) {
                                exception.printStackTrace();
                                ApiCalls.dialogPopup(SignupScreen.this, "Server error. Please try again later.");
                            }

                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogNoNetPopup(SignupScreen.this, Data.errorMessage);
                        }
                    });
        } else {
            ApiCalls.dialogNoNetPopup(SignupScreen.this, Data.errorMessage);
        }
    }


    /**
     * Hides the keyboard using etEmail's window token, which is the token of this activity's
     * window whichever field has focus. Failures are only logged.
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = null;
        try {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the keyboard on etEmail with SHOW_IMPLICIT, a request the system may ignore.
     * Failures are only logged.
     */
    public void showSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = null;
        try {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(etEmail, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ASSL.closeActivity receives the same root frameLayout that was passed to ASSL in
        // onCreate; after that, a garbage collection is requested.
        ASSL.closeActivity(frameLayout);
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens an analytics session keyed by Data.flurryKey and logs "Application started" on
        // every start. onStop ends the session, so each start is paired with a stop.
        FlurryAgent.onStartSession(this, Data.flurryKey);
        FlurryAgent.onEvent("Application started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void setMessage(String sender, String message) {
        // Called through SMSSetter with an incoming SMS. The body is split on single spaces and
        // the ninth word (index 8) becomes the code, so "a b c d e f g h 1234" gives "1234". Any
        // exception, such as a message with fewer than nine words, is silently ignored.
        try {
            String[] arr = message.split("\\ ");
            etCode.setText(arr[8]);
            btnConfirm.performClick();
        } catch (Exception e) {
        }

    }

    @Override
    public void onLocationChanged(Location location, int priority) {
        // Each fix overwrites Data.latitude and Data.longitude. The request methods copy the
        // Data.gps values over them again just before sending.
        Data.latitude = location.getLatitude();
        Data.longitude = location.getLongitude();


    }
}
