/*
 * Holds one library entry, its name, code and resource URL, built either field by field from a
 * Gson JsonObject or reflectively by Gson, which can also write it back out as JSON.
 */
package com.draberex.scenelibmobile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class LibInfo {
	private static final String KEY_LIB_NAME = "libname";
	private static final String KEY_LIB_CODE = "libcode";
	private static final String KEY_RESOURCE_URL = "resource_url_json";

	private static final String RESOURCE_URL_FILENAME = "resource_url.json";

	public static String getResourceUrlFilename() {
		return RESOURCE_URL_FILENAME;
	}

	private String libname;
	private String libcode;
	private String resource_url_json;

	public LibInfo() {
	}

	/**
	 * Each of the three keys must be present: a missing key makes get return null and getAsString
	 * throw NullPointerException, which LibInfoParser.parseWithGson catches.
	 */
	public LibInfo(JsonObject obj) {

		JsonElement ejson = obj.get(KEY_LIB_NAME);
		libname = ejson.getAsString();

		ejson = obj.get(KEY_LIB_CODE);
		libcode = ejson.getAsString();

		ejson = obj.get(KEY_RESOURCE_URL);
		resource_url_json = ejson.getAsString();
	}

	/**
	 * Gson fills fields by their names, which equal the key constants, so renaming a field breaks
	 * this path; absent keys leave fields null instead of throwing.
	 */
	static public LibInfo fromJson(String jsonString) {
		Gson gson = new Gson();
		return gson.fromJson(jsonString, LibInfo.class);
	}

	void copyFrom(LibInfo other) {
		libname = other.libname;
		libcode = other.libcode;
		resource_url_json = other.resource_url_json;
	}

	public String getLibName() {
		return libname;
	}

	public String getLibCode() {
		return libcode;
	}

	public String getUrlOfResourceUrl() {
		return resource_url_json;
	}

	@Override
	public String toString() {
		return libname;
	}

	/**
	 * Returns the Gson-readable JSON representation for this object. The
	 * representation is a simple JSON object, with 3 Key/Value pairs.
	 *
	 * @return JSON data string
	 */
	public String toJsonStringWithGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson prettyGson = gsonBuilder.setPrettyPrinting().create();
		return prettyGson.toJson(this);
	}

}
