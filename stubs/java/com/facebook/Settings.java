// Stand-in for the Facebook SDK 3 (com.facebook.Settings): the SDK's global settings; keeps the logging behaviours asked for.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public final class Settings {

	private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		synchronized (loggingBehaviors) {
			loggingBehaviors.add(behavior);
		}
	}
}
