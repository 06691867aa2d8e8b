package com.zalnotor.items;

import org.json.JSONArray;

/**
 * One group of the meaning list: its title and its entries.
 */
public class ListItem {
	/**
	 * key is the group title and vals its entries; both are null until set.
	 */
	private String key;
	private JSONArray vals;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public JSONArray getVals() {
		return vals;
	}

	public void setVals(JSONArray vals) {
		this.vals = vals;
	}
}
