// Stand-in for the Facebook SDK 3 (com.facebook.Response): the answer to a Graph API request; the stand-in's requests keep nothing in it beyond what the callback gets.
package com.facebook;

public class Response {

	Response() {
	}
}
