/*
 * Shows an about screen whose rows open other screens or the app's store listing. The FAQ, privacy
 * policy, terms and about rows each start an internal screen with a fade transition. The rate row
 * tries the store app first and falls back to the web listing. The back button and the hardware
 * back key both just finish the screen.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;

import rmn.androidscreenlibrary.ASSL;

public class AboutUsActivity extends Activity implements View.OnClickListener{

	TextView aboutUs;
	Button back_dialog;
	FrameLayout frameLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		frameLayout = (FrameLayout) findViewById(R.id.rv);
		// The ASSL instance is not kept; the constructor call is what applies it to the root
		// layout.
		new ASSL(AboutUsActivity.this, frameLayout, 1184, 720, true);
		
		RelativeLayout ll_about 				= (RelativeLayout)findViewById(R.id.ll_about_bistro_offers);
		RelativeLayout ll_rate_us 				= (RelativeLayout)findViewById(R.id.ll_rate_us);
		RelativeLayout ll_faq 					= (RelativeLayout)findViewById(R.id.ll_faq);
		RelativeLayout ll_privacy_policy 		= (RelativeLayout)findViewById(R.id.ll_privacy_policy);
		RelativeLayout ll_terms_conditions 		= (RelativeLayout)findViewById(R.id.ll_terms);
		aboutUs = (TextView) findViewById(R.id.about_head);
		aboutUs.setTypeface(Data.mediumFont(getApplicationContext()));
		back_dialog = (Button) findViewById(R.id.back_dialog);
		ll_about.setOnClickListener(this);
		ll_rate_us.setOnClickListener(this);
		ll_faq.setOnClickListener(this);
		ll_privacy_policy.setOnClickListener(this);
		ll_terms_conditions.setOnClickListener(this);
		// The back button closes the screen with the default transition, unlike the fade used for
		// screens opened from here.
		back_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_about_us, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// Back is handled here and returns true, so the default key handling is not run for it;
		// all other keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			finish();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
		
	}

	@Override
	public void onClick(View v) {
		// One listener serves the five rows, and the clicked view's id picks the branch.
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_about_bistro_offers:
			intent = new Intent(AboutUsActivity.this, BistroAbout.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
			break;
			
		case R.id.ll_rate_us:
			// The market scheme is handled by an installed store app, and the package name makes
			// the link point at this app's own listing.
			Uri uri = Uri.parse("market://details?id=" +getApplicationContext().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			}
			catch (ActivityNotFoundException e) {
				// With no app for the market scheme, startActivity throws
				// ActivityNotFoundException, and the same listing is opened as an https link
				// instead.
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext()
								.getPackageName())));
			}
			break;
			
		case R.id.ll_faq:
			Intent faq = new Intent(AboutUsActivity.this, FAQ.class);
			startActivity(faq);
			overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
			break;
			
		case R.id.ll_privacy_policy:
			Intent i = new Intent(AboutUsActivity.this, PrivacyPolicyActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
			break;
		case R.id.ll_terms:
			Intent termsIntent = new Intent(this, TermsConditions.class);
			startActivity(termsIntent);
			overridePendingTransition(R.anim.fade_in_anim, R.anim.fade_out_anim);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
	}
	}
}
