/*
 * Covers MainActivity's start and the checkTimer thread it creates, and the settings screen filled
 * from the extras MainActivity sends. It also covers ECUListActivity opened with ACTION_VIEW on a
 * scan file, and the log the report menu shares. Tests that need the service make their own Host;
 * the scan file tests build only activities. Steps that depend on the start's timer are awaited
 * with Host.waitFor, because the timer's first run comes after onCreate.
 */
package com.bluetooth.vagerasedtcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.bluetooth.vagerasedtcall.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** Start, settings, opening a shared scan, sending the report. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startShowsButtonsAndOpensPickerWithNoDevice() {
		Host host = new Host();
		// Threads named checkTimer before and after start; removing the earlier ones leaves only
		// the timer this MainActivity created.
		List<Thread> earlier = checkTimers();
		MainActivity main = host.start();
		List<Thread> timer = checkTimers();
		timer.removeAll(earlier);
		// Until a device name arrives, the action bar title is "VW-AUDI".
		assertEquals("VW-AUDI", main.getActionBar().getTitle().toString());
		assertEquals(main.getString(R.string.txt_read_zgw_list), text(main, R.id.btnEcuList));
		assertEquals(main.getString(R.string.txt_button_scan_all), text(main, R.id.btnScanAll));
		assertEquals(main.getString(R.string.txt_button_run), text(main, R.id.button2));
		assertEquals(main.getString(R.string.txt_button_check_elm), text(main, R.id.btnCheckElm));
		// With no device stored, start opens the picker.
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(BluetoothDeviceActivity.class.getName(), picker.getComponent().getClassName());

		// a device-name message sets the title
		Message name = ((Handler) ReflectionHelpers.getField(main, "mHandler")).obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
		Bundle title = new Bundle();
		title.putString(MainActivity.UPDATE_TILE, Host.NAME);
		name.setData(title);
		name.sendToTarget();
		Host.idle();
		assertEquals(Host.NAME, main.getTitle().toString());

		// leaving the app ends the screen's timer
		assertEquals(1, timer.size());
		host.stop();
		// host.stop() leaves the app; the timer thread must end within 5 s.
		assertTrue(Host.waitFor(() -> !timer.get(0).isAlive(), 5000));
	}

	@Test
	public void startSetsUpTheServiceWithoutLocationWhenTheBinderComesLate() {
		Host host = new Host();
		// Both location rights are denied; setting up the service must not depend on them.
		shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).create();
		// The TimerTask is taken out and run by hand, so it runs at chosen moments: once before
		// the activity resumes, once after Host.idle().
		TimerTask timer = ReflectionHelpers.getField(start.get(), "firstFireTimerFunc");
		timer.run();   // a first run before the posted binder has arrived
		start.start().postCreate(null).resume().visible();
		Host.idle();
		timer.run();   // the next run
		// A non-null UUID shows the second run set the service up, even though the first run came
		// too early.
		assertNotNull(host.service.GetDeviceUUID());
		// Torn down by hand, because this class has no @After.
		start.pause().stop().destroy();
		host.stop();
	}

	@Test
	public void settingsListPairedDevicesAndStoreChoices() {
		Host host = new Host();
		MainActivity main = host.start();
		shadowOf(main).getNextStartedActivity(); // the picker
		// The paired devices are read by the start's first timer run, 500 ms after onCreate.
		Intent[] settings = new Intent[1];
		assertTrue(Host.waitFor(() -> {
			// Each poll clicks Settings again; until the first timer run the intent has no
			// btDevNameList, so the poll repeats until it does.
			shadowOf(main).clickMenuItem(R.id.menu_settings);
			settings[0] = shadowOf(main).getNextStartedActivity();
			return settings[0].getCharSequenceArrayExtra("btDevNameList") != null;
		}, 10000));
		assertEquals(PreferencesActivity.class.getName(), settings[0].getComponent().getClassName());

		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, settings[0]).setup();
		PreferencesActivity prefs = controller.get();
		ListPreference devices = (ListPreference) prefs.findPreference("prefBluetoothDeviceList");
		// The first entry is the paired device's name, and its value is its MAC.
		assertEquals(Host.NAME, devices.getEntries()[0].toString());
		devices.setValue(devices.getEntryValues()[0].toString());
		((CheckBoxPreference) prefs.findPreference("prefServiceAuto")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("prefUploadLog")).setChecked(false);
		// Pausing and destroying the screen ends it; PreferenceUtils then reads the stored choices
		// from the app's context.
		controller.pause().stop().destroy();

		PreferenceUtils stored = new PreferenceUtils(host.app);
		assertEquals(Host.MAC, stored.GetBluetoothDeviceMac());
		assertTrue(stored.AutoconnectBluetooth());
		assertFalse(stored.UploadLog());
	}

	@Test
	public void settingsWithoutPairedListOffersThePlaceholder() {
		// A null and an empty name list must both give the single entry "11 22 33 44 55 66", and a
		// list dialog that still opens.
		for (CharSequence[] names : new CharSequence[][] {null, {}}) {
			Intent intent = new Intent().putExtra("btDevNameList", names).putExtra("btDevMacList", names);
			PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
			ListPreference devices = (ListPreference) prefs.findPreference("prefBluetoothDeviceList");
			assertEquals("11 22 33 44 55 66", devices.getEntryValues()[0].toString());
			// Preference.onClick is protected, so the tap is simulated by reflection.
			ReflectionHelpers.callInstanceMethod(devices, "onClick");   // a tap opens the list's dialog
			assertTrue(devices.getDialog().isShowing());
		}
	}

	@Test
	public void sharedScanOpensReadOnlyAndShowsHistory() throws Exception {
		File scan = File.createTempFile("scan", ".dtc");
		try (FileWriter w = new FileWriter(scan)) {
			// Two units: the engine with NUMDTC 2 and two DTCS entries, the instruments with
			// NUMDTC 0 and none.
			w.write("{\"ECUS\":[{\"NAME\":\"01 - Engine\",\"PART\":\"03L906018\",\"NUMDTC\":2,"
					+ "\"DTCS\":[{\"TEXT\":\"P0301\"},{\"TEXT\":\"P0171\"}]},"
					+ "{\"NAME\":\"17 - Instruments\",\"PART\":\"5K0920871\",\"NUMDTC\":0,\"DTCS\":[]}]}");
		}
		ECUListActivity list = viewScan(Uri.fromFile(scan));
		ListView units = list.findViewById(R.id.ecu_list);
		assertEquals(2, units.getAdapter().getCount());
		EcuListItem engine = (EcuListItem) units.getAdapter().getItem(0);
		assertEquals(2, engine.numFaults);
		// The unit with no faults must get ecu_status 3.
		assertEquals(3, ((EcuListItem) units.getAdapter().getItem(1)).ecu_status);
		// A screen opened from a file must show no visible menu items.
		assertFalse(shadowOf(list).getOptionsMenu().hasVisibleItems());

		shadowOf(units).performItemClick(0);
		// After tapping row 0, the history item opens DtcListActivity, which lists the codes in
		// file order.
		list.onContextItemSelected(new RoboMenuItem(R.id.menu_view_history));
		Intent history = shadowOf(list).getNextStartedActivity();
		assertEquals(DtcListActivity.class.getName(), history.getComponent().getClassName());
		DtcListActivity dtcs = Robolectric.buildActivity(DtcListActivity.class, history).setup().get();
		ListView codes = dtcs.findViewById(R.id.dtc_list);
		assertEquals("P0301", codes.getAdapter().getItem(0));
		assertEquals("P0171", codes.getAdapter().getItem(1));
	}

	@Test
	public void emptyOrMissingScanFileOpensAnEmptyList() throws Exception {
		File empty = File.createTempFile("empty", ".dtc");
		// An empty file and a name in the same folder that does not exist must each open a list
		// with 0 rows.
		for (Uri uri : new Uri[] {Uri.fromFile(empty), Uri.fromFile(new File(empty.getParent(), "missing.dtc"))}) {
			ListView units = viewScan(uri).findViewById(R.id.ecu_list);
			assertEquals(0, units.getAdapter().getCount());
		}
	}

	@Test
	public void sendReportOffersTheLogThroughTheProvider() throws Exception {
		Host host = new Host();
		MainActivity main = host.start();
		// The start's first timer run hands the context on, which opens an empty log.txt.
		assertTrue(Host.waitFor(() -> host.service.GetMscriptUtilsClass() != null
				&& new File(main.getFilesDir(), "log.txt").exists(), 10000));

		// Both lines must later be readable from the shared log.
		host.service.printf("scan line 1");
		host.service.printf("scan line 2");

		shadowOf(main).clickMenuItem(R.id.menu_send_raport);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// Other activities may be started before the chooser; they are skipped, and a null ends
		// the loop so assertNotNull fails.
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
			chooser = shadowOf(main).getNextStartedActivity();
		}
		assertNotNull(chooser);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The log is read through the content resolver from the EXTRA_STREAM uri, so the provider
		// must serve the file.
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		List<String> lines = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(main.getContentResolver().openInputStream(log)))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
		}
		assertTrue(lines.contains("scan line 1"));
		assertTrue(lines.contains("scan line 2"));
	}

	private static ECUListActivity viewScan(Uri uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		return Robolectric.buildActivity(ECUListActivity.class, view).setup().get();
	}

	private static List<Thread> checkTimers() {
		List<Thread> timers = new ArrayList<>();
		// getAllStackTraces covers every live thread; only those named checkTimer are kept.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("checkTimer")) timers.add(t);
		return timers;
	}

	private static String text(MainActivity main, int id) {
		return ((Button) main.findViewById(id)).getText().toString();
	}
}
