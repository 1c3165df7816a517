/*
 * Drives picking an adapter, connecting to it, connecting on its own and checking it, all under
 * Robolectric. Each test gets its own Host from setUp, which tearDown stops. Most tests start
 * MainActivity with host.start() and take the picker request it launches (pickerRequest). They
 * build BluetoothDeviceActivity from that request's intent and deliver the picker's result back
 * with back(), so MainActivity gets the result the way a finished picker would give it. Connecting
 * ends asynchronously, so success is polled through Host.waitFor: the notification posted under id
 * R.drawable.ic_launcher, then host.service.isBluetoothConnected(). Alert text is read from the
 * dialogs Robolectric has shown.
 */
package com.bluetooth.vagerasedtcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bluetooth.vagerasedtcall.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pick the adapter and connect, connect by itself, settings, check the adapter. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

	/**
	 * Upper limit in milliseconds for each Host.waitFor poll; a passing test returns as soon as
	 * its condition holds, so this only bounds a failing one.
	 */
	private static final long WAIT = 30000;
	/**
	 * The address the picker returns when back is pressed with no row tapped;
	 * backWithNothingTappedStartsNoConnection expects exactly this string.
	 */
	private static final String PLACEHOLDER = "11 22 33 44 55 66";
	private Host host;

	@Before
	public void setUp() {
		// A new Host for every test; tests change its adapter state (enabled flag) and its ELM
		// stub (rejects, silent), so nothing is shared between tests.
		host = new Host();
	}

	@After
	public void tearDown() {
		// Runs after each test, also after a failed assertion, so host.stop() is always reached.
		host.stop();
	}

	@Test
	public void pickSearchTapBackConnects() {
		// With no device stored, starting MainActivity launches the picker for a result.
		MainActivity main = host.start();
		IntentForResult request = pickerRequest(main);
		BluetoothDeviceActivity pick = Robolectric.buildActivity(BluetoothDeviceActivity.class, request.intent).setup().get();
		ListView list = pick.findViewById(R.id.rlistView1);
		// Before any search the list holds only the paired device, Host.MAC, as row 0.
		assertEquals(1, list.getCount());
		assertEquals(Host.MAC, ((ItemStruct) list.getItemAtPosition(0)).device_mac);

		// The search button must start discovery; the test then sends the broadcasts a real scan
		// would: ACTION_FOUND with a new address, then ACTION_DISCOVERY_FINISHED.
		pick.findViewById(R.id.find_bluetooth).performClick();
		assertTrue(host.bluetooth.isDiscovering());
		BluetoothDevice found = host.bluetooth.getRemoteDevice("00:1D:A5:00:00:01");
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Receivers run on the main looper, so it is idled before counting; the found device is
		// appended after the paired one, giving 2 rows with it at row 1.
		Host.idle();
		assertEquals(2, list.getCount());
		assertEquals(found.getAddress(), ((ItemStruct) list.getItemAtPosition(1)).device_mac);

		// Row 0 is the paired Host.MAC, so the address returned after back must equal it.
		shadowOf(list).performItemClick(0);
		pick.onBackPressed();
		assertEquals(Host.MAC, back(main, request, pick));
		// The connection notification is the signal that connecting finished; the service flag is
		// checked only after it appears.
		assertTrue(Host.waitFor(() -> connectedNotification() != null, WAIT));
		assertTrue(host.service.isBluetoothConnected());
	}

	@Test
	public void connectFailureShowsBluetoothError() {
		MainActivity main = host.start();
		IntentForResult request = pickerRequest(main);
		BluetoothDeviceActivity pick = Robolectric.buildActivity(BluetoothDeviceActivity.class, request.intent).setup().get();
		shadowOf((ListView) pick.findViewById(R.id.rlistView1)).performItemClick(0);
		pick.onBackPressed();
		// Disabling the adapter after the tap but before the result is delivered makes the connect
		// that MainActivity starts fail.
		shadowOf(host.bluetooth).setEnabled(false);
		assertEquals(Host.MAC, back(main, request, pick));
		// The failure must surface as the txt_bluetooth_error alert, with no connection and no
		// notification afterwards.
		assertTrue(Host.waitFor(() -> main.getString(R.string.txt_bluetooth_error).equals(alert()), WAIT));
		assertFalse(host.service.isBluetoothConnected());
		assertNull(connectedNotification());
	}

	@Test
	public void backWithNothingTappedStartsNoConnection() {
		MainActivity main = host.start();
		IntentForResult request = pickerRequest(main);
		BluetoothDeviceActivity pick = Robolectric.buildActivity(BluetoothDeviceActivity.class, request.intent).setup().get();
		// Back with no tap still returns a result, carrying PLACEHOLDER; MainActivity must then
		// start no script and show no dialog.
		pick.onBackPressed();
		assertEquals(PLACEHOLDER, back(main, request, pick));
		assertFalse(host.service.isExecuting());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void autoconnectWithStoredDeviceConnectsWithoutPicker() {
		// startConnected stores autoconnect and Host.MAC, so MainActivity connects on its own and
		// must start no picker.
		MainActivity main = startConnected();
		assertNotNull(connectedNotification());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void newDeviceFromSettingsIsConnected() {
		MainActivity main = host.start();
		// Takes the picker request off the queue, so the next started activity read below is the
		// settings screen.
		pickerRequest(main);
		// the screen's first timer reads the paired devices for the settings screen
		assertTrue(Host.waitFor(() -> host.service.GetDeviceUUID() != null, WAIT));
		// clickMenuItem returns true only if the activity handled the item.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup();
		ListPreference devices = (ListPreference) settings.get().findPreference("prefBluetoothDeviceList");
		// The settings list is filled from the paired devices read earlier, so Host.MAC must be
		// one of its values.
		assertTrue(Arrays.asList(devices.getEntryValues()).contains(Host.MAC));
		// what the list's dialog does on a tap
		assertTrue(devices.getOnPreferenceChangeListener().onPreferenceChange(devices, Host.MAC));
		// Stores the value the listener just accepted, as the dialog does after a tap.
		devices.setValue(Host.MAC);
		settings.get().onBackPressed();
		settings.pause().stop();
		// Settings returns RESULT_CANCELED with no data; MainActivity must still read the stored
		// device and connect to it.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Host.waitFor(() -> connectedNotification() != null, WAIT));
		assertTrue(host.service.isBluetoothConnected());
	}

	/**
	 * First start on a newer platform with nothing granted: one request for all, the missing right
	 * named (no crash when discovery finds a device), and the paired adapter listed once granted.
	 */
	@Test
	public void firstLaunchAsksOnceAndListsPairedAfterGrant() {
		// The three rights expected in a single request, in this order; the requested list is
		// compared with this array element by element.
		String[] asked = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION};
		shadowOf(host.app).denyPermissions(asked);
		// With security exceptions on, reading the paired device throws, as it would without
		// BLUETOOTH_CONNECT.
		shadowOf(host.bluetooth.getRemoteDevice(Host.MAC)).setShouldThrowSecurityExceptions(true);
		BluetoothDeviceActivity pick = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup().get();
		// Starting the picker with nothing granted must ask for all three rights in one request
		// and name the missing one in an alert.
		assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(pick).getLastRequestedPermission().requestedPermissions));
		assertEquals(pick.getString(R.string.txt_permision_required_bluetooth), alert());
		BluetoothDevice found = host.bluetooth.getRemoteDevice("00:1D:A5:00:00:01");
		// A found device that also throws must neither crash the receiver nor be listed, so the
		// list stays at 0 rows.
		shadowOf(found).setShouldThrowSecurityExceptions(true);
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		Host.idle();
		ListView list = pick.findViewById(R.id.rlistView1);
		assertEquals(0, list.getCount());

		shadowOf(host.app).grantPermissions(asked);
		// new int[3] is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every right
		// reads as granted.
		pick.onRequestPermissionsResult(shadowOf(pick).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
		// After the grant the picker reads the paired devices again and lists Host.MAC once.
		assertEquals(1, list.getCount());
		assertEquals(Host.MAC, ((ItemStruct) list.getItemAtPosition(0)).device_mac);
	}

	/** Before Android 12 the scan and connect permissions do not exist: the platform says denied. */
	@Test
	public void tapSelectsOnPlatformWithoutScanPermission() {
		int sdk = Build.VERSION.SDK_INT;
		// Sets SDK_INT to R (API 30), where the code takes its pre-12 path; finally puts the real
		// value back for later tests in the same JVM.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
		try {
			// On API 30 these rights read as denied; the tap must still return Host.MAC, and the
			// paired list must still hold one device.
			shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
			BluetoothDeviceActivity pick = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup().get();
			shadowOf((ListView) pick.findViewById(R.id.rlistView1)).performItemClick(0);
			pick.onBackPressed();
			assertEquals(Host.MAC, shadowOf(pick).getResultIntent().getStringExtra(BluetoothDeviceActivity.EXTRA_DEVICE_ADDRESS));
			assertEquals(1, host.service.GetPairedDevices().size());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** A request from a screen while the worker retries a failed connect is answered, not lost. */
	@Test
	public void versionAskedWhileConnectRetriesIsAnswered() {
		// A CopyOnWriteArrayList lets the waitFor lambdas read the replies while the handler adds
		// to them.
		List<Integer> replies = new CopyOnWriteArrayList<>();
		// Collects the what code of every message the service sends to the app.
		host.service.SetAppHandler(new Handler(Looper.getMainLooper(), m -> replies.add(m.what)));
		// With the adapter off, each connect fails, so the worker stays in its connect retries.
		shadowOf(host.bluetooth).setEnabled(false);
		host.service.SetDefaultDevice(Host.MAC);
		host.service.SetBluetoothTaskState(2); // connect, as MainActivity asks for a chosen device
		// A BLUETOOTH_STATE_CHANGE reply shows the worker has reached the failing connect before
		// the version request is sent.
		assertTrue(Host.waitFor(() -> replies.contains(MainActivity.BLUETOOTH_STATE_CHANGE), WAIT));
		host.service.GetElmAPPVersion();
		// The version request must be answered with MESSAGE_ELM_APP_UPDATE_ERROR within 6 s while
		// the connect keeps failing.
		assertTrue(Host.waitFor(() -> replies.contains(MainActivity.MESSAGE_ELM_APP_UPDATE_ERROR), 6000));
	}

	@Test
	public void closeReleasesTheSocket() throws Exception {
		BluetoothSocket socket = host.bluetooth.getRemoteDevice(Host.MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The socket is connected first, so isConnected() reading false afterwards can only come
		// from close().
		socket.connect();
		BluetoothFuncs funcs = new BluetoothFuncs();
		funcs.SetHandler(new Handler(Looper.getMainLooper()));
		// Hands the open socket to BluetoothFuncs, whose handler is set just before; close() must
		// then disconnect it.
		funcs.connected(socket, null);
		funcs.close();
		assertFalse(socket.isConnected());
	}

	@Test
	public void checkPassesOnElm327() {
		// Against the stub ELM327 answering every command, the check dialog must show
		// txt_test_result_ok.
		assertEquals(R.string.txt_test_result_ok, check(startConnected()));
	}

	@Test
	public void checkFailsOnCloneRejectingOneCommand() {
		// rejects names one AT command the stub refuses; refusing ATFCSH alone must turn the
		// result into txt_test_result_error.
		host.elm.rejects = "ATFCSH";
		assertEquals(R.string.txt_test_result_error, check(startConnected()));
	}

	@Test
	public void checkOfSilentAdapterOpensPicker() {
		MainActivity main = startConnected();
		// A silent adapter answers nothing; the check must then send the user back to the picker
		// and show no alert.
		host.elm.silent = true;
		main.findViewById(R.id.btnCheckElm).performClick();
		// peek leaves the request queued, so pickerRequest can still take it and check its class.
		assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, WAIT));
		assertEquals(BluetoothDeviceActivity.class.getName(), pickerRequest(main).intent.getComponent().getClassName());
		assertNull(alert());
	}

	/** Clicks the check button and returns the string id of the dialog's message. */
	private int check(MainActivity main) {
		// The check runs asynchronously; its result is whichever alert appears first.
		main.findViewById(R.id.btnCheckElm).performClick();
		assertTrue(Host.waitFor(() -> alert() != null, WAIT));
		// Returns 0 when the message is neither result, so an unexpected alert fails the caller's
		// assertEquals with 0.
		return alert().equals(main.getString(R.string.txt_test_result_ok)) ? R.string.txt_test_result_ok
				: alert().equals(main.getString(R.string.txt_test_result_error)) ? R.string.txt_test_result_error : 0;
	}

	private MainActivity startConnected() {
		// commit() finishes the write before host.start() reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean("prefServiceAuto", true).putString("prefBluetoothDeviceList", Host.MAC).commit();
		MainActivity main = host.start();
		assertTrue(Host.waitFor(() -> connectedNotification() != null, WAIT));
		return main;
	}

	private static IntentForResult pickerRequest(MainActivity main) {
		// Consumes the request, so a second call returns the next started activity, not this one.
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothDeviceActivity.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	/** Hands the picker's result back to MainActivity; returns the address it carried. */
	private static String back(MainActivity main, IntentForResult request, Activity pick) {
		Intent result = shadowOf(pick).getResultIntent();
		// Passes the picker's own result code and intent to MainActivity's onActivityResult.
		shadowOf(main).receiveResult(request.intent, shadowOf(pick).getResultCode(), result);
		return result.getStringExtra(BluetoothDeviceActivity.EXTRA_DEVICE_ADDRESS);
	}

	private Notification connectedNotification() {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow keeps notifications by id; null means none was posted under
		// R.drawable.ic_launcher.
		return shadowOf(nm).getNotification(R.drawable.ic_launcher);
	}

	/** The message of the alert showing now (progress dialogs left out), or null. */
	private static String alert() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is left out explicitly; the first showing
			// alert found is returned.
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				return String.valueOf(shadowOf((AlertDialog) d).getMessage());
			}
		}
		return null;
	}
}
