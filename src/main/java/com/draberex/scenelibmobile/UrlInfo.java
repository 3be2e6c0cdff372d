/*
 * Wraps one title and url pair read from a Gson JsonObject.
 */
package com.draberex.scenelibmobile;

import com.google.gson.JsonObject;

public class UrlInfo {
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";

	private String title;
	private String url;

	public UrlInfo(JsonObject obj) {
		// If the key is missing, get returns null and getAsString throws NullPointerException.
		title = obj.get(KEY_TITLE).getAsString();
		url = obj.get(KEY_URL).getAsString();
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
