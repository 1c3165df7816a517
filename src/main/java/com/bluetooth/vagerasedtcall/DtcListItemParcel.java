/*
 * Wraps a DtcListItem so it can travel in an Intent: writeToParcel writes the type and then the
 * text, and CREATOR reads them back in the same order into a new item.
 */
package com.bluetooth.vagerasedtcall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a DtcListItem to DtcListActivity.
 */
public class DtcListItemParcel implements Parcelable {

	public DtcListItem dtc_list;

	public DtcListItemParcel(DtcListItem item) {
		dtc_list = item;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the reads in createFromParcel below.
		out.writeInt(dtc_list.type);
		out.writeString(dtc_list.text);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DtcListItemParcel> CREATOR = new Parcelable.Creator<DtcListItemParcel>() {
		public DtcListItemParcel createFromParcel(Parcel in) {
			return new DtcListItemParcel(new DtcListItem(in.readInt(), in.readString()));
		}

		public DtcListItemParcel[] newArray(int size) {
			return new DtcListItemParcel[size];
		}
	};
}
