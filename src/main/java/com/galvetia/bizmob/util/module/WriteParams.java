/*
 * Holds a page's write request: the callback name and the JSON array of blocks. Both are set once
 * by the constructor and read through getters.
 */
package com.galvetia.bizmob.util.module;

import org.json.JSONArray;

/**
 * What the page asked to write: the callback and the blocks ({block_loc, block_data{1..4}}).
 */
public class WriteParams {
	private String callback;
	private JSONArray blocks;

	public WriteParams(String callback, JSONArray blocks) {
		this.callback = callback;
		this.blocks = blocks;
	}

	public String getCallback() {
		return callback;
	}

	public JSONArray getBlocks() {
		return blocks;
	}
}
