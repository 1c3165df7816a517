/*
 * Tests the script layer without Bluetooth or screens: MscriptUtils parameters and variables, an
 * MscriptEngine run and DTCUtils decoding of KWP and UDS replies. The engine test polls
 * isScriptTerminate, then idles the main looper so posted messages reach its handler before the
 * asserts.
 */
package com.bluetooth.vagerasedtcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bluetooth.vagerasedtcall.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the car jobs rest on: parameters, control flow, variables, code lists. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {

	/**
	 * A run of spaces counts as one separator, and parameters are numbered from 1 after '='.
	 */
	@Test
	public void paramsSkipRunsOfSpaces() {
		MscriptUtils u = new MscriptUtils(null);
		assertEquals(3, u.NumParams("X=a  b c"));
		assertEquals("b", u.GetParam("X=a  b c", 2));
		assertEquals("c", u.GetParam("X=a  b   c", 3));
	}

	/**
	 * "X " is found as "X" and the second set replaces the first; writing byte 5 of A leaves byte
	 * 200 as it was.
	 */
	@Test
	public void variablesFoundByTrimmedNameAndPastIndex127() {
		MscriptUtils u = new MscriptUtils(null);
		u.SetVariableValueString("X =01", bytes(0x01));
		u.SetVariableValueString("X =02", bytes(0x02));
		assertArrayEquals(bytes(0x02), u.GetVariableValueString("X"));
		u.SetVariableValueByte("A", 200, (byte) 0x55);
		u.SetVariableValueByte("A", 5, (byte) 0x01);
		assertEquals(0x55, u.GetVariableValueByte("A", 200));
	}

	@Test
	public void controlFlowVariablesAndArithmetic() {
		List<String> texts = new ArrayList<>();
		List<Integer> codes = new ArrayList<>();
		MscriptEngine engine = new MscriptEngine();
		engine.SetHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
				texts.add(msg.getData().getString(MainActivity.TEXT_VALUE));
			}
		});
		// Indexes are 1-based, so A[2]=7F turns A into 01 7F 03, and B becomes 7F, 05, then all of
		// A. SUB sets C before IF sees B[1]=7F and skips N=00. GET_VALUE takes B from byte 2 (05
		// 01 7F 03) and INSERT puts EE in front. EXIT keeps X=01 from running.
		engine.Execute(Arrays.asList("A=01 02 03", "A[2]=7F", "B=A[2] 05 A", "CALL=SUB",
				"IF=B[1]  7F YES", "N=00", "GOTO=END", ":YES", "N=01", ":END",
				"LDAA=C8", "LDAB=03", "MULD", "LDAB=04", "DIVD", "STD=M",
				"GET_VALUE=G B[2]", "INSERT=G[1] EE", "ECU_LIST=B", "EXIT", "X=01",
				":SUB", "C=AA", "RETURN", null), new BluetoothFuncs(), false);
		assertTrue(Host.waitFor(engine::isScriptTerminate, 5000));
		Host.idle();

		MscriptUtils v = engine.mMscriptUtils;
		assertArrayEquals(bytes(0x01, 0x7F, 0x03), v.GetVariableValueString("A"));
		assertArrayEquals(bytes(0x7F, 0x05, 0x01, 0x7F, 0x03), v.GetVariableValueString("B"));
		assertArrayEquals(bytes(0xAA), v.GetVariableValueString("C"));
		assertArrayEquals(bytes(0x01), v.GetVariableValueString("N"));
		assertArrayEquals(bytes(0x00, 0x96), v.GetVariableValueString("M"));   // 200 * 3 / 4
		assertArrayEquals(bytes(0xEE, 0x05, 0x01, 0x7F, 0x03), v.GetVariableValueString("G"));
		assertNull(v.GetVariableValueString("X"));
		assertEquals(Arrays.asList(MainActivity.MESSAGE_ECU_LIST, MainActivity.SCRIPT_COMPLETE), codes);   // the list's variable, then "complete" once
		assertEquals("B", texts.get(0));
	}

	@Test
	public void codeListsOfKwpAndUdsReplies() {
		DTCUtils d = new DTCUtils(null, null, null);
		assertEquals(Arrays.asList("P0301", "U0123"), d.GetDtcList(bytes(0x58, 0x02, 0x03, 0x01, 0x20, 0xC1, 0x23, 0x08)));
		// Zero codes give an empty list, not null.
		assertEquals(Arrays.asList(), d.GetDtcList(bytes(0x58, 0x00)));
		assertNull(d.GetDtcList(bytes(0x7F, 0x18, 0x11)));
		// In the next case, 0B counts 59 02 FF plus two 4-byte records. 03 00 00 2F gives P030000,
		// 81 23 45 08 gives B012345, and the AA past 11 bytes is ignored.
		d.SetConnectionType(1);
		// length byte first, then 59 02 mask and records; a single frame is padded
		assertEquals(Arrays.asList("P030000", "B012345"),
				d.GetDtcList(bytes(0x0B, 0x59, 0x02, 0xFF, 0x03, 0x00, 0x00, 0x2F, 0x81, 0x23, 0x45, 0x08, 0xAA)));
		assertEquals(Arrays.asList(), d.GetDtcList(bytes(0x03, 0x59, 0x02, 0xFF, 0xAA, 0xAA, 0xAA, 0xAA)));
		assertNull(d.GetDtcList(bytes(0x03, 0x7F, 0x19, 0x31, 0xAA, 0xAA, 0xAA, 0xAA)));
		assertNull(d.GetDtcList(new byte[8]));   // a unit that did not answer
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}
}
