/*
 * Builds the app's message dialogs on one custom layout and runs the server calls that several
 * screens share. Each network call checks connectivity first and shows Data's loading dialog. Its
 * callback dismisses that dialog and routes any answer with an "error" key through serverError,
 * where flag 401 logs the user out. Location details are parsed into Data by JSONParserClass and
 * flagged for HomeActivity to pick up. The two list pickers write the user's choice into Data and
 * into fields reached through RechargeActivity's static accessors.
 */
package product.clicklabs.bistrocustomerapp.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.activities.HomeActivity;
import product.clicklabs.bistrocustomerapp.activities.LoginActivity;
import product.clicklabs.bistrocustomerapp.activities.RechargeActivity;
import product.clicklabs.bistrocustomerapp.fragments.LocationFragment;
import product.clicklabs.bistrocustomerapp.model.Recharge;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.Log;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import rmn.androidscreenlibrary.ASSL;

/**
 * The app's shared message dialogs and the server calls that several screens start.
 */
public class ApiCalls {

    public static Dialog OutRangeDialog, TermsDialog, PurchaseDialog;

    /**
     * The custom_message_dialog with a title and a message; OK runs onOk (may be null) after
     * closing, Cancel is hidden.
     */
    static Dialog messageDialog(final Activity activity, String title, String message, final Runnable onOk) {
        // A full-screen translucent dialog, so the layout draws the box itself and the window
        // behind it is dimmed by the flags below.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        dialog.setContentView(R.layout.custom_message_dialog);
        FrameLayout frameLayout = (FrameLayout) dialog.findViewById(R.id.rv);
        new ASSL(activity, frameLayout, 1184, 720, true);
        dialog.getWindow().getAttributes().dimAmount = 0.6f;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Neither back nor a touch outside closes it; only OK does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView textHead = (TextView) dialog.findViewById(R.id.textHead);
        textHead.setTypeface(Data.mediumFont(activity));
        textHead.setText(title);
        TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
        textMessage.setTypeface(Data.lightFont(activity));
        textMessage.setMovementMethod(new ScrollingMovementMethod());
        // Caps the message at 800 scaled by ASSL's Y scale; longer text scrolls inside it through
        // the movement method above.
        textMessage.setMaxHeight((int) (800f * ASSL.Yscale()));
        textMessage.setText(message);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        btnOk.setTypeface(Data.mediumFont(activity));
        dialog.findViewById(R.id.btnCancel).setVisibility(View.GONE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before onOk runs, so a callback that finishes the activity does not
                // leave the dialog attached.
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        // A finishing activity gets no show, but the built dialog is still returned.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void dialogPopup(Activity activity, String message) {
        // Any exception while building or showing the dialog is printed and swallowed, so callers
        // never fail because a popup could not appear.
        try {
            messageDialog(activity, "Bistro", message, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog, same "Bistro" title as dialogPopup.
     */
    public static void dialogOkPopup(Activity activity, String message) {
        dialogPopup(activity, message);
    }

    public static void dialogNoNetPopup(Activity activity, String message) {
        try {
            messageDialog(activity, "No Internet", message, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the no-network popup with the shared message in Data.errorMessage.
     */
    public static void noNetDialog(Activity activity) {
        dialogNoNetPopup(activity, Data.errorMessage);
    }

    /**
     * OK takes the user to the login screen.
     */
    public static void dialogOkLoginPopup(final Activity activity, String message) {
        try {
            messageDialog(activity, "Bistro", message, new Runnable() {
                @Override
                public void run() {
                    // Starts login and finishes the current screen, so back from login does not
                    // return here.
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                    activity.overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Answers with a non-null "error" show the message the flag calls for; true when so. */
    static boolean serverError(Activity activity, JSONObject jObj) throws Exception {
        // An absent or null "error" is a normal answer, and the caller goes on to parse it.
        if (jObj.isNull("error")) {
            return false;
        }
        // A missing "flag" throws, which callers catch and show as a server error.
        int flag = jObj.getInt("flag");
        if (flag == 401) {
            // 401 logs out without a popup; 403 shows the server's own message; any other flag
            // shows a generic one.
            HomeActivity.logoutUser(activity);
        } else if (flag == 403) {
            dialogPopup(activity, jObj.getString("error"));
        } else {
            dialogPopup(activity, "Some error occurred. Please try again later");
        }
        return true;
    }

    /**
     * Loads the outlet into Data.locationData; the hub then shows LocationFragment.
     */
    public static void fetchBrandLocationData(final Activity activity, String brandId, String locationId, String offerId, String brandName) {
        if (!AppStatus.getInstance(activity).isOnline(activity)) {
            dialogNoNetPopup(activity, Data.errorMessage);
            return;
        }
        Data.showLoadingDialog(activity, "Loading...");
        // Stored before the request, so LocationFragment knows which offer to expand once the data
        // arrives.
        LocationFragment.expandOfferId = offerId;
        // The position goes as text, e.g. the double 12.97 is sent as "12.97".
        RestClient.getApiService(activity).LocationDetails(Data.appAccessToken, brandId, locationId, offerId,
                "" + Data.latitude, "" + Data.longitude, locationCallback(activity));
    }

    /**
     * Takes an answer in the /location_details shape into Data.locationData; the hub then shows LocationFragment.
     */
    public static Callback<String> locationCallback(final Activity activity) {
        return new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                try {
                    JSONObject jObj = new JSONObject(s);
                    // Parses only when serverError found nothing; the flag tells HomeActivity that
                    // the data is ready.
                    if (!serverError(activity, jObj)) {
                        JSONParserClass.parseLocationData(jObj);
                        HomeActivity.locationDataFetched = true;
                    }
                } catch (Exception e) {
                    Log.e("fetchBrandLocationData", "" + e);
                    dialogPopup(activity, "Server error. Please try again later.");
                }
                // Dismissed after any popup from parsing, on both the normal and the exception
                // path.
                Data.dismissLoadingDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                Data.dismissLoadingDialog();
                dialogNoNetPopup(activity, Data.errorMessage);
            }
        };
    }

    /**
     * Checks the customer in at the outlet and tells the outcome.
     */
    public static void checkinAPI(String locationId, final String label, final Activity activity) {
        if (!AppStatus.getInstance(activity).isOnline(activity)) {
            dialogNoNetPopup(activity, Data.errorMessage);
            return;
        }
        Data.showLoadingDialog(activity, "Checking in...");
        RestClient.getApiService(activity).UserCheckIn(Data.appAccessToken, Data.customerId, locationId, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Data.dismissLoadingDialog();
                try {
                    // The label serves only to name the outlet in the success message.
                    if (!serverError(activity, new JSONObject(s))) {
                        dialogPopup(activity, "You have checked in at " + label + ".");
                    }
                } catch (Exception e) {
                    dialogPopup(activity, "Server error. Please try again later.");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Data.dismissLoadingDialog();
                dialogNoNetPopup(activity, Data.errorMessage);
            }
        });
    }

    /**
     * A plain system dialog around a ListView of strings; it is shown at once, so the caller's
     * listener handles the pick and must dismiss it.
     */
    static Dialog listDialog(Activity activity, String title, ArrayList<String> items, AdapterView.OnItemClickListener listener) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog);
        dialog.setTitle(title);
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.dropdown_textview, items));
        listView.setOnItemClickListener(listener);
        dialog.setContentView(listView);
        dialog.show();
        return dialog;
    }

    /**
     * Picks the connection type into RechargeActivity's field; a change clears the chosen operator.
     */
    public static void ConnectionPopup(Activity activity, String title, final ArrayList<String> types, final TextView operatorSelection,
                                       final EditText amount, final Button payButton) {
        // A one-element array lets the listener, built before listDialog returns, reach the dialog
        // once it is assigned; clicks can only come after that.
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = listDialog(activity, title, types, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String type = types.get(position);
                // Picking the same type again keeps the operator; a different type clears the
                // operator field and the stored id and name.
                if (!type.equals(RechargeActivity.connectionType().getText().toString())) {
                    operatorSelection.setText("");
                    Data.rechargeId = "";
                    Data.operatorName = "";
                }
                RechargeActivity.connectionType().setText(type);
                Data.connectionType = type;
                dialog[0].dismiss();
            }
        });
    }

    /**
     * Picks an operator: Data.rechargeId, Data.operatorName and RechargeActivity's field.
     */
    public static void ListPopup(Activity activity, String title, final ArrayList<Recharge> operators) {
        // The names keep the operators' order, so a tapped position indexes the same Recharge.
        ArrayList<String> names = new ArrayList<>();
        for (Recharge recharge : operators) {
            names.add(recharge.rechargeOperator);
        }
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = listDialog(activity, title, names, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Recharge recharge = operators.get(position);
                // Id, code and name are all taken from the same tapped entry.
                Data.rechargeId = recharge.rechargeId;
                Data.rechargeCode = recharge.rechargeCode;
                Data.operatorName = recharge.rechargeOperator;
                RechargeActivity.operatorName().setText(recharge.rechargeOperator);
                dialog[0].dismiss();
            }
        });
    }
}
