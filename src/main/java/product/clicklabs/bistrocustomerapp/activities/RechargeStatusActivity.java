/*
 * Shows the outcome of one payment for a phone number, using values passed as Intent extras, and
 * keeps the shared location fix in Data updated while the screen is visible. onCreate reads the
 * extras once, picks the status message and icon, and formats the phone, operator and time. It
 * also wires the single Proceed button that closes the screen. onResume and onPause connect and
 * destroy the shared Data.gps fetcher, and onLocationChanged copies its latest coordinates into
 * Data.latitude and Data.longitude.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.LocationFetcher;
import product.clicklabs.bistrocustomerapp.utils.LocationUpdate;

import rmn.androidscreenlibrary.ASSL;

public class RechargeStatusActivity extends Activity implements LocationUpdate{

    Intent intent;
    FrameLayout frameLayout;
    private TextView Payment, Transaction_ID, Phone_Number, Operator_Value, TimeStamp;
    private Button back,Proceed;
    private ImageView recharge_status_image;
    /**
     * Each extra defaults to the empty string, but Bundle.getString replaces it with null for any
     * key missing from a non-null bundle.
     */
    private String Status = "";
    private String transactionId = "";
    private String Amount = "";
    private String Phone = "";
    private String Operator = "";
    private String OperatorType = "";
    private String Type = "";
    private String Date = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_recharge);

        frameLayout = (FrameLayout) findViewById(R.id.rv);
        new ASSL(this, frameLayout, 1184, 720, true);

        back = (Button) findViewById(R.id.back);
        Proceed = (Button) findViewById(R.id.btnSave);
        Payment = (TextView) findViewById(R.id.RechargeHead);
        Phone_Number = (TextView)findViewById(R.id.PhoneNumValue);
        Transaction_ID = (TextView)findViewById(R.id.TransactionIdValue);
        Operator_Value = (TextView)findViewById(R.id.OperatorValue);
        TimeStamp = (TextView)findViewById(R.id.Timestamp);
        recharge_status_image = (ImageView)findViewById(R.id.recharge_status_image);


        Payment.setTypeface(Data.mediumFont(getApplicationContext()));
        Phone_Number.setTypeface(Data.regularFont(getApplicationContext()));
        Transaction_ID.setTypeface(Data.regularFont(getApplicationContext()));
        Operator_Value.setTypeface(Data.regularFont(getApplicationContext()));
        TimeStamp.setTypeface(Data.regularFont(getApplicationContext()));

        // Hiding back leaves Proceed as the exit button shown on this screen.
        back.setVisibility(View.GONE);

        intent = getIntent();

        // Without extras, every label keeps its layout text and only the Proceed listener below is
        // attached.
        if(intent.getExtras() != null){
            Status = intent.getExtras().getString("Status");
            transactionId = intent.getExtras().getString("transactionId");
            Amount = intent.getExtras().getString("Amount");
            Phone = intent.getExtras().getString("Phone");
            Operator = intent.getExtras().getString("Operator");
            OperatorType = intent.getExtras().getString("OperatorType");
            Type = intent.getExtras().getString("Type");
            Date = intent.getExtras().getString("Date");

            // Status is a string code: "0" is pending, "1" success and "2" failed, and each sets
            // both message and icon. Any other value leaves the heading and image as the layout
            // defines them. For example, Status "1" with Amount "50" shows "Payment of Rs.50 has
            // been processed successfully."
            if (Status.equalsIgnoreCase("0")){
                Payment.setText("Payment of Rs." + Amount + " is under processing.");
                recharge_status_image.setImageResource(R.drawable.pending);
            } else if (Status.equalsIgnoreCase("1")){
                Payment.setText("Payment of Rs." + Amount + " has been processed successfully.");
                recharge_status_image.setImageResource(R.drawable.success);
            } else if (Status.equalsIgnoreCase("2")){
                Payment.setText("Payment of Rs." + Amount + " has failed, will be refunded shortly.");
                recharge_status_image.setImageResource(R.drawable.failed);
            }

            Transaction_ID.setText("" + transactionId);

            // A fixed +91 prefix is prepended to the raw extra, so "9000000000" is shown as
            // "+919000000000".
            Phone_Number.setText("+91" + Phone);

            // Only "0" (any case) is labelled Prepaid; every other value, including an empty
            // string, is labelled Postpaid.
            if(OperatorType.equalsIgnoreCase("0")){
                Operator_Value.setText(Operator + " Prepaid");
            }else{
                Operator_Value.setText(Operator + " Postpaid");
            }

            // The Date extra is treated as a UTC timestamp: it is converted to local time first,
            // then formatted for display by DateOperations.
            TimeStamp.setText("" + DateOperations.convertDateTime(DateOperations.utcToLocal(Date)));
        }


        Proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the shared backButtonPressed flag before finishing; this screen never
                // reads or clears it.
                Data.backButtonPressed = true;
                finish();
                // Called right after finish() so that closing uses the left-in/left-out animations
                // instead of the default transition.
                overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recharge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data.gps is shared across screens, so it is created here only when none exists yet, and
        // it is connected on every resume.
        if(Data.gps == null){
            Data.gps = new LocationFetcher(RechargeStatusActivity.this, 1000L, 1);
        }
        Data.gps.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // destroy() does not reset Data.gps to null, so the next onResume calls connect() on this
        // same fetcher instead of building a new one.
        if(Data.gps != null) {
            Data.gps.destroy();
        }
    }

    @Override
    public void onLocationChanged(Location location, int priority) {
        // The Location and priority arguments are ignored; coordinates are read back from
        // Data.gps, which must still be set.
        if(Data.gps != null) {
            Data.latitude = Data.gps.getLatitude();
            Data.longitude = Data.gps.getLongitude();
        }
    }
}
