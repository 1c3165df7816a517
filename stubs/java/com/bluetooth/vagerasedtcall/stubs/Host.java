// Stand-in (stubs/): the host's part under Robolectric, a stand-in for the phone.
package com.bluetooth.vagerasedtcall.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import com.bluetooth.vagerasedtcall.BluetoothService;
import com.bluetooth.vagerasedtcall.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, the stand-in for a phone and no more: grants the permissions
 * the app checks, gives the device an Android ID, turns the Bluetooth adapter on with the ELM327
 * stand-in paired, builds the real BluetoothService and hands its binder to bindService, and
 * starts MainActivity. The stand-in (elm) answers on whatever socket the service holds.
 */
public class Host {

	/** The paired stand-in adapter (a made-up address). */
	public static final String MAC = "00:1D:A5:00:32:7E";
	public static final String NAME = "OBDII";

	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	public final BluetoothService service;
	public final Elm327Adapter elm;
	private ActivityController<MainActivity> main;

	public Host() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The same fixed Android ID on every run, where each phone has its own.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5b1d3a7e90c2f418");
		shadowOf(bluetooth).setEnabled(true);
		shadowOf(bluetooth).setAddress("3C:5A:B4:10:20:30"); // the phone's own adapter
		BluetoothDevice adapter = bluetooth.getRemoteDevice(MAC);
		shadowOf(adapter).setName(NAME);
		shadowOf(adapter).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(adapter));
		service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothService.class), service.onBind(null));
		elm = new Elm327Adapter(() -> (BluetoothSocket) ReflectionHelpers.getField(service, "btSocket"));
	}

	/**
	 * Starts MainActivity as the launcher does. onServiceConnected is posted during onCreate and
	 * arrives on the idle right after it, as on a phone, well before the screen's 500 ms timer.
	 */
	public MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).create();
		idle();
		main.start().postCreate(null).resume().visible();
		idle();
		return main.get();
	}

	/**
	 * Closes the app as a user leaving it would (MainActivity.onDestroy stops the service's
	 * worker), so that no thread of this run posts into the next test's main looper.
	 */
	public void stop() {
		if (main != null) main.pause().stop().destroy();
		service.ServiceStop();
		service.SetBluetoothTaskState(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds or timeoutMs has passed; returns done's last value. */
	public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
