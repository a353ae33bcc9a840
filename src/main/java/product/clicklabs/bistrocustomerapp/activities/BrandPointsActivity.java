/*
 * Shows one brand's loyalty credit total and its history of coupon transactions, all read from the
 * static brandPoints that must be filled before the screen starts. The total is drawn as a row of
 * digit boxes, padded to at least four. The history list binds each PlacePoint to a row, and a
 * row's QR image opens a full-screen dialog for its coupon code. The screen acts as a global
 * layout listener and shrinks text that wraps. The single QR dialog is kept in a static field, so
 * it can be shared with any activity that calls showqrcodeDialog.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.config.ConfigNew;
import product.clicklabs.bistrocustomerapp.model.BrandPoints;
import product.clicklabs.bistrocustomerapp.model.PlacePoint;
import product.clicklabs.bistrocustomerapp.utils.DateOperations;
import product.clicklabs.bistrocustomerapp.utils.UILOptions;

import rmn.androidscreenlibrary.ASSL;

/**
 * Registered as the global layout listener of four text views in onCreate; the listener is never
 * removed, so it runs on every later layout pass.
 */
@SuppressLint("DefaultLocale")
public class BrandPointsActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener{
	/**
	 * Shared with whoever opens this screen. onCreate reads the header, address and total from it,
	 * and the adapter reads brandPointsAL on every getCount and getView.
	 */
	public static BrandPoints brandPoints = new BrandPoints();
	
	ListView historyList;
	/**
	 * Static so one dialog is tracked across instances. It is dismissed on create, before a new
	 * one is shown and when its screen is destroyed, so at most one is visible.
	 */
	private static Dialog qrDialog;
	
	ImageView back;
	HistoryAdapter historyAdapter;
	TextView head;
	TextView locationAddress, youHaveLabel, creditsLabel;
	
	FrameLayout frameLayout;
	
	LinearLayout pointsLL;
	
	@Override
	public void onCreate(Bundle savedInst) {
		super.onCreate(savedInst);
		setContentView(R.layout.brand_points_layout);
		
		frameLayout = (FrameLayout) findViewById(R.id.rv);
		new ASSL(BrandPointsActivity.this, frameLayout, 1184, 720, true);
		
		head = (TextView) findViewById(R.id.head);
		head.setTypeface(Data.regularFont(BrandPointsActivity.this));
		head.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		back = (ImageView) findViewById(R.id.back);
		historyList = (ListView) findViewById(R.id.historyList);
		historyAdapter = new HistoryAdapter();
		
		youHaveLabel = (TextView) findViewById(R.id.label);
		youHaveLabel.setTypeface(Data.mediumFont(BrandPointsActivity.this));
		creditsLabel = (TextView) findViewById(R.id.label1);
		creditsLabel.setTypeface(Data.mediumFont(BrandPointsActivity.this));
		locationAddress = (TextView) findViewById(R.id.locationAddress);
		locationAddress.setTypeface(Data.mediumFont(BrandPointsActivity.this));
		locationAddress.getViewTreeObserver().addOnGlobalLayoutListener(this);
		youHaveLabel.getViewTreeObserver().addOnGlobalLayoutListener(this);
		creditsLabel.getViewTreeObserver().addOnGlobalLayoutListener(this);

		pointsLL = (LinearLayout) findViewById(R.id.pointsLL);
		
		// Closes a dialog still showing from an earlier instance of this screen.
		if (qrDialog != null && qrDialog.isShowing()) {
			qrDialog.dismiss();
		}
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Replaces any loading dialog already showing. Exceptions are caught so the
					// delayed close below still runs.
					if(Data.isDialogShowing()){
						Data.dismissLoadingDialog();
					}
					Data.showLoadingDialog(BrandPointsActivity.this, "Loading...");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The close runs 300 ms later on the main thread. It dismisses the loading dialog,
				// finishes with a slide animation and sets HomeActivity.HistoryResultsFetched.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Data.dismissLoadingDialog();
						BrandPointsActivity.this.finish();
						overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
						HomeActivity.HistoryResultsFetched = true;
					}
				}, 300);

			}
		});
		
		
		historyList.setAdapter(historyAdapter);
		
		head.setText(brandPoints.brandName);
		locationAddress.setText(brandPoints.locationName);
		
		// Built after the labels exist, because displayTotalPoints resets their text size.
		displayTotalPoints(brandPoints.totalPoints);
		
	}
	
	/**
	 * Each pass shrinks the header by 2 px while it takes more than one line, and the address by 2
	 * px while it takes more than two lines. Both labels shrink by 1 px together while either one
	 * wraps. Setting a size causes another layout, so a 40 px header on two lines goes to 38, then
	 * 36, and so on until it fits on one line.
	 */
	@Override
	public void onGlobalLayout() {
		if(1 < head.getLineCount()){
			head.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					head.getTextSize() - 2);
		}
		
		if(2 < locationAddress.getLineCount()){
			locationAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					locationAddress.getTextSize() - 2);
		}
		
		if(youHaveLabel.getLineCount() > 1 || creditsLabel.getLineCount() > 1){
			youHaveLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					youHaveLabel.getTextSize() - 1);
			creditsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					creditsLabel.getTextSize() - 1);
		}
		
	}
	
	
	/**
	 * Resets both labels to 42 px scaled by ASSL.Xscale(), which undoes any earlier shrinking,
	 * then rebuilds one box per character of the total. A total of 57 gives boxes 0, 0, 5, 7, and
	 * 12345 gives five boxes. A total of -5 is the two characters "-5", so it shows 0, 0, -, 5.
	 */
	void displayTotalPoints(int total){
		try {
			youHaveLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42f * ASSL.Xscale());
			creditsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42f * ASSL.Xscale());
			
			// Clears boxes left from an earlier call so calls do not add up.
			pointsLL.removeAllViews();

			String totalStr = "" + total;
			int digits = totalStr.length();

			// Pad to at least four digit boxes with leading zeros
			if (digits <= 4) {
				// For 57, digits is 2 and zeroC is 2. Boxes 0 and 1 are zeros, and box i then
				// shows character i - zeroC, so box 2 shows '5' and box 3 shows '7'.
				int zeroC = 4 - digits;
				for (int i = 0; i < 4; i++) {
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);
					if (i < zeroC) {
						tv.setText("0");
						tv.setTextColor(getResources().getColor(R.color.text_white));
					}
					else {
						tv.setText("" + totalStr.charAt(i - zeroC));
						tv.setTextColor(getResources().getColor(R.color.text_white));
					}
					tv.setBackgroundResource(R.drawable.bg_point_number_red_rounded);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44f * ASSL.Xscale());
					tv.setTypeface(Data.lightFont(getApplicationContext()));
					// Box size and left margin are scaled by ASSL's X and Y factors. The first box
					// gets the left margin as well.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
							((int)(38.7f * ASSL.Xscale()), (int)(57.6f * ASSL.Yscale()));
					params.setMargins((int)(10f * ASSL.Xscale()), 0, 0, 0);
					tv.setLayoutParams(params);
					pointsLL.addView(tv);
				}
			}
			else {
				// More than four characters: one box per character, with no padding.
				for (int i = 0; i < digits; i++) {
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);
					tv.setText("" + totalStr.charAt(i));
					tv.setBackgroundResource(R.drawable.bg_point_number_red_rounded);
					tv.setTextColor(getResources().getColor(R.color.text_white));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44f * ASSL.Xscale());
					tv.setTypeface(Data.lightFont(getApplicationContext()));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
							((int)(38.7f * ASSL.Xscale()), (int)(57.6f * ASSL.Yscale()));
					params.setMargins((int)(10f * ASSL.Xscale()), 0, 0, 0);
					tv.setLayoutParams(params);
					pointsLL.addView(tv);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
	/**
	 * Hardware back closes with the same slide animation as the back image, but with no loading
	 * dialog, no delay and without setting HomeActivity.HistoryResultsFetched.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
		super.onBackPressed();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * Cached views of one history row, stored as the row's tag. idPos records the position the row
	 * was last bound to.
	 */
	class ViewHolderAllPoints {
		ImageView brandImage, bottomBar, upperBar;
		LinearLayout relative;
		RelativeLayout whiteBox;
		TextView offerTitle, transactionId, dateTime, rewardPoints;
		int idPos;
		ImageView qrCode;

	}

	public class HistoryAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call, so it only refers to the row being bound in that call.
		 */
		ViewHolderAllPoints holder;
		LayoutInflater inflater = null;

		public HistoryAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return brandPoints.brandPointsAL.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; rows read brandPoints.brandPointsAL by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup v) {
			View vi = convertView;
			// New rows are inflated with no parent. They get an AbsListView width of 720 before
			// ASSL.DoMagic scales the row's layout.
			if (convertView == null) {
				vi = getLayoutInflater().inflate(R.layout.history_list_item, null);
				holder = new ViewHolderAllPoints();
				
				holder.relative 		= (LinearLayout) vi.findViewById(R.id.relative);
				holder.whiteBox 		= (RelativeLayout) vi.findViewById(R.id.whiteBox);
				holder.brandImage 		= (ImageView) vi.findViewById(R.id.brandImage);
				holder.bottomBar 		= (ImageView) vi.findViewById(R.id.bottomBar);
				holder.upperBar 		= (ImageView) vi.findViewById(R.id.upperBar);
				holder.offerTitle 		= (TextView) vi.findViewById(R.id.offerTitle);
				holder.transactionId 	= (TextView) vi.findViewById(R.id.transactionId);
				holder.dateTime 		= (TextView) vi.findViewById(R.id.dateTime);
				holder.rewardPoints 	= (TextView) vi.findViewById(R.id.BalancePoints);
				holder.qrCode 			= (ImageView) vi.findViewById(R.id.qr_code);
				
				holder.offerTitle.setTypeface(Data.mediumFont(BrandPointsActivity.this));
				holder.transactionId.setTypeface(Data.lightFont(BrandPointsActivity.this));
				holder.dateTime.setTypeface(Data.lightFont(BrandPointsActivity.this));
				holder.rewardPoints.setTypeface(Data.lightFont(BrandPointsActivity.this));
				
				// The holder is also tagged on the image and the white box, besides the row
				// itself.
				holder.brandImage.setTag(holder);
				holder.whiteBox.setTag(holder);
				vi.setTag(holder);
				holder.relative.setLayoutParams(new AbsListView.LayoutParams(720, AbsListView.LayoutParams.WRAP_CONTENT));
				ASSL.DoMagic(holder.relative);
			} else {
				// A recycled row reuses its holder, and every field below is rebound, so nothing
				// from the previous position shows.
				holder = (ViewHolderAllPoints) vi.getTag();
			}
			holder.idPos = position;

			final PlacePoint placePoint = brandPoints.brandPointsAL.get(position);

			// assign all views
			holder.offerTitle.setText(placePoint.offerTitle);
			holder.transactionId.setText("Coupon Code: "+placePoint.transactionId);
			holder.dateTime.setText(DateOperations.convertDateTime(DateOperations.utcToLocal(placePoint.dateTime)));
			
			// An empty value shows no text. A positive value shows credits spent, zero shows
			// credits earned, and a negative value shows no text. Non-numeric text throws
			// NumberFormatException.
			holder.rewardPoints.setText("");
			if (!placePoint.deductedPoint.equalsIgnoreCase("")) {
				if (Integer.parseInt(placePoint.deductedPoint) > 0) {
					holder.rewardPoints.setText("Loyalty Credits Spent: " + placePoint.deductedPoint);
				}
				else if (Integer.parseInt(placePoint.deductedPoint) == 0){
					holder.rewardPoints.setText("Credits Earned: "+placePoint.rewardPoint);
				}
			}
			
			// Only the first row has a transparent upper bar, and only the last row has no bottom
			// bar. A one-item list shows neither.
			if (position == 0) {
				holder.upperBar.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			else {
				holder.upperBar.setBackgroundColor(getResources().getColor(R.color.red_bright));
			}
			
			if (position < getCount()-1) {
				holder.bottomBar.setVisibility(View.VISIBLE);
			}
			else {
				holder.bottomBar.setVisibility(View.GONE);
			}
			
			// A new listener is set on each bind, so a recycled row opens the dialog for its
			// current PlacePoint.
			holder.qrCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showqrcodeDialog(BrandPointsActivity.this, placePoint.offerTitle, placePoint.transactionId);
				}
			});
			
			try {
				// Graph URLs are upgraded to https and stored back on the model. A null URL ends
				// in the catch with no image loaded. For an empty URL the loader drops any load
				// still pending for a recycled row and shows its placeholder.
				placePoint.brandImage = placePoint.brandImage.replace("http://graph.facebook", "https://graph.facebook");
				ImageLoader.getInstance().displayImage(placePoint.brandImage, holder.brandImage, UILOptions.roundedOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return vi;
		}

	}
	
	@Override
	protected void onDestroy() {
		// The QR dialog goes with its screen, which the static field would otherwise keep.
		if (qrDialog != null) {
			qrDialog.dismiss();
			qrDialog = null;
		}
		super.onDestroy();
		ASSL.closeActivity(frameLayout);
		// Only requests a garbage collection; the VM may ignore it.
		System.gc();
	}
	
	/**
	 * Each start opens a Flurry session and logs an event, and onStop ends the session, so
	 * sessions follow the screen's visible span.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Data.flurryKey);
		FlurryAgent.onEvent("Application started");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Static so any activity can show it; the dialog is tied to the given activity. A dialog
	 * already showing is dismissed before the new one replaces it in the field. The dialog can be
	 * closed only with its OK button.
	 */
	public static void showqrcodeDialog(final Activity activity, String offerTitle, String TransactionId){
		FlurryAgent.logEvent("Show qr code");
		if (qrDialog != null && qrDialog.isShowing()) {
			qrDialog.dismiss();
		}
		qrDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		qrDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
		qrDialog.setContentView(R.layout.history_qr_dialog);
		
		FrameLayout frameLayout = (FrameLayout) qrDialog.findViewById(R.id.rv);
		new ASSL(activity, frameLayout, 1184, 720, true);
		
		// Dims what lies behind the dialog to 0.6. The dim flag must be set for the amount to take
		// effect.
		qrDialog.getWindow().getAttributes().dimAmount = 0.6f;
		qrDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		qrDialog.setCancelable(false);
		qrDialog.setCanceledOnTouchOutside(false);

		TextView info = (TextView) qrDialog.findViewById(R.id.offer_name);
		TextView transactionId = (TextView) qrDialog.findViewById(R.id.transaction_id);
		ImageView qrCode = (ImageView)qrDialog.findViewById(R.id.qr_code);
		info.setText(offerTitle);
		transactionId.setText("Coupon Code : "+TransactionId);
		// The coupon code goes in as the chl query value, with chs=150x150 and cht=qr, appended to
		// the URL from ConfigNew.getChartURL().
		ImageLoader.getInstance().displayImage(ConfigNew.getChartURL() + "?chs=150x150&cht=qr&chl="+TransactionId, qrCode, UILOptions.options);
		info.setTypeface(Data.mediumFont(activity));
		transactionId.setTypeface(Data.mediumFont(activity));
		
		Button btnOk = (Button) qrDialog.findViewById(R.id.btnOk);
		btnOk.setTypeface(Data.mediumFont(activity));
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing leaves the field set, so a later onCreate, show or onDestroy can
				// still act on it.
				qrDialog.dismiss();
			}
		});
		
		qrDialog.show();
		
	}

}
