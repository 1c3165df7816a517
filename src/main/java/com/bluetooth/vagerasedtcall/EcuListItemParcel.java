/*
 * Flattens all eleven fields of an EcuListItem into a Parcel and rebuilds them. A Parcel carries
 * no field names, so writeToParcel and the private Parcel constructor must keep exactly the same
 * order. The first five fields go through the EcuListItem constructor, and the rest are set on it
 * afterward.
 */
package com.bluetooth.vagerasedtcall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an EcuListItem from the main screen to ECUListActivity.
 */
public class EcuListItemParcel implements Parcelable {

	public EcuListItem ecu_list;

	public EcuListItemParcel(EcuListItem item) {
		ecu_list = item;
	}

	private EcuListItemParcel(Parcel in) {
		ecu_list = new EcuListItem(in.readInt(), in.readString(), in.readString(), in.readInt(), in.readInt());
		ecu_list.numFaults = in.readInt();
		// hasHistory travels as an int, 1 or 0, because it is written with writeInt.
		ecu_list.hasHistory = in.readInt() != 0;
		// A null textList written by writeStringList comes back as null here.
		ecu_list.textList = in.createStringArrayList();
		ecu_list.udsSendAddr = in.readString();
		ecu_list.udsRecvAddr = in.readString();
		ecu_list.ecu_asam_name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ecu_list.id);
		out.writeString(ecu_list.ecu_name);
		out.writeString(ecu_list.ecu_description);
		out.writeInt(ecu_list.ecu_status);
		out.writeInt(ecu_list.bindAddr);
		out.writeInt(ecu_list.numFaults);
		out.writeInt(ecu_list.hasHistory ? 1 : 0);
		out.writeStringList(ecu_list.textList);
		out.writeString(ecu_list.udsSendAddr);
		out.writeString(ecu_list.udsRecvAddr);
		out.writeString(ecu_list.ecu_asam_name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<EcuListItemParcel> CREATOR = new Parcelable.Creator<EcuListItemParcel>() {
		public EcuListItemParcel createFromParcel(Parcel in) {
			return new EcuListItemParcel(in);
		}

		public EcuListItemParcel[] newArray(int size) {
			return new EcuListItemParcel[size];
		}
	};
}
