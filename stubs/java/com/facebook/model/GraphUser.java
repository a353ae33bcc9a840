// Stand-in for the Facebook SDK 3 (com.facebook.model.GraphUser): the signed-in person as the Graph API's /me gives it.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

	String getId();

	String getName();

	String getUsername();

	Map<String, Object> asMap();
}
