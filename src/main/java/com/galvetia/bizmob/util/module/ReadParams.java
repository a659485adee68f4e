/*
 * Carries a page's read request from where it is parsed to the reader. The constructor sets the
 * fields once, getters read them, and setActive is the only setter.
 */
package com.galvetia.bizmob.util.module;

import org.json.JSONArray;

/**
 * What the page asked to read: block locations (hex strings), the callback, and for a read
 * followed by a write, the blocks to write and the expected barcode.
 */
public class ReadParams {
	private JSONArray locations;
	private String callback;
	private boolean result;
	private JSONArray writeData;
	private String expectedBarcode;
	private boolean active;

	/**
	 * locations may be null or empty; useDefaultLocations treats both as a request for the default
	 * block.
	 */
	public ReadParams(JSONArray locations, String callback, boolean result, JSONArray writeData, String expectedBarcode) {
		this.locations = locations;
		this.callback = callback;
		this.result = result;
		this.writeData = writeData;
		this.expectedBarcode = expectedBarcode;
	}

	public JSONArray getLocations() {
		return locations;
	}

	public String getCallback() {
		return callback;
	}

	public JSONArray getWriteData() {
		return writeData;
	}

	public String getExpectedBarcode() {
		return expectedBarcode;
	}

	/** No locations given: the default block is read. */
	public boolean useDefaultLocations() {
		return locations == null || locations.length() == 0;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
