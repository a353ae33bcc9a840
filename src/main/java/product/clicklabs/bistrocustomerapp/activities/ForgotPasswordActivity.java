/*
 * Lets the user request password-reset instructions by email. A button click or the keyboard's
 * Done action trims the input and checks it against Android's email pattern, and only a valid
 * address goes to the ForgotPassword API call. A loading dialog stays up until the callback runs,
 * and the reply's "error" and "flag" fields decide which popup appears. The email field is
 * prefilled from the static forgotEmail. Both the back key and the back-to-login text open
 * LoginActivity and finish this screen, while a layout listener grows a spacer under the form by
 * the keyboard's height so the form can scroll above it.
 */
package product.clicklabs.bistrocustomerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import product.clicklabs.bistrocustomerapp.R;
import product.clicklabs.bistrocustomerapp.common.ApiCalls;
import product.clicklabs.bistrocustomerapp.common.Data;
import product.clicklabs.bistrocustomerapp.retrofit.RestClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rmn.androidscreenlibrary.ASSL;

public class ForgotPasswordActivity extends Activity{
	
	FrameLayout frame;
	
	TextView helpText, backToLoginText, extraTextForScroll;
	EditText etEmail;
	Button forgotPasswordBtn, id_cross;
	
	/**
	 * Static, so its value outlives any one instance of this screen; it is read only once, at the
	 * end of onCreate, to prefill the field.
	 */
	static String forgotEmail = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		frame = (FrameLayout) findViewById(R.id.frame);
		// ASSL is set up on the root frame here and released by ASSL.closeActivity in onDestroy.
		new ASSL(ForgotPasswordActivity.this, frame, 1184, 720, true);

		helpText = (TextView) findViewById(R.id.helpText); helpText.setTypeface(Data.mediumFont(getApplicationContext()));
		backToLoginText = (TextView) findViewById(R.id.backToLoginText); backToLoginText.setTypeface(Data.mediumFont(getApplicationContext()));
		extraTextForScroll = (TextView) findViewById(R.id.extraTextForScroll);
		etEmail = (EditText) findViewById(R.id.etEmail);  etEmail.setTypeface(Data.mediumFont(getApplicationContext()));
		forgotPasswordBtn = (Button) findViewById(R.id.forgotPasswordBtn); forgotPasswordBtn.setTypeface(Data.mediumFont(getApplicationContext()));
		id_cross = (Button) findViewById(R.id.id_cross);

		id_cross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the TextWatcher below, which hides this cross button
				// again.
				etEmail.setText("");
				etEmail.setSelection(0);
			}
		});
		
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus, so any validation error shown earlier is
				// cleared either way.
				etEmail.setError(null);
			}
		});
		
		etEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The cross button shows only while there is text; because this watcher is added
				// before the prefill further down, a non-empty forgotEmail makes it visible at
				// start.
				if (etEmail.getText().length() > 0) {
					id_cross.setVisibility(View.VISIBLE);
				} else {
					id_cross.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = etEmail.getText().toString().trim();
				if("".equalsIgnoreCase(email)){
					etEmail.requestFocus();
					etEmail.setError("Please enter an email.");
				}
				else{
					if (isEmailValid(email)) {
						forgotPasswordEmail(email);
					} else {
						etEmail.requestFocus();
						etEmail.setError("Please enter a valid email.");
					}
				}
			}
		});
		
		etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking drops the IME option flags so only the action itself is compared; Done
				// reuses the button's validation, and returning true marks every action as
				// handled.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_DONE:
					forgotPasswordBtn.performClick();
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		backToLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
			}
		});
		
		etEmail.setText(forgotEmail);
		// Puts the cursor after the prefilled text.
		etEmail.setSelection(etEmail.getText().toString().length());
		
		final View activityRootView = findViewById(R.id.mainLinear);
		activityRootView .getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						activityRootView.getWindowVisibleDisplayFrame(r);

						// Root height minus visible frame height, e.g. 1184 - 700 = 484 with the
						// keyboard up, which is over 100, so the spacer becomes 484 px; smaller
						// gaps reset it to 0.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - (r.bottom - r.top);
						if (heightDiff > 100) { // if more than 100 pixels, its
												// probably a keyboard...
							ViewGroup.LayoutParams params = extraTextForScroll
									.getLayoutParams();
							params.height = heightDiff;
							extraTextForScroll.setLayoutParams(params);
							extraTextForScroll.requestLayout();

						} else {
							ViewGroup.LayoutParams params = extraTextForScroll
									.getLayoutParams();
							params.height = 0;
							extraTextForScroll.setLayoutParams(params);
							extraTextForScroll.requestLayout();
						}
					}
				});
		// Keeps the keyboard hidden when the screen opens even though the field may hold text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



	}
	
	boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
	
	public void forgotPasswordEmail(String emailForgot) {
		// Shown before the request; each callback path dismisses it.
		Data.showLoadingDialog(ForgotPasswordActivity.this, "Loading...");

		RestClient.getApiService(this).ForgotPassword(emailForgot, new Callback<String>() {
			private JSONObject jObj;
			
			@Override
			public void success(String s, Response response) {
				Log.v("Server response", "response = " + response);
				try {
					jObj = new JSONObject(s);
					// A non-null "error" marks a failure and "flag" picks the message: 401 logs
					// the user out, and 403 shows the server's own error text; with no error the
					// success message is shown.
					if (!jObj.isNull("error")) {
						int flag = jObj.getInt("flag");
						if (flag == 400) {
							ApiCalls.dialogPopup(ForgotPasswordActivity.this, "Oops! Something went wrong. Please try again later.");
						}
						else if (flag == 401) {
							HomeActivity.logoutUser(ForgotPasswordActivity.this);
						}
						else if (flag == 402) {
							ApiCalls.dialogPopup(ForgotPasswordActivity.this, "Your request cannot be executed. Please try again later.");
						}
						else if (flag == 403) {
							String message = jObj.getString("error");
							ApiCalls.dialogPopup(ForgotPasswordActivity.this, message);
						}
						else{
							ApiCalls.dialogPopup(ForgotPasswordActivity.this, "Some error occurred. Please try again later");
						}
					}
					else{
						ApiCalls.dialogPopup(ForgotPasswordActivity.this, "The instructions for resetting the password have been sent to your email.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ApiCalls.dialogPopup(ForgotPasswordActivity.this, "Network Error. Please try again later.");
				}
				Data.dismissLoadingDialog();
			}

			@Override
			public void failure(RetrofitError error) {
				// The dialog is closed before the no-network popup, whose text comes from
				// Data.errorMessage.
				Data.dismissLoadingDialog();
				ApiCalls.dialogNoNetPopup(ForgotPasswordActivity.this, Data.errorMessage);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Same navigation as the back-to-login text, so back never returns to an earlier screen in
		// the stack.
		Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_in_anim, R.anim.left_out_anim);
	}
	
	@Override
	protected void onDestroy() {
		// ASSL is released before super.onDestroy tears down the activity.
		ASSL.closeActivity(frame);
		System.gc();
		super.onDestroy();
	}
}
