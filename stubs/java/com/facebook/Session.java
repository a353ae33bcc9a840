// Stand-in for the Facebook SDK 3 (com.facebook.Session): a sign-in service's session; opening it signs in at once, without any UI, as the person the facebook.user.* system properties name, and tells the StatusCallback afterwards on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	private static Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private GraphUser user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback callback;
		private List<String> permissions;
		private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
			return this;
		}
	}

	public Session(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new session the active one and opens it when login UI is allowed; without it there is
	 * no cached token to open from, so nothing opens.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		if (openRequest != null && openRequest.callback != null) {
			callbacks.add(openRequest.callback);
		}
		user = Request.userFromSettings();
		accessToken = "CAAT" + UUID.randomUUID().toString().replace("-", "");
		changeState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		user = null;
		if (state != SessionState.CLOSED) {
			changeState(SessionState.CLOSED);
		}
	}

	/**
	 * The new state holds at once; the callbacks hear of it on the main thread afterwards.
	 */
	private void changeState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : toCall) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	/**
	 * Nothing is waiting for an activity result: opening never starts a login activity here.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The app id from the manifest's com.facebook.sdk.ApplicationId meta-data, or null.
	 */
	public String getApplicationId() {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	GraphUser getUser() {
		return user;
	}
}
