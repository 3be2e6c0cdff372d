/*
 * Holds the version number, download address and description read from the library list's version
 * file. Until a setter runs, the number is 0 and the strings are null.
 */
package com.draberex.scenelibmobile;

public class LibListUpdateInfo {
	private int version;
	private String url;
	private String desc;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
