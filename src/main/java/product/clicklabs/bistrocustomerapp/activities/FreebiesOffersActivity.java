/*
 * Shows the reward offers held in Data.freebiesRewards as a list, each row with a title, a name,
 * an image and a redeem action. The adapter binds rows through a holder cached in the view tag, so
 * recycled rows skip inflation and font setup and are only rebound to a new position. Each row's
 * redeem action passes that row's offer id to PremiumOffersActivity.redeemRewardAPI. The back
 * button finishes this screen with a slide animation.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.model.Premium;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import rmn.androidscreenlibrary.ASSL;

public class FreebiesOffersActivity extends Activity {

	FrameLayout frameLayout;
	ListView freebiesList;
	FreebiesAdapter freebiesAdapter;
	TextView head;
	Button back;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freebies_offers);

		frameLayout = (FrameLayout) findViewById(R.id.rv);
		new ASSL(FreebiesOffersActivity.this, frameLayout, 1184, 720, true);


		head = (TextView) findViewById(R.id.head);
		head.setTypeface(Data.mediumFont(FreebiesOffersActivity.this));

		back = (Button) findViewById(R.id.back);


		freebiesList = (ListView) findViewById(R.id.freebiesList);
		// The adapter keeps the Data.freebiesRewards reference itself, so that list must be
		// non-null here and getCount follows its current size.
		freebiesAdapter = new FreebiesAdapter(Data.freebiesRewards);
		freebiesList.setAdapter(freebiesAdapter);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// No activity is started, so finishing returns to whichever screen launched this
				// one.
				overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_freebies_offers, menu);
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
	/**
	 * Caches one row's views; idPos records the position last bound to the row.
	 */
	class ViewHolderAllPoints{
		int idPos;
		LinearLayout relative;
		ImageView rewardImage;
		TextView rewardTitle, rewardName, redeem;
		RelativeLayout whiteBox;
	}
	public class FreebiesAdapter extends BaseAdapter {

		ArrayList<Premium> freebiesOffers = new ArrayList<>();
		LayoutInflater inflater = null;
		ViewHolderAllPoints holder;

		public FreebiesAdapter(ArrayList<Premium> freebiesOffers) {
			this.freebiesOffers = freebiesOffers;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return freebiesOffers.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			if (convertView == null) {
				// Inflated with no parent, so the row's layout params are set by hand further down
				// before ASSL.DoMagic is applied to it.
				convertView = getLayoutInflater().inflate(R.layout.freebies_offers_list_item, null);


				holder = new ViewHolderAllPoints();

				holder.relative = (LinearLayout) convertView.findViewById(R.id.relative);

				holder.rewardImage = (ImageView) convertView.findViewById(R.id.rewardImage);

				holder.rewardTitle = (TextView) convertView.findViewById(R.id.rewardTitle);
				holder.redeem = (TextView) convertView.findViewById(R.id.redeem);


				holder.rewardName = (TextView) convertView.findViewById(R.id.rewardName);

				holder.rewardTitle.setTypeface(Data.mediumFont(FreebiesOffersActivity.this));
				holder.rewardName.setTypeface(Data.lightFont(FreebiesOffersActivity.this));


				// The same holder is tagged on the inner layout and the row view; reuse reads it
				// back from the row view.
				holder.relative.setTag(holder);
				convertView.setTag(holder);

				holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
				ASSL.DoMagic(holder.relative);
			} else {
				holder = (ViewHolderAllPoints) convertView.getTag();
			}
			holder.idPos = position;

			final Premium premium = freebiesOffers.get(position);

			// Concatenating with "" turns a null field into the text "null" instead of throwing.
			holder.rewardTitle.setText(""+premium.rewardOfferTitle);
			holder.rewardName.setText(""+premium.rewardOfferName);

			// Backgrounds alternate by position, e.g. rows 0 and 2 are white and row 1 uses the
			// inverted drawable.
			if (position % 2 == 0) {
				holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white);
			} else {
				holder.relative.setBackgroundResource(R.drawable.bg_list_selector_white_inv);
			}

			// For an empty URL the loader makes no request: it drops any load still pending for a
			// recycled row and shows its placeholder.
			try {
				ImageLoader.getInstance().displayImage(premium.rewardOfferUrl, holder.rewardImage, UILOptions.roundedOptions);
			} catch (Exception e) {
				// Failures are only logged, so one bad image does not stop the row from being
				// returned.
				e.printStackTrace();
			}


			// A new listener is set on each bind, so a recycled row redeems the offer now at its
			// position, captured in the final premium.
			holder.redeem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PremiumOffersActivity.redeemRewardAPI(FreebiesOffersActivity.this, premium.rewardOfferId, "0");
				}
			});

			return convertView;
		}
	}
}
