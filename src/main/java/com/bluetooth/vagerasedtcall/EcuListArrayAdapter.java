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
 * Shows the control units: name, then the fault count when codes were read or the description,
 * and an image for the status (not read, has codes, no codes).
 */
public class EcuListArrayAdapter extends ArrayAdapter<EcuListItem> {

	private int resource;

	public EcuListArrayAdapter(Context context, int resource, List<EcuListItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		EcuListItem item = getItem(position);
		((TextView) v.findViewById(R.id.device_name)).setText(item.ecu_name);
		// A positive fault count replaces the description with "codes N"; zero or less shows the
		// description.
		String small = item.numFaults > 0 ? getContext().getString(R.string.txt_codes) + " " + item.numFaults : item.ecu_description;
		((TextView) v.findViewById(R.id.device_mac)).setText(small);
		// Status 2 shows red, 3 shows green; 1 and every other value keep the unknown image.
		int image = R.drawable.ecu_state_unknow;
		if (item.ecu_status == 2) image = R.drawable.red_buble;
		if (item.ecu_status == 3) image = R.drawable.green_buble;
		((ImageView) v.findViewById(R.id.image)).setImageResource(image);
		return v;
	}
}
