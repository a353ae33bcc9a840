/*
 * Collects a mobile recharge that is paid with reward credits. The user enters a phone number,
 * picks a connection type and an operator through popups, enters an amount and confirms. Reward
 * details arrive as intent extras in onCreate, and the operator list is fetched on demand and
 * split into prepaid and postpaid lists held in Data. On Pay, CheckAllFields validates the form,
 * then email and credit checks run, a Yes/No dialog confirms, and RechargeAPI submits the request
 * and opens RechargeStatusActivity with the server's result. Selection state is shared through
 * static Data fields and two static TextViews, and location callbacks keep Data.latitude and
 * Data.longitude current for the request.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.model.Recharge;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * Acts as its own click listener for the form controls and as the LocationUpdate receiver that
 * copies coordinates into Data.
 */
public class RechargeActivity extends Activity implements View.OnClickListener, LocationUpdate {


    private EditText phoneNumber, amount;
    private TextView bistroCredit, termsOfUse;
    private Button btnPayBill;
    /**
     * These are static so code outside the activity can reach the selection labels through
     * connectionType() and operatorName(). They hold the views of the most recently created
     * instance.
     */
    public static TextView operator_selection, connection_type;
    Intent intent;
    FrameLayout frameLayout;
    private Button back;

    //webView for terms of use
    WebView webView;
    final String mimeType = "text/html";
    final String encoding = "UTF-8";

    /**
     * Reward details taken from the launching intent. All four stay empty strings when no
     * reward_id extra is passed.
     */
    private String RewardId = "";
    private String TermsOfUse = "";
    private String Bistro_Reqd_Points = "";
    private String BistroPoints = "";
    /**
     * Matches a ten-digit number whose first digit is 7, 8 or 9. For example, 9876543210 matches,
     * while 6876543210 or a nine-digit entry does not.
     */
    String regexExpression = "^[789]\\d{9}$";

    /**
     * Option list for the connection-type popup, reused across taps.
     */
    ArrayList<String> types = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        frameLayout = (FrameLayout)findViewById(R.id.rv);
        new ASSL(RechargeActivity.this, frameLayout, 1184, 720, true);

        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        operator_selection = (TextView) findViewById(R.id.enter_operator);
        connection_type = (TextView) findViewById(R.id.postpaid_prepaid);
        amount = (EditText) findViewById(R.id.amount);
        btnPayBill = (Button) findViewById(R.id.btnPay);
        termsOfUse = (TextView)findViewById(R.id.terms_of_use);
        webView = (WebView)findViewById(R.id.web_view);
        back = (Button)findViewById(R.id.back);

        phoneNumber.setTypeface(Data.regularFont(getApplicationContext()));
        operator_selection.setTypeface(Data.regularFont(getApplicationContext()));
        connection_type.setTypeface(Data.regularFont(getApplicationContext()));
        termsOfUse.setTypeface(Data.regularFont(getApplicationContext()));
        amount.setTypeface(Data.regularFont(getApplicationContext()));

        //TextView for remaining bistro credits
        bistroCredit = (TextView) findViewById(R.id.BistroCredits);
        bistroCredit.setTypeface(Data.mediumFont(this));

        intent = getIntent();

        //empty operatorId, operatorName and connectionType text field which contain data of previous use
        Data.rechargeId = "";
        Data.operatorName = "";
        Data.connectionType = "";
        connection_type.setText("");
        operator_selection.setText("");

        operator_selection.setOnClickListener(this);
        connection_type.setOnClickListener(this);
        termsOfUse.setOnClickListener(this);
        btnPayBill.setOnClickListener(this);

        //rewardId, terms_of_use, bistro_reqd, points receiving from previous activity
        if(intent.getExtras().getString("reward_id") != null){
            RewardId = intent.getExtras().getString("reward_id");
            TermsOfUse = intent.getExtras().getString("terms_of_use");
            Bistro_Reqd_Points = intent.getExtras().getString("bistro_reqd_points");
            BistroPoints = intent.getExtras().getString("bistro_points");
            bistroCredit.setText("Bistro Credits: "+BistroPoints);
        }

        // The terms HTML is loaded once here; the terms_of_use label only toggles whether the
        // WebView is shown.
        webView.loadDataWithBaseURL("", TermsOfUse, mimeType, encoding, "");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records in Data that this screen was left through the back button, before
                // finishing with a slide animation.
                Data.backButtonPressed = true;
                finish();
                overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
            }
        });

        //addTextChangedListener for edit text phoneNumber and amount
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the error on every edit removes the validation message set by
                // CheckAllFields as soon as the user changes the field.
                phoneNumber.setError(null);
            }
        });

        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                amount.setError(null);
            }
        });
    }

    /**
     * Returns whether the whole string matches regexExpression. String.matches tests the entire
     * input, so a valid number with extra characters fails.
     */
    private boolean checkString(String str) {
        boolean toReturn = false;
        if (str.matches(regexExpression)) {
            toReturn = true;
        } else {
            toReturn = false;
        }
        return toReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recharge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in a fixed order and stops at the first problem, which is shown either as
     * a field error with focus or as a popup. It returns true only when every check passes. The
     * phone must pass the platform phone pattern and then regexExpression, so +919876543210 is
     * rejected by the second phone check.
     */
    private boolean CheckAllFields() {

        boolean status = false;

        if (phoneNumber.getText().toString().trim().equalsIgnoreCase("")) {
            phoneNumber.requestFocus();
            phoneNumber.setError("Please enter phone number");
        }
        else if(!phoneNumber.getText().toString().trim().equalsIgnoreCase("") && !isPhoneValid(phoneNumber.getText().toString().trim())){
            phoneNumber.requestFocus();
            phoneNumber.setError("Invalid phone number");
        }
        else if(!phoneNumber.getText().toString().trim().equalsIgnoreCase("") && !checkString(phoneNumber.getText().toString().trim())){
            phoneNumber.requestFocus();
            phoneNumber.setError("Invalid phone number");
        }
        else if (connection_type.getText().toString().trim().equalsIgnoreCase("")) {
            ApiCalls.dialogPopup(RechargeActivity.this, "Please select connection");
        }
        else if (operator_selection.getText().toString().trim().equalsIgnoreCase("")) {
            ApiCalls.dialogPopup(RechargeActivity.this, "Please select operator");
        }
        else if (amount.getText().toString().trim().equalsIgnoreCase("")) {
            amount.requestFocus();
            amount.setError("Please enter amount");
        } else {
            status = true;
        }
        return status;
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Platform phone pattern, used by CheckAllFields as the looser of its two phone checks.
     */
    boolean isPhoneValid(CharSequence phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.postpaid_prepaid:
                // The choices are cleared and rebuilt on each tap, so the list always holds
                // exactly Prepaid and Postpaid.
                types.clear();
                types.add("Prepaid");
                types.add("Postpaid");
                ApiCalls.ConnectionPopup(RechargeActivity.this, "Choose Connection Type", types, operator_selection, amount, btnPayBill);
                break;

            case R.id.enter_operator:
                // Operators are fetched only after a connection type is chosen, because
                // ListOfOperatorsAPI picks the prepaid or postpaid list from this label's text.
                if (!connection_type.getText().toString().trim().equalsIgnoreCase("")) {
                    ListOfOperatorsAPI();
                }
                else{
                    ApiCalls.dialogPopup(RechargeActivity.this, "Please choose connection");
                }
                break;

            case R.id.terms_of_use:
                // Toggles the terms page between VISIBLE and GONE; GONE also frees the space it
                // took in the layout.
                webView.setVisibility(webView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.btnPay:
                if(CheckAllFields()){
                    //////////////// Hide soft keyboard on button click action
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the focused view's window token before any dialog
                    // appears.
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    // The gates run in order: the email must be verified (flag string 1), then the
                    // credits must be positive, then they must reach the offer's requirement. For
                    // example, 150 credits against 100 required opens the confirmation, 50 against
                    // 100 shows the You need 100 Credits message, and 0 shows the not-enough
                    // message whatever the requirement.
                    if(Data.is_email_verified.equalsIgnoreCase("1")){
                        if(Integer.parseInt(BistroPoints) <= 0){
                            ApiCalls.dialogPopup(RechargeActivity.this, "You don't have enough Bistro Credits to redeem this offer.");
                        }
                        else {
                            if (Integer.parseInt(BistroPoints) >= Integer.parseInt(Bistro_Reqd_Points)) {
                                //open popup to tell user recharged amount would be deducted from bistro credits
                                dialogPopup(RechargeActivity.this, "Amount of Recharge would be deducted from your Bistro Credits. Do you accept?", RewardId, Data.rechargeId, phoneNumber.getText().toString(), amount.getText().toString().trim());
                            }
                            else{
                                ApiCalls.dialogPopup(RechargeActivity.this, "You need "+Integer.parseInt(Bistro_Reqd_Points)+" Credits to redeem this offer.");
                            }
                        }
                    }
                    else{
                        ApiCalls.dialogOkPopup(RechargeActivity.this, "Please verify your e-mail to redeem rewards.");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds a full-screen translucent Yes/No dialog. Yes dismisses it and calls RechargeAPI with
     * the captured arguments, while No or a tap outside only dismisses it. Any exception while
     * building it is logged and no dialog appears.
     */
    public void dialogPopup(final Activity activity, String message, final String OfferId, final String RechargeId, final String phoneNumber, final String Amount) {
        try {
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            dialog.setContentView(R.layout.custom_message_dialog);
            FrameLayout frameLayout = (FrameLayout)dialog.findViewById(R.id.rv);
            new ASSL(activity, frameLayout, 1184, 720, true);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Dims the activity behind the dialog by 0.6. FLAG_DIM_BEHIND must be added for
            // dimAmount to take effect.
            lp.dimAmount = 0.6f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            TextView textHead = (TextView) dialog.findViewById(R.id.textHead);
            textHead.setTypeface(Data.mediumFont(activity));
            TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
            textMessage.setTypeface(Data.mediumFont(activity));
            textMessage.setMovementMethod(new ScrollingMovementMethod());
            // Caps the message height at 800 times ASSL.Yscale(); longer text scrolls through the
            // movement method set above.
            textMessage.setMaxHeight((int) (800f * ASSL.Yscale()));
            textHead.setText("Alert");
            // The header text is set but then hidden, leaving only the message and the two
            // buttons.
            textHead.setVisibility(View.GONE);
            textMessage.setText(message);

            Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
            btnOk.setTypeface(Data.mediumFont(activity));
            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            btnCancel.setText("No");
            btnOk.setText("Yes");
            btnCancel.setTypeface(Data.mediumFont(activity));

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the call, so the loading dialog that
                    // RechargeAPI shows is not stacked on top of it.
                    dialog.dismiss();
                    RechargeAPI(OfferId, RechargeId, phoneNumber, Amount);
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessors for the shared labels. They return null until onCreate has run once, since
     * the static fields start unset.
     */
    public static TextView connectionType(){
        return connection_type;
    }

    public static TextView operatorName(){
        return operator_selection;
    }

    /**
     * Submits the recharge only when AppStatus reports the device online; offline, it returns
     * without any message. The access token comes from the MyPref preferences and defaults to an
     * empty string, and the current Data coordinates are sent as text.
     */
    public void RechargeAPI(String RewardOfferId, String OperatorId, String PhoneNumber, String Amount) {
        if (AppStatus.getInstance(RechargeActivity.this).isOnline(RechargeActivity.this)) {
            SharedPreferences pref = getSharedPreferences("MyPref", 0);
            String acctoken = pref.getString("app_access_token", "");
            // Any loading dialog already showing is dismissed first so only one is on screen.
            // Exceptions while showing the new one are swallowed.
            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            try {
                Data.showLoadingDialog(RechargeActivity.this, "Loading...");
            } catch (Exception e) {
            }
            RestClient.getApiService(RechargeActivity.this).MakeRecharge(acctoken, RewardOfferId, OperatorId, PhoneNumber, Amount, "" + Data.latitude,
                    "" + Data.longitude, new Callback<String>() {
                        // Kept as a field of the callback so the delayed Runnable below can read
                        // the parsed response.
                        private JSONObject jsonObject;

                        @Override
                        public void success(String s, Response response) {
                            try {
                                jsonObject = new JSONObject(s);
                                    // An error key means the recharge failed. If flag is absent,
                                    // nothing is shown beyond closing the loading dialog. Flag 403
                                    // shows the server text and also clears the form and the Data
                                    // selection so the user starts over, and 401 logs the user
                                    // out.
                                    if (!jsonObject.isNull("error")) {
                                        jsonObject.getString("error");
                                        if (!jsonObject.isNull("flag")) {
                                            int flag = jsonObject.getInt("flag");
                                            if (flag == 400) {
                                                ApiCalls.dialogPopup(RechargeActivity.this, "Oops! Something went wrong. Please try again later.");
                                            } else if (flag == 401) {
                                                HomeActivity.logoutUser(RechargeActivity.this);
                                            } else if (flag == 402) {
                                                ApiCalls.dialogPopup(RechargeActivity.this, "Your request cannot be executed. Please try again later.");
                                            } else if (flag == 403) {
                                                String message = jsonObject.getString("error");
                                                ApiCalls.dialogPopup(RechargeActivity.this, message);
                                                Data.rechargeId = "";
                                                Data.operatorName = "";
                                                Data.connectionType = "";
                                                phoneNumber.setText("");
                                                operator_selection.setText("");
                                                connection_type.setText("");
                                                amount.setText("");
                                            } else {
                                                ApiCalls.dialogPopup(RechargeActivity.this, "Some error occurred. Please try again later");
                                            }
                                        }
                                    }

                                else {
                                    // Opens the result screen after 300 ms through a Handler. The
                                    // line after this block has already closed the loading dialog,
                                    // so the delay passes without a spinner.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {

                                                // Copies the result fields into the activity fields
                                                // declared at the end of the class. If a key is
                                                // missing, the fields after it keep their earlier
                                                // values, which start as empty strings, and the
                                                // result screen still opens.
                                                Status = jsonObject.getString("status");
                                                transactionId = jsonObject.getString("transaction_id");
                                                RechargeAmount = jsonObject.getString("amount");
                                                Phone = jsonObject.getString("phone");
                                                Operator = jsonObject.getString("operator");
                                                OperatorType = jsonObject.getString("operator_type");
                                                Type = jsonObject.getString("type");
                                                Date = jsonObject.getString("date");


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            Data.dismissLoadingDialog();
                                            Intent statusRecharge = new Intent(RechargeActivity.this, RechargeStatusActivity.class);
                                            statusRecharge.putExtra("Status", Status);
                                            statusRecharge.putExtra("transactionId", transactionId);
                                            statusRecharge.putExtra("Amount", RechargeAmount);
                                            statusRecharge.putExtra("Phone", Phone);
                                            statusRecharge.putExtra("Operator", Operator);
                                            statusRecharge.putExtra("OperatorType", OperatorType);
                                            statusRecharge.putExtra("Type", Type);
                                            statusRecharge.putExtra("Date", Date);
                                            // Finishing after starting the status screen drops
                                            // this form from the back stack, so going back from
                                            // the result does not return here.
                                            startActivity(statusRecharge);
                                            finish();
                                            overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
                                        }
                                    }, 300);
                                }
                                // Runs for every parsed response, error or success, before the
                                // delayed result screen opens.
                                Data.dismissLoadingDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Data.dismissLoadingDialog();
                                // An unparseable response closes the loading dialog and shows a
                                // server error.
                                ApiCalls.dialogPopup(RechargeActivity.this, "Server error occur. Please try again later");
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogPopup(RechargeActivity.this, "Server error occur. Please try again later");
                        }
                    });
        }
    }

    /**
     * Fetches all operators, rebuilds Data.rechargePrepaid and Data.rechargePostpaid, and opens
     * the list popup for the chosen connection type. The online check, token lookup and
     * loading-dialog handling match RechargeAPI.
     */
    public void ListOfOperatorsAPI() {
        if (AppStatus.getInstance(RechargeActivity.this).isOnline(RechargeActivity.this)) {
            SharedPreferences pref = getSharedPreferences("MyPref", 0);
            String acctoken = pref.getString("app_access_token", "");
            if (Data.isDialogShowing()) {
                Data.dismissLoadingDialog();
            }
            try {
                Data.showLoadingDialog(RechargeActivity.this, "Loading...");
            } catch (Exception e) {
            }
            RestClient.getApiService(RechargeActivity.this).ListOfOperators(acctoken,
                    new Callback<String>() {
                        private JSONObject jsonObject;

                        @Override
                        public void success(String s, Response response) {
                            try {
                                jsonObject = new JSONObject(s);
                                    if (!jsonObject.isNull("error")) {
                                        jsonObject.getString("error");
                                        if (!jsonObject.isNull("flag")) {
                                            int flag = jsonObject.getInt("flag");
                                            if (flag == 400) {
                                                ApiCalls.dialogPopup(RechargeActivity.this, "Oops! Something went wrong. Please try again later.");
                                            } else if (flag == 401) {
                                                HomeActivity.logoutUser(RechargeActivity.this);
                                            } else if (flag == 402) {
                                                ApiCalls.dialogPopup(RechargeActivity.this, "Your request cannot be executed. Please try again later.");
                                            } else if (flag == 403) {
                                                String message = jsonObject.getString("error");
                                                ApiCalls.dialogPopup(RechargeActivity.this, message);
                                            } else {
                                                ApiCalls.dialogPopup(RechargeActivity.this, "Some error occurred. Please try again later");
                                            }
                                        }
                                    }

                                else{

                                    // A missing or non-array list_operators becomes null, so both
                                    // lists end up empty and the popup opens with no entries.
                                    JSONArray listOfOperators;
                                    try {
                                        listOfOperators = jsonObject.getJSONArray("list_operators");
                                    } catch (Exception e) {
                                        listOfOperators = null;
                                    }

                                    // Both lists are cleared before refilling, so repeated taps do
                                    // not duplicate operators.
                                    Data.rechargePrepaid.clear();
                                    Data.rechargePostpaid.clear();

                                    if (listOfOperators != null && listOfOperators.length() > 0) {

                                        for (int i = 0; i < listOfOperators.length(); i++) {
                                            String Id = "", Operator = "", Type = "";
                                            // Each entry needs id, operator and type. A missing
                                            // key throws out to the outer catch, which leaves the
                                            // lists partly filled and shows no popup.
                                            Id = "" + listOfOperators.getJSONObject(i).getString("id");
                                            Operator = "" + listOfOperators.getJSONObject(i).getString("operator");
                                            Type = "" + listOfOperators.getJSONObject(i).getString("type");

                                            // Type 0 goes to prepaid and type 1 to postpaid; any
                                            // other value is dropped. For example, entries of
                                            // types 0, 1 and 2 give one prepaid and one postpaid
                                            // operator.
                                            if(Type.equalsIgnoreCase("0")){
                                                Recharge recharge = new Recharge(Id, Operator, "", Type);
                                                Data.rechargePrepaid.add(recharge);
                                            }
                                            else if(Type.equalsIgnoreCase("1")){
                                                Recharge recharge = new Recharge(Id, Operator, "", Type);
                                                Data.rechargePostpaid.add(recharge);
                                            }
                                        }
                                    }


                                    // The label's text decides which list is shown; any text other
                                    // than Prepaid or Postpaid shows no popup.
                                    if(connection_type.getText().toString().trim().equalsIgnoreCase("Prepaid")){
                                        ApiCalls.ListPopup(RechargeActivity.this, "Choose Operator", Data.rechargePrepaid);
                                    }
                                    else if(connection_type.getText().toString().trim().equalsIgnoreCase("Postpaid")){
                                        ApiCalls.ListPopup(RechargeActivity.this, "Choose Operator", Data.rechargePostpaid);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The loading dialog is closed on every success path, including after
                            // a JSON error.
                            Data.dismissLoadingDialog();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Data.dismissLoadingDialog();
                            ApiCalls.dialogPopup(RechargeActivity.this, "Server error occur. Please try again later");
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Data.gps == null) {
            Data.gps = new LocationFetcher(this, 1000, 1);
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

    @Override
    public void onLocationChanged(Location location, int priority) {
        if (Data.gps != null) {
            Data.latitude = Data.gps.getLatitude();
            Data.longitude = Data.gps.getLongitude();
        }
    }

    /**
     * Result fields filled by the delayed Runnable in RechargeAPI and passed to
     * RechargeStatusActivity as extras.
     */
    String Status = "", transactionId = "", RechargeAmount = "", Phone = ""
            , Operator = "", OperatorType = "", Type = "", Date = "";
}
