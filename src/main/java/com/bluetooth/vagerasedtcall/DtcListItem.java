package com.bluetooth.vagerasedtcall;

/**
 * One line of DtcListActivity: a fault code or its decoded text.
 */
public class DtcListItem {

	public int type;
	public String text;

	/**
	 * type travels with the item through the parcel; DtcListActivity shows only text.
	 */
	public DtcListItem(int type, String text) {
		this.type = type;
		this.text = text;
	}
}
