/*
 * Connects in setUp, with autoconnect and Host.MAC stored. It then runs script text built from the
 * constants through the service, and checks what ECUListActivity and DtcListActivity show and what
 * requests the stub adapter recorded. unitList runs LIST on MainActivity and opens the list screen
 * from the intent it starts. readCodes taps a row and runs READ on that screen, and scanAll sets
 * up the scan-all path before the list screen starts. The stub records each request as a prefix, a
 * colon, then the bytes after the length byte, so "05 2F 02 A0 03 01" sent to 714 is checked as
 * "714: 2F 02 A0 03 01".
 */
package com.bluetooth.vagerasedtcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bluetooth.vagerasedtcall.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.bluetooth.vagerasedtcall.stubs.Elm327Adapter;
import com.bluetooth.vagerasedtcall.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The car jobs. Each runs its own script lines through BluetoothService.Execute from the
 * screen's script list and handler, as a button does after decrypting its bundled script.
 */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {

	/** The gateway's list of units, without the reply's length byte, for MainActivity. */
	private static final String LIST = "ELM_CAN_TO=20\nDIALOG_SHOW=Reading the units\nVAG_UDS_ZGW_CONNECT=02 10 03\n"
			+ String.format("CAN_KWP_SEND=03 22 %02X %02X\n", Elm327Adapter.LIST_DID >> 8, Elm327Adapter.LIST_DID & 0xFF)
			+ "VAG_RECV=R\nGET_VALUE=L R[2]\nECU_LIST=L\nDIALOG_CLOSE";
	/** A session with the unit the screen chose; a unit that does not answer leaves S zero. */
	private static final String CONNECT = "ELM_CAN_TO=20\nVAG_UDS_CONNECT=02 10 03\nVAG_RECV=S\nIF=S[1] 00 OFFLINE\n";
	/**
	 * Appended to each unit job: EXIT ends the normal path, and :OFFLINE is the label named in
	 * CONNECT's IF line, where S goes to ECU_ID, ECU_ERROR and DTC_LIST.
	 */
	private static final String OFFLINE = "\nEXIT\n:OFFLINE\nECU_ID=S\nECU_ERROR=S\nDTC_LIST=S";
	/**
	 * The read job; each run sends one "19 02 FF" request, which
	 * scanAllReadsEveryUnitAndCompletesOnce counts per unit.
	 */
	private static final String READ = CONNECT + "DIALOG_SHOW=Reading codes\nCAN_KWP_SEND=03 22 F1 87\nVAG_RECV=ID\nECU_ID=ID\n"
			+ "CAN_KWP_SEND=03 19 02 FF\nVAG_RECV=DTC\nDTC_LIST=DTC\nDIALOG_CLOSE" + OFFLINE;
	/**
	 * Sent to the tapped unit; for row 0 the stub records "7E0: 14 FF FF FF".
	 */
	private static final String CLEAR = CONNECT + "CAN_KWP_SEND=04 14 FF FF FF" + OFFLINE;
	/**
	 * Calls the CLEAR routine three times: first after the gateway connect, then after ATSH 7E0,
	 * then after ATSH 714; the test expects 710 and 714 among the requests.
	 */
	private static final String CLEAR_ALL = "ELM_CAN_TO=20\nVAG_UDS_ZGW_CONNECT=02 10 03\nCALL=CLEAR\n"
			+ "ELM_CMD=R ATSH 7E0\nCALL=CLEAR\nELM_CMD=R ATSH 714\nCALL=CLEAR\nEXIT\n:CLEAR\nCAN_KWP_SEND=04 14 FF FF FF\nRETURN";
	/**
	 * The unit names, in the order the list screen must show them.
	 */
	private static final List<String> UNITS = Arrays.asList("01 - Engine", "17 - Instruments", "19 - CAN Gateway");

	private Host host;
	private MainActivity main;
	private ActivityController<ECUListActivity> listScreen;

	@Before
	public void setUp() {
		// Autoconnect with Host.MAC stored, so the start connects without the picker.
		host = new Host();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean("prefServiceAuto", true).putString("prefBluetoothDeviceList", Host.MAC).commit();
		main = host.start();
		// connected, and the start's timer has handed the service its handler and context
		assertTrue(Host.waitFor(() -> host.service.isBluetoothConnected() && host.service.GetDeviceUUID() != null, WAIT));
	}

	@Test
	public void readUnitList() {
		ECUListActivity list = unitList();
		assertEquals(UNITS, names(list));
		assertTrue(Host.waitFor(() -> main.getString(R.string.txt_compleate).equals(alert(main)), WAIT));
		// The test checks that destroy alone, with no back press, unbinds the screen's service
		// connection.
		listScreen.pause().stop().destroy();   // as a rotation does, with no back press
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(list, "mServiceConnection")));
	}

	@Test
	public void readCodesOfOneUnit() {
		ECUListActivity list = unitList();
		// The engine row reads two codes and its row text becomes the codes label plus " 2".
		assertEquals(Arrays.asList("P030000", "P010100"), readCodes(list, 0));
		assertEquals(list.getString(R.string.txt_codes) + " 2", rowText(list, 0));
	}

	@Test
	public void clearOneUnitAndClearAll() {
		ECUListActivity list = unitList();
		tap(list, 0);
		// CLEAR must reach 7E0, and a read afterwards must find no codes and set numFaults to 0.
		run(host, list, CLEAR);
		assertEquals(Arrays.asList(), readCodes(list, 0));
		assertTrue(host.elm.requests.contains("7E0: 14 FF FF FF"));
		assertEquals(0, list.ecu_item_list.get(0).numFaults);

		// CLEAR_ALL runs from MainActivity; the test waits for the worker to stop before reading
		// row 1, which must also be empty.
		run(host, main, CLEAR_ALL);
		assertTrue(Host.waitFor(() -> !host.service.isExecuting(), WAIT));
		assertTrue(host.elm.requests.containsAll(Arrays.asList("710: 14 FF FF FF", "714: 14 FF FF FF")));
		assertEquals(Arrays.asList(), readCodes(list, 1));
	}

	@Test
	public void scanAllReadsEveryUnitAndCompletesOnce() {
		ECUListActivity list = scanAll(READ);
		String complete = list.getString(R.string.txt_compleate);
		// Waits for the complete alert; at that moment no unit may still have status 1, and the
		// assertion inside fails at once instead of polling on.
		assertTrue(Host.waitFor(() -> {
			if (!complete.equals(alert(list))) return false;
			for (EcuListItem unit : list.ecu_item_list) assertTrue(unit.ecu_name, unit.ecu_status != 1);
			return true;
		}, 3 * WAIT));
		// The engine has 2 faults, the instruments 1 and the gateway 0.
		assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(faults(list, 0), faults(list, 1), faults(list, 2)));
		assertEquals(list.getString(R.string.txt_codes) + " 1", rowText(list, 1));
		// Exactly 3 read requests, one per unit, so no unit is scanned twice.
		assertEquals(3, host.elm.requests.stream().filter(r -> r.endsWith(": 19 02 FF")).count());
		// The complete alert appears on the list screen, not on MainActivity.
		assertNull(alert(main));
		// a unit tapped after the scan reads on its own
		assertTrue(Host.waitFor(() -> !host.service.isExecuting(), WAIT));
		// The worker must be idle before a single row can be read again.
		assertEquals(Arrays.asList("P030000", "P010100"), readCodes(list, 0));
		list.onBackPressed();   // leaving the screen ends the scan task, which polls on otherwise
	}

	@Test
	public void oneUnitReadsAfterScanAllIsStopped() {
		// A 1 s delay after the "Reading codes" line keeps the scan running long enough to stop
		// it.
		ECUListActivity list = scanAll(READ.replace("Reading codes\n", "Reading codes\nDELAY=1000\n"));
		ProgressDialog scan = ReflectionHelpers.getField(list, "scanAllDialog");
		assertTrue(Host.waitFor(scan::isShowing, WAIT));
		// The negative button stops the scan; the dialog must close and the worker must go idle.
		scan.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.waitFor(() -> !scan.isShowing() && !host.service.isExecuting(), WAIT));
		assertEquals(Arrays.asList("P030000", "P010100"), readCodes(list, 0));
	}

	/** What btnScanAll does after decrypting its script; the list screen then scans with read. */
	private ECUListActivity scanAll(String read) {
		// Sets the flags the scan-all button sets, then runs LIST so MainActivity starts the list
		// screen with SCAN_ALL_EXTRA.
		ReflectionHelpers.setField(main, "scanAll", true);
		host.service.SetAutoscanMode(true);
		run(host, main, LIST);
		IntentForResult request = next(main);
		assertTrue(request.intent.getBooleanExtra(MainActivity.SCAN_ALL_EXTRA, false));
		ActivityController<ECUListActivity> c = Robolectric.buildActivity(ECUListActivity.class, request.intent).create();
		ECUListActivity list = c.get();
		// the scan task's LOAD step decrypts read_dtc into the script list; this test's lines stand in
		scriptOf(list, read);
		// The script list is already filled and the state set between create and start, before the
		// activity goes visible.
		ReflectionHelpers.setField(list, "scanTaskState", ECUListActivity.SCAN_TASK_STATE_WAIT);
		c.start().postCreate(null).resume().visible();
		return list;
	}

	@Test
	public void instrumentTestsReachTheUnit() {
		ECUListActivity list = unitList();
		tap(list, 1);
		String complete = list.getString(R.string.txt_compleate);
		// Five requests to the instruments unit, each sent as its own job.
		for (String test : new String[] {"2F 02 A0 03 01", "2F 02 A1 03 01", "2F 02 A2 03 01", "31 01 02 A3", "31 01 02 A4"}) {
			// The length byte is the token count: "2F 02 A0 03 01" has 5 tokens, giving
			// "CAN_KWP_SEND=05 2F 02 A0 03 01".
			run(host, list, CONNECT + String.format("CAN_KWP_SEND=%02X %s\nVAG_RECV=T", test.split(" ").length, test) + OFFLINE);
			assertTrue(Host.waitFor(() -> complete.equals(alert(list)), WAIT));
			((AlertDialog) ReflectionHelpers.getField(list, "ad")).dismiss();
			// Recorded without the length byte, under the 714 prefix.
			assertTrue(host.elm.requests.contains("714: " + test));
		}
	}

	@Test
	public void shareScanAndOpenItAgain() throws Exception {
		ECUListActivity list = unitList();
		readCodes(list, 0);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_share_scan));
		// Sharing writes data.dtc to the app's files.
		File file = host.app.getFileStreamPath("data.dtc");
		JSONArray ecus = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONArray("ECUS");
		// Only the unit that was read, the engine, is saved, with its codes in read order.
		assertEquals(1, ecus.length());
		assertEquals("01 - Engine", ecus.getJSONObject(0).getString("NAME"));
		assertEquals("P010100", ecus.getJSONObject(0).getJSONArray("DTCS").getJSONObject(1).getString("TEXT"));

		// Reopening the file with ACTION_VIEW must show the same unit, codes and row text.
		ECUListActivity view = Robolectric.buildActivity(ECUListActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		assertEquals(Arrays.asList("01 - Engine"), names(view));
		assertEquals(Arrays.asList("P030000", "P010100"), view.ecu_item_list.get(0).textList);
		assertEquals(view.getString(R.string.txt_codes) + " 2", rowText(view, 0));
	}

	@Test
	public void unitThatDoesNotAnswer() throws InterruptedException {
		ECUListActivity list = unitList();
		// The stub's unit 0x01 stops answering before the read.
		host.elm.unit(0x01).absent = true;
		tap(list, 0);
		run(host, list, READ);
		// the offline alert shows before "complete" takes its place: run the messages one by one
		String offline = list.getString(R.string.txt_ecu_offline);
		long end = System.currentTimeMillis() + WAIT;
		while (!offline.equals(alert(list)) && System.currentTimeMillis() < end) {
			// Runs one queued message at a time and sleeps 5 ms when the looper is idle, so the
			// worker can post; the offline alert is seen before the next message replaces it.
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(offline, alert(list));
		// DtcListActivity shows the single line "ECU not detected".
		assertEquals(Arrays.asList("ECU not detected"), codesShown(list));
	}

	@Test
	public void brokenLinkReconnectsAndRunsTheScriptAgain() throws Exception {
		// The socket from setUp's connection, kept to compare with the one after reconnecting.
		BluetoothSocket first = ReflectionHelpers.getField(host.service, "btSocket");
		run(host, main, LIST.replace("02 10 03\n", "02 10 03\nDELAY=1000\n"));
		// The first session request has been sent, so the script is inside its 1 s delay.
		assertTrue(Host.waitFor(() -> host.elm.requests.contains("710: 10 03"), WAIT));
		// the link breaks while the script waits: its next write fails
		((ShadowBluetoothSocket) Shadow.extract(first)).getOutputStreamSink().close();
		ECUListActivity list = Robolectric.buildActivity(ECUListActivity.class, next(main).intent).setup().get();
		assertEquals(UNITS, names(list));
		// The service must now hold a new socket, and the session request must appear twice: once
		// before the break, once on the rerun.
		assertTrue(first != ReflectionHelpers.getField(host.service, "btSocket"));
		assertEquals(2, host.elm.requests.stream().filter("710: 10 03"::equals).count());
	}

	@Test
	public void stopWhileScriptRunsEndsWorkerAndClosesSocket() throws Exception {
		stopIn(8); // executing
	}

	@Test
	public void stopWhileScriptStartsEndsWorkerAndClosesSocket() throws Exception {
		host.elm.silent = true; // the version query before the script waits for its timeout
		stopIn(18); // pre-execute
	}

	/** ServiceStop alone (what onDestroy calls first) while the worker is in the given state. */
	private void stopIn(int state) throws InterruptedException {
		// A 3 s delay keeps the worker in the script long enough to call ServiceStop in the
		// awaited state.
		run(host, main, "DELAY=3000");
		// The explicit type argument makes getField return Integer for the comparison with state.
		assertTrue(Host.waitFor(() -> ReflectionHelpers.<Integer>getField(host.service, "stateBluetoothTask") == state, WAIT));
		host.service.ServiceStop();
		Thread worker = ReflectionHelpers.getField(host.service, "mBluetoothTask");
		// Join is bounded, so a worker that never ends fails the isAlive check instead of hanging
		// the test.
		worker.join(WAIT);
		assertFalse(worker.isAlive());
		// The socket must be disconnected once the worker has ended.
		assertFalse(ReflectionHelpers.<BluetoothSocket>getField(host.service, "btSocket").isConnected());
	}

	/** Runs LIST from MainActivity and opens the list screen it starts, bound to the service. */
	private ECUListActivity unitList() {
		run(host, main, LIST);
		listScreen = Robolectric.buildActivity(ECUListActivity.class, next(main).intent).setup();
		ECUListActivity list = listScreen.get();
		// Waits for the screen's mMscriptUtils field to be set before any tap or script.
		assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(list, "mMscriptUtils") != null, WAIT));
		return list;
	}

	/** Taps row i and reads its codes; returns what DtcListActivity lists. */
	private List<String> readCodes(ECUListActivity list, int i) {
		tap(list, i);
		run(host, list, READ);
		// The caller's READ run has finished showing codes by the time codesShown reads them.
		return codesShown(list);
	}

	private static void tap(ECUListActivity list, int row) {
		// The tapped row becomes the unit a following job runs against.
		shadowOf((ListView) list.findViewById(R.id.ecu_list)).performItemClick(row);
	}

	private static List<String> names(ECUListActivity list) {
		List<String> names = new ArrayList<>();
		// Names in the screen's list order.
		for (EcuListItem unit : list.ecu_item_list) names.add(unit.ecu_name);
		return names;
	}

	private static int faults(ECUListActivity list, int row) {
		return list.ecu_item_list.get(row).numFaults;
	}

	private static String rowText(ECUListActivity list, int row) {
		ListView rows = list.findViewById(R.id.ecu_list);
		// Builds row i with no recycled view and reads its device_mac TextView, which shows the
		// codes label and count.
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.device_mac)).getText().toString();
	}
}
