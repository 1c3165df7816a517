package com.bluetooth.vagerasedtcall;

/**
 * One row of the device picker: a Bluetooth device's name and address, and whether it is the one
 * selected.
 */
public class ItemStruct {

	public String device_name;
	public String device_mac;
	public boolean checked = false;

	/**
	 * The id argument is not stored.
	 */
	public ItemStruct(String name, String mac, String id) {
		device_name = name;
		device_mac = mac;
	}
}
