/*
 * Binds ItemStruct rows to the layout id given at construction: getView inflates that layout only
 * when the list has no view to recycle, then sets the name, address and on/off Bluetooth image on
 * every call, so a recycled row never keeps an earlier device's values.
 */
package com.bluetooth.vagerasedtcall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the device picker's rows: name, address, and an image that tells the selected device.
 */
public class CustomArrayAdapter extends ArrayAdapter<ItemStruct> {

	private int resource;

	public CustomArrayAdapter(Context context, int resource, List<ItemStruct> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// attachToRoot is false because the ListView adds the row itself.
			v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ItemStruct item = getItem(position);
		((TextView) v.findViewById(R.id.device_name)).setText(item.device_name);
		((TextView) v.findViewById(R.id.device_mac)).setText(item.device_mac);
		((ImageView) v.findViewById(R.id.image)).setImageResource(item.checked ? R.drawable.stat_bluetooth_on : R.drawable.stat_bluetooth_off);
		return v;
	}
}
