/*
 * Reads the DtcListItemParcel list from the "com.raimis.dtclist" extra and shows the text of each
 * item, one per row, in the dtc_list view.
 */
package com.bluetooth.vagerasedtcall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fault codes, or their decoded texts, handed in under the dtclist extra.
 */
public class DtcListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dtc_list_main);
		List<String> texts = new ArrayList<String>();
		ArrayList<DtcListItemParcel> items = getIntent().getParcelableArrayListExtra("com.raimis.dtclist");
		// A missing extra leaves the list empty instead of failing.
		if (items != null) {
			for (DtcListItemParcel item : items) {
				texts.add(item.dtc_list.text);
			}
		}
		ListView list = (ListView) findViewById(R.id.dtc_list);
		// Each row inflates dtc_list_item and puts its string into the dtc_string_code view.
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.dtc_list_item, R.id.dtc_string_code, texts));
	}
}
