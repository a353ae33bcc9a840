/*
 * Shows a privacy policy screen. On creation it asks the API service for an HTML document and
 * renders the returned data field in a WebView. When the response carries an error, it shows an
 * alert or logs the user out instead. The back image closes the screen with a slide animation.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

public class PrivacyPolicyActivity extends Activity {

    FrameLayout frameLayout;
    TextView privacyPolicy;
    ImageView back;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        frameLayout = (FrameLayout)findViewById(R.id.rv);
        new ASSL(PrivacyPolicyActivity.this, frameLayout, 1184, 720, true);

        privacyPolicy = (TextView)findViewById(R.id.privacy_policy);
        back = (ImageView)findViewById(R.id.back);
        webView = (WebView)findViewById(R.id.web_view);

        privacyPolicy.setTypeface(Data.mediumFont(getApplicationContext()));

        // The request is asynchronous, so its callback fills the WebView only after onCreate has
        // returned, and the page stays blank until then.
        RestClient.getApiService(PrivacyPolicyActivity.this).GetInformation("2", new Callback<String>() {
            private JSONObject jObj;

            @Override
            public void success(String s, Response response) {
                try {
                    jObj = new JSONObject(s);
                    // A non-null error key marks a failed response, and flag picks the reaction:
                    // 401 logs the user out, 403 shows the server's own error text, 400 and 402
                    // show fixed messages, and any other flag shows a generic one. getInt throws
                    // if flag is missing, which lands in the catch below with no popup.
                    if(!jObj.isNull("error")){
                        int flag = jObj.getInt("flag");
                        String message = jObj.getString("error");
                        if(flag == 400){
                            ApiCalls.dialogPopup(PrivacyPolicyActivity.this, "Oops! Something went wrong. Please try again later.");
                        }
                        else if(flag == 401){
                            HomeActivity.logoutUser(PrivacyPolicyActivity.this);
                        }
                        else if(flag == 402){
                            ApiCalls.dialogPopup(PrivacyPolicyActivity.this, "Your request cannot be executed. Please try again later.");
                        }
                        else if(flag == 403){
                            ApiCalls.dialogPopup(PrivacyPolicyActivity.this, message);
                        }
                        else{
                            ApiCalls.dialogPopup(PrivacyPolicyActivity.this, "Some error occurred. Please try again later");
                        }
                    }
                    else{
                        // The markup is loaded as text/html in UTF-8 with an empty base URL, so
                        // relative links or resources in it have no base to resolve against.
                        webView.loadDataWithBaseURL("", jObj.getString("data"), "text/html", "UTF-8", "");
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, so the user sees neither an alert nor
                    // content.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling overridePendingTransition right after finish() makes the close use the
                // left slide animations instead of the default transition.
                finish();
                overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faq, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
