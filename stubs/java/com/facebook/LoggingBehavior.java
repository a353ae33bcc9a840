// Stand-in for the Facebook SDK 3 (com.facebook.LoggingBehavior): what the SDK logs.
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_RAW_RESPONSES
}
