// Stand-in for the Facebook SDK 3 (com.facebook.widget.WebDialog): the sign-in service's web dialogs (feed, apprequests); here a plain dialog lists the dialog's kind and parameters, "Post"/"Send" completes with a new post_id/request id, Cancel with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean completed;

	WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean feed = "feed".equals(action);
		setTitle(feed ? "Facebook: share" : "Facebook: " + action);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String key : parameters.keySet()) {
			TextView text = new TextView(getContext());
			text.setText(key + ": " + parameters.get(key));
			layout.addView(text);
		}
		Button confirm = new Button(getContext());
		confirm.setText(feed ? "Post" : "Send");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle();
				// The id is the device's clock time in milliseconds, whereas the real Facebook
				// dialog returns an id assigned by Facebook's servers.
				String id = String.valueOf(System.currentTimeMillis());
				if ("feed".equals(action)) {
					values.putString("post_id", id);
				} else {
					values.putString("request", id);
					if (parameters.containsKey("to")) {
						values.putString("to[0]", parameters.getString("to"));
					}
				}
				dismiss();
				complete(values, null);
			}
		});
		layout.addView(confirm);
		Button cancel = new Button(getContext());
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}

	private void complete(Bundle values, FacebookException error) {
		if (completed) {
			return;
		}
		completed = true;
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	public static class BuilderBase<CONCRETE extends BuilderBase<?>> {

		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		protected BuilderBase(Context context, Session session, String action, Bundle parameters) {
			if (session == null) {
				throw new NullPointerException("Argument 'session' cannot be null");
			}
			if (!session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.context = context;
			this.action = action;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}

		protected Bundle getParameters() {
			return parameters;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}

	public static class Builder extends BuilderBase<Builder> {

		public Builder(Context context, Session session, String action, Bundle parameters) {
			super(context, session, action, parameters);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {

		public FeedDialogBuilder(Context context, Session session) {
			this(context, session, null);
		}

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}

		public FeedDialogBuilder setCaption(String caption) {
			getParameters().putString("caption", caption);
			return this;
		}

		public FeedDialogBuilder setDescription(String description) {
			getParameters().putString("description", description);
			return this;
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {

		public RequestsDialogBuilder(Context context, Session session) {
			this(context, session, null);
		}

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}

		public RequestsDialogBuilder setMessage(String message) {
			getParameters().putString("message", message);
			return this;
		}
	}
}
