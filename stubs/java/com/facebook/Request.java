// Stand-in for the Facebook SDK 3 (com.facebook.Request): Graph API requests; /me answers, on the main thread, with the person the open session signed in as.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = session != null && session.isOpened() ? session.getUser() : null;
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		});
	}

	/**
	 * The person given by the system properties facebook.user.id, facebook.user.name,
	 * facebook.user.email and facebook.user.username (by default made from the name).
	 */
	static GraphUser userFromSettings() {
		String name = System.getProperty("facebook.user.name", "Test Diner");
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", System.getProperty("facebook.user.id", "100000000000001"));
		map.put("name", name);
		map.put("username", System.getProperty("facebook.user.username", name.toLowerCase().replace(' ', '.')));
		map.put("email", System.getProperty("facebook.user.email", "diner@example.com"));
		return new GraphUser() {
			@Override
			public String getId() {
				return (String) map.get("id");
			}

			@Override
			public String getName() {
				return (String) map.get("name");
			}

			@Override
			public String getUsername() {
				return (String) map.get("username");
			}

			@Override
			public Map<String, Object> asMap() {
				return map;
			}
		};
	}
}
