/*
 * Holds the app update details parsed from the server's version.xml: the version, download address
 * and description, and whether the update is forced.
 */
package com.draberex.scenelibmobile;

public class UpdataInfo {
	private int version;
	private String url;
	private String description;
	/**
	 * This stays false unless a force_update tag sets it.
	 */
	private boolean forceUpdate = false;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
