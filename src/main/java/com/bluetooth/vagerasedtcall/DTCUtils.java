package com.bluetooth.vagerasedtcall;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a read-codes reply into code strings: the SAE form, letter from the top 2 bits of the first
 * byte ("P0301"), and for UDS the failure-type byte after it ("P030100"). Code texts are not looked
 * up here (their tables are hidden resources).
 */
public class DTCUtils
{
	private static final char[] letters = {'P', 'C', 'B', 'U'};

	/**
	 * 0 reads replies as KWP; any other value reads them as UDS.
	 */
	private int ConnectionType = 0;

	/**
	 * The screens hand in their context, handler and key; without the hidden code tables nothing
	 * here uses them.
	 */
	public DTCUtils(Context context, Handler handler, byte[] key)
	{
	}

	public void SetConnectionType(int type)
	{
		ConnectionType = type;
	}

	/**
	 * KWP (ConnectionType 0): 58 N, then N records of code high, code low, status. UDS (1): as
	 * can_kwp_send returns it, length byte first, then 59 02 mask and 4-byte records of 3 code bytes
	 * and a status. A positive reply without codes gives an empty list, anything else null.
	 */
	public List<String> GetDtcList(byte[] reply)
	{
		List<String> dtcs = new ArrayList<String>();

		if(ConnectionType == 0)
		{
			if(reply == null || reply.length < 2 || reply[0] != 0x58)
				return null;
			// Stops at N or at the reply's end, whichever is first. With N=2 and 7 bytes, records
			// start at 2 and 5. A record is read once its two code bytes arrived, even if its
			// status was cut off.
			for(int i = 0; i < (reply[1] & 0xFF) && 4 + 3 * i <= reply.length; i++)
				dtcs.add(Code(reply[2 + 3 * i], reply[3 + 3 * i]));
		}
		else
		{
			if(reply == null || reply.length < 4 || reply[1] != 0x59 || reply[2] != 0x02)
				return null;
			// The length byte counts the bytes after it and is clipped to what arrived. Records
			// begin at index 4; with length 7 and 8 bytes, one record is read.
			int end = Math.min(reply[0] & 0xFF, reply.length - 1) + 1;
			for(int i = 4; i + 4 <= end; i += 4)
				dtcs.add(Code(reply[i], reply[i + 1]) + String.format("%02X", reply[i + 2] & 0xFF));
		}

		return dtcs;
	}

	private String Code(byte high, byte low)
	{
		// High byte 0x03 and low 0x01 give letter P (bits 7-6), digit 0 (bits 5-4), 3 (low
		// nibble), then 01: "P0301".
		return String.format("%c%d%X%02X", letters[(high >> 6) & 3], (high >> 4) & 3, high & 0x0F, low & 0xFF);
	}
}
