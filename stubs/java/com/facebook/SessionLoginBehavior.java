// Stand-in for the Facebook SDK 3 (com.facebook.SessionLoginBehavior): how a session signs in (the stand-in signs in the same way for each).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SUPPRESS_SSO
}
