/*
 * Lists Data.premiumRewards as rows with an image, a title and a credit price, under the brand
 * image and credit count passed in the starting Intent. Each row's redeem button calls
 * redeemRewardAPI, which spends credits on the server, stores the new balance in Data.profileData,
 * raises Data.backButtonPressed and shows the coupon through PremiumFragment's QR dialog.
 * redeemRewardAPI is static and takes any Activity, and it updates this screen's credit label only
 * when the caller is this screen.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.fragments.PremiumFragment;
import product.clicklabs.bistrocustomerapp.model.Premium;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;
import product.clicklabs.bistrocustomerapp.utils.AppStatus;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

/**
 * A gift brand's offers from Data.premiumRewards under the brand's image (extra image_url) and the
 * credits (extra bistro_points), the twin of FreebiesOffersActivity. A row's redeem buys the offer
 * with credits.
 */
public class PremiumOffersActivity extends Activity {

	FrameLayout frameLayout;
	ListView premiumList;
	TextView head, bistroCredits;
	ImageView brandImage;
	Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium_offers);

		frameLayout = (FrameLayout) findViewById(R.id.rv);
		new ASSL(PremiumOffersActivity.this, frameLayout, 1184, 720, true);

		head = (TextView) findViewById(R.id.head);
		head.setTypeface(Data.mediumFont(PremiumOffersActivity.this));
		bistroCredits = (TextView) findViewById(R.id.BistroCredits);
		bistroCredits.setTypeface(Data.mediumFont(PremiumOffersActivity.this));
		// The extra is shown as it was passed; a missing extra reads "Bistro Credits: null".
		bistroCredits.setText("Bistro Credits: " + getIntent().getStringExtra("bistro_points"));
		brandImage = (ImageView) findViewById(R.id.brandImage);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image_url"), brandImage, UILOptions.options);

		premiumList = (ListView) findViewById(R.id.premiumList);
		premiumList.setAdapter(new PremiumOffersAdapter());

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The rewards screen reloads the credits when it shows again.
				Data.backButtonPressed = true;
				finish();
				overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
			}
		});
	}

	/**
	 * Buys a reward offer (type "1" gift, "0" freebie) with credits on the server and shows its
	 * coupon; the server refuses when the credits or the e-mail verification fall short.
	 */
	public static void redeemRewardAPI(final Activity activity, String rewardOfferId, String type) {
		// When offline, the user gets the no-network popup and no request is sent.
		if (!AppStatus.getInstance(activity).isOnline(activity)) {
			ApiCalls.dialogNoNetPopup(activity, Data.errorMessage);
			return;
		}
		Data.showLoadingDialog(activity, "Redeeming...");
		// The token comes from the "MyPref" preferences; if it is absent, an empty string is sent.
		String acctoken = activity.getSharedPreferences("MyPref", 0).getString("app_access_token", "");
		// The position is held as double in Data but sent as float.
		RestClient.getApiService(activity).RedeemOffer(acctoken, rewardOfferId, type, (float) Data.latitude, (float) Data.longitude,
				new Callback<String>() {
					@Override
					public void success(String s, Response response) {
						// Dismissed before parsing, so every outcome below, popup or QR dialog,
						// appears without the loading dialog.
						Data.dismissLoadingDialog();
						try {
							JSONObject jObj = new JSONObject(s);
							// A non-null "error" means refusal: flag 401 logs the user out, and
							// any other flag shows the server's own message.
							if (!jObj.isNull("error")) {
								if (jObj.getInt("flag") == 401) {
									HomeActivity.logoutUser(activity);
								} else {
									ApiCalls.dialogPopup(activity, jObj.getString("error"));
								}
							} else {
								// The server sends back the remaining balance, which replaces the
								// stored one rather than being subtracted locally.
								Data.profileData.userPoints = jObj.getString("points");
								// Marks that the credits changed, the same flag the back button
								// raises.
								Data.backButtonPressed = true;
								if (activity instanceof PremiumOffersActivity) {
									((PremiumOffersActivity) activity).bistroCredits.setText("Bistro Credits: " + Data.profileData.userPoints);
								}
								// Shown last, after the balance and the label are updated.
								PremiumFragment.showqrcodeDialog(activity, jObj.getString("title"), jObj.getString("coupon"));
							}
						} catch (Exception e) {
							// Any missing key or malformed JSON ends here; a failure after the
							// balance update leaves that update in place.
							ApiCalls.dialogPopup(activity, "Server error. Please try again later.");
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Data.dismissLoadingDialog();
						// Any Retrofit failure, including an HTTP error status, is shown as no
						// network.
						ApiCalls.dialogNoNetPopup(activity, Data.errorMessage);
					}
				});
	}

	/**
	 * Rows come straight from Data.premiumRewards, so the list shows whatever that static list
	 * holds when rows are drawn.
	 */
	public class PremiumOffersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Data.premiumRewards.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns no item; code that needs the offer must index Data.premiumRewards by
			// position.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// Fonts, row width and ASSL.DoMagic run only when a row is inflated, so a recycled row
			// is not scaled a second time.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.freebies_offers_list_item, null);
				((TextView) convertView.findViewById(R.id.rewardTitle)).setTypeface(Data.mediumFont(PremiumOffersActivity.this));
				((TextView) convertView.findViewById(R.id.rewardName)).setTypeface(Data.lightFont(PremiumOffersActivity.this));
				// 720 matches the width given to ASSL in onCreate.
				convertView.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
				ASSL.DoMagic(convertView);
			}
			final Premium premium = Data.premiumRewards.get(position);
			((TextView) convertView.findViewById(R.id.rewardTitle)).setText(premium.rewardOfferTitle);
			((TextView) convertView.findViewById(R.id.rewardName)).setText(premium.rewardOfferPoints + " Credits");
			// Even positions use the white background and odd ones its inverse, so the rows
			// alternate: 0 white, 1 inverse, 2 white.
			convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.bg_list_selector_white : R.drawable.bg_list_selector_white_inv);
			ImageLoader.getInstance().displayImage(premium.rewardOfferUrl, (ImageView) convertView.findViewById(R.id.rewardImage), UILOptions.roundedOptions);
			// Set on every bind, so a recycled row redeems the offer now at its position, not the
			// one it first showed.
			convertView.findViewById(R.id.redeem).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// "1" marks the offer as a gift in the redeem request.
					redeemRewardAPI(PremiumOffersActivity.this, premium.rewardOfferId, "1");
				}
			});
			return convertView;
		}
	}
}
