package com.bluetooth.vagerasedtcall;

import java.util.List;

/**
 * One control unit of the list: its address, name, description (part number once read), status
 * (1 not read, 2 has fault codes, 3 read with none), its fault codes and the addresses used to
 * reach it.
 */
public class EcuListItem {

	public int id;
	public String ecu_name;
	public String ecu_description;
	public int ecu_status;
	public int bindAddr;
	public int numFaults = 0;
	public boolean hasHistory = false;
	public List<String> textList = null;
	public String udsSendAddr = null;
	public String udsRecvAddr = null;
	public String ecu_asam_name = null;

	public EcuListItem(int id, String name, String description, int status, int bindAddr) {
		this.id = id;
		ecu_name = name;
		ecu_description = description;
		ecu_status = status;
		this.bindAddr = bindAddr;
	}

	/**
	 * Takes the "UDS" value of res/raw/ecu_list, the request and reply addresses separated by a
	 * space, for example "7E0 7E8".
	 */
	public void EcuSetUDSAddress(String uds) {
		// A null value leaves both addresses unchanged.
		if (uds == null) return;
		// Trimmed and split on runs of spaces, so "7E0  7E8" gives send 7E0 and receive 7E8. A
		// single address leaves udsRecvAddr as it was.
		String[] addr = uds.trim().split(" +");
		udsSendAddr = addr[0];
		if (addr.length > 1) udsRecvAddr = addr[1];
	}

	public void EcuSetDescription(String description) {
		ecu_description = description;
	}

	public void EcuSetHistory(boolean history) {
		hasHistory = history;
	}

	public void EcuSetStatus(int status) {
		ecu_status = status;
	}

	public void EcuSetNumFaultCodes(int num) {
		numFaults = num;
	}
}
