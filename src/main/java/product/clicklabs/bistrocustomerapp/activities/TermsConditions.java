/*
 * Fetches one information page from the server and renders the returned HTML in a WebView, with a
 * back button that closes the screen. onCreate fires the GetInformation request for section as
 * soon as the layout is bound, before the back listener is attached. The Retrofit callback later
 * either shows an error dialog chosen by the response flag or loads the HTML.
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

public class TermsConditions extends Activity{
    TextView terms_conditions;
    ImageView back;
    WebView webView;
    FrameLayout frameLayout;
    // The /get_information section shown: "3" terms; FAQ shows "1".
    String section = "3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        frameLayout = (FrameLayout) findViewById(R.id.rv);
        new ASSL(this, frameLayout, 1184, 720, true);

        terms_conditions = (TextView) findViewById(R.id.terms_conditions);
        back = (ImageView) findViewById(R.id.back);
        webView = (WebView) findViewById(R.id.web_view);

        terms_conditions.setTypeface(Data.mediumFont(getApplicationContext()));

        // The request is made once per onCreate and is not retried, so a failed or errored call
        // leaves the WebView empty until the activity is created again.
        RestClient.getApiService(TermsConditions.this).GetInformation(section, new Callback<String>() {
            private JSONObject jObj;

            @Override
            public void success(String s, Response response) {
                try {
                    jObj = new JSONObject(s);
                    // isNull is true both when "error" is absent and when it is JSON null, so only
                    // a response carrying a real error value takes the flag branch. Otherwise
                    // "data" must be present, or getString throws.
                    if (!jObj.isNull("error")) {

                        int flag = jObj.getInt("flag");
                        String errorMessage = jObj.getString("error");

                        // Flags map to fixed messages, except 403, which shows the server's own
                        // error text, and 401, which logs the user out. For example,
                        // {"flag":403,"error":"Section unavailable"} pops up "Section
                        // unavailable", while an unlisted flag such as 500 gets the generic
                        // message.
                        if (flag == 400) {
                            ApiCalls.dialogPopup(TermsConditions.this,
                                    "Oops! Something went wrong. Please try again later.");
                        } else if (flag == 401) {
                            HomeActivity.logoutUser(TermsConditions.this);
                        } else if (flag == 402) {
                            ApiCalls.dialogPopup(TermsConditions.this,
                                    "Your request cannot be executed. Please try again later.");
                        } else if (flag == 403) {
                            ApiCalls.dialogPopup(TermsConditions.this, errorMessage);
                        } else {
                            ApiCalls.dialogPopup(TermsConditions.this, "Some error occurred. Please try again later");
                        }

                    } else {
                        // The HTML string is loaded with an empty base URL and an empty history
                        // URL, as text/html in UTF-8.
                        webView.loadDataWithBaseURL("", jObj.getString("data"), "text/html", "UTF-8", "");
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key is only logged, and the user sees no
                    // dialog in that case.
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network or transport failures show the no-network popup with the shared
                // Data.errorMessage text.
                ApiCalls.dialogNoNetPopup(TermsConditions.this, Data.errorMessage);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
}
