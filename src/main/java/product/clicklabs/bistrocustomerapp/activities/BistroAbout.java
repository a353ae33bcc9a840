/*
 * Fetches an information page from the server and renders its HTML in a WebView. The response is
 * parsed as JSON. A non-null "error" key sends control to a dialog or a logout chosen by the
 * "flag" value, and otherwise the "data" string is loaded into the page. The back image finishes
 * the screen with a slide animation.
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

public class BistroAbout extends Activity {
	TextView about;
	TextView aboutTv;
	ImageView back;
	WebView webView;
	FrameLayout frameLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bistro_about);
		
		frameLayout = (FrameLayout) findViewById(R.id.rv);
		new ASSL(BistroAbout.this, frameLayout, 1184, 720, true);
		
		about = (TextView) findViewById(R.id.about);
		back  = (ImageView) findViewById(R.id.back);
		webView = (WebView) findViewById(R.id.web_view);
		
		about.setTypeface(Data.mediumFont(getApplicationContext()));
		
		
		
		RestClient.getApiService(BistroAbout.this).GetInformation("0", new Callback<String>() {
			// Field of the anonymous callback, so it holds the last parsed response.
			JSONObject jObj;


			@Override
			public void success(String responseString, Response response) {
				
				try {
					jObj = new JSONObject(responseString);
					
					// A missing or JSON-null "error" key counts as success. Flag 400, 402 and
					// unknown flags show fixed messages, 401 logs the user out, and 403 shows the
					// server's own message.
					if(!jObj.isNull("error")){
						// A missing or non-numeric flag throws JSONException, which is caught
						// below, so nothing is shown to the user.
						int flag = jObj.getInt("flag");
						String errorMessage = jObj.getString("error");
						if(flag == 400){
							ApiCalls.dialogPopup(BistroAbout.this, "Oops! Something went wrong. Please try again later.");
						}
							else if (flag == 401) {
							HomeActivity.logoutUser(BistroAbout.this);
						} 
							else if (flag == 402) {
							ApiCalls.dialogPopup(BistroAbout.this, "Your request cannot be executed. Please try again later.");

						} 
							else if (flag == 403) {
							ApiCalls.dialogPopup(BistroAbout.this, errorMessage);
						} else {
							ApiCalls.dialogPopup(BistroAbout.this, "Some error occurred. Please try again later");
						}
					} else {
						// The HTML is loaded with an empty base URL and history URL, so relative
						// links inside it have no base to resolve against.
						webView.loadDataWithBaseURL("", jObj.getString("data"), "text/html", "UTF-8", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			// Network and HTTP failures arrive here and leave the page blank with no message.
			@Override
			public void failure(RetrofitError error) {
				
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_in_anim,  R.anim.left_out_anim);
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_bistro_about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
