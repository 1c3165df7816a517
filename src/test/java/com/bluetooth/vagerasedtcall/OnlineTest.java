/*
 * Runs the online path end to end: setUp starts the local HTTP server and points the app at it. It
 * then starts MainActivity with auto-connect and log upload on, runs the gateway script, opens the
 * unit list and clicks its first row. Each test runs a read script on that list screen and checks
 * what the server received and what the screen opened or showed.
 */
package com.bluetooth.vagerasedtcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bluetooth.vagerasedtcall.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bluetooth.vagerasedtcall.stubs.DecodeServer;
import com.bluetooth.vagerasedtcall.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Online decoding of UDS codes and log upload, against the server stand-in
 * (HttpRequestUtils.SERVER_PROPERTY points at it). The scripts are the test's own lines, run
 * through BluetoothService.Execute with the screen's handler, as a button does after decrypting.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	/**
	 * Opens a session on the gateway and reads DID 2A26, the unit list. It keeps R from its second
	 * byte on in L and hands L to ECU_LIST, after which MainActivity starts the list screen.
	 */
	private static final String LIST = "ELM_CAN_TO=20\nVAG_UDS_ZGW_CONNECT=02 10 03\nCAN_KWP_SEND=03 22 2A 26\n"
			+ "VAG_RECV=R\nGET_VALUE=L R[2]\nECU_LIST=L";
	/** The engine unit's identification, then its ASAM name if asam, then its codes. */
	private static String read(boolean asam) {
		// F187 gives the part number and F19E the ASAM name; 19 02 FF asks for codes with status
		// mask FF, so every stored code qualifies.
		return "ELM_CAN_TO=20\nVAG_UDS_CONNECT=02 10 03\nCAN_KWP_SEND=03 22 F1 87\nVAG_RECV=ID\nECU_ID=ID\n"
				+ (asam ? "CAN_KWP_SEND=03 22 F1 9E\nVAG_RECV=A\nECU_ASAM_ID=A\n" : "")
				+ "CAN_KWP_SEND=03 19 02 FF\nVAG_RECV=DTC\nDTC_LIST=DTC";
	}

	private Host host;
	private DecodeServer server;
	private ECUListActivity list;

	@Before
	public void setUp() throws Exception {
		server = new DecodeServer();
		System.setProperty(HttpRequestUtils.SERVER_PROPERTY, server.url());
		host = new Host();
		// commit() writes synchronously, so these settings are in place before MainActivity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("prefServiceAuto", true)
				.putString("prefBluetoothDeviceList", Host.MAC).putBoolean("prefUploadLog", true).commit();
		MainActivity main = host.start();
		// The pay test builds its expected URL from this UUID, so it must exist before any test
		// runs.
		assertTrue(Host.waitFor(() -> host.service.isBluetoothConnected() && host.service.GetDeviceUUID() != null, WAIT));
		run(host, main, LIST);
		list = Robolectric.buildActivity(ECUListActivity.class, next(main).intent).setup().get();
		assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(list, "mMscriptUtils") != null, WAIT));
		shadowOf((ListView) list.findViewById(R.id.ecu_list)).performItemClick(0);
	}

	@After
	public void tearDown() {
		// The app is closed before the server stops, and the property is cleared so the next test
		// uses its own server's port.
		host.stop();
		server.stop();
		System.clearProperty(HttpRequestUtils.SERVER_PROPERTY);
	}

	/**
	 * An unpaid device gets error 2, so the screen opens the pay page and the server records no
	 * decoding. Once the device is paid, the same script gets its codes back.
	 */
	@Test
	public void codesWithAsamGoForDecodingPayPageUntilPaid() {
		run(host, list, read(true));
		Intent pay = next(list).intent;
		String uuid = host.service.GetDeviceUUID().toString();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		assertEquals(server.url() + "/pay?uuid=" + uuid, pay.getDataString());
		assertEquals(0, server.decoded.size());

		server.markPaid(uuid);
		run(host, list, read(true));
		List<String> shown = codesShown(list);
		assertEquals(1, server.decoded.size());
		assertTrue(server.decoded.get(0).contains("\"EV_ECM20TDI01103L906018J\":[{\"dtc\":\"P030000\"}"));
		// Both engine codes pass mask FF; 03 00 00 reads as P030000 and 01 01 00 as P010100, in
		// the unit's stored order.
		assertEquals(Arrays.asList("P030000", "P010100"), shown);
	}

	@Test
	public void unreachableServerShowsNoConnection() {
		// With the port closed the request cannot connect; the alert is polled because it shows
		// only after the app handles that failure.
		server.stop();
		run(host, list, read(true));
		String noConnection = list.getString(R.string.txt_error_no_connection);
		assertTrue(Host.waitFor(() -> noConnection.equals(alert(list)), WAIT));
	}

	@Test
	public void printLogReachesTheServer() {
		run(host, list, read(false));
		codesShown(list);
		// the screen prints the unit's identification into the log, then asks for the upload
		assertTrue(Host.waitFor(() -> server.logLines.contains("03L906018J"), WAIT));
	}

	@Test
	public void userDataRequestEndsAndCancelDuringARequestStops() throws Exception {
		OnlineTask task = new OnlineTask(host.app, null);
		// Every message the task posts cancels it and is dropped: returning true here never
		// enqueues it.
		task.SetHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				task.cancel();   // the stop comes while run() is still handling the decoding request
				return true;
			}
		});
		task.start();
		task.GetUserData("token");
		// The user-data request must be over, with the state back at STATE_DEFAULT, before the
		// decoding request is given.
		assertTrue(Host.waitFor(() -> task.OnlineTaskState == OnlineTask.STATE_DEFAULT, 5000));
		task.udsDecodeOnline("{}");
		task.join(5000);
		// join waits at most 5 s, so a thread still alive here would mean cancel did not end
		// run().
		assertFalse(task.isAlive());
	}
}
