// Stand-in (stubs/): the start: runs the app under Robolectric with the stand-ins.
package com.bluetooth.vagerasedtcall.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bluetooth.vagerasedtcall.BluetoothDeviceActivity;
import com.bluetooth.vagerasedtcall.ItemStruct;
import com.bluetooth.vagerasedtcall.MainActivity;
import com.bluetooth.vagerasedtcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric with the host's part (Host), the ELM327 stand-in
 * paired and the server stand-in (DecodeServer) set as the app's server, prints what the main
 * screen shows, and saves it as target/main-screen.png. When the
 * device picker opens (no device chosen yet), it picks the stand-in as a user would, so the app
 * connects to it. Run: mvn -q test -Dtest=Start (the name does not end in Test, so the normal
 * test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// the maker's server is the stand-in on 127.0.0.1, found through the app's setting
		DecodeServer server = new DecodeServer();
		System.setProperty("vagerasedtcall.server", server.url());
		Host host = new Host();
		MainActivity main = host.start();
		Host.waitFor(() -> false, 1500); // the screen's first timer runs after 500 ms
		System.out.println("== main screen ==");
		System.out.println("title: " + main.getActionBar().getTitle());
		for (int id : new int[] {R.id.button2, R.id.btnEcuList, R.id.btnScanAll, R.id.btnCheckElm}) {
			Button b = main.findViewById(id);
			System.out.println("button: " + b.getText() + (b.isShown() ? "" : " (hidden)"));
		}
		printDialogs();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		if (picker != null) {
			System.out.println("started: " + picker.intent.getComponent().getClassName());
			if (BluetoothDeviceActivity.class.getName().equals(picker.intent.getComponent().getClassName())) {
				Activity pick = Robolectric.buildActivity(BluetoothDeviceActivity.class, picker.intent).setup().get();
				ListView list = pick.findViewById(R.id.rlistView1);
				for (int i = 0; i < list.getCount(); i++) {
					ItemStruct item = (ItemStruct) list.getItemAtPosition(i);
					System.out.println("  picker lists: " + item.device_name + " " + item.device_mac);
				}
				System.out.println("  user taps " + Host.NAME + " and goes back");
				Host.idle();
				shadowOf(list).performItemClick(0);
				pick.onBackPressed();
				shadowOf(main).receiveResult(picker.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
				boolean connected = Host.waitFor(() -> host.service.isBluetoothConnected(), 30000);
				Host.waitFor(() -> false, 500);
				System.out.println("connected to the stand-in: " + connected);
				NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
				for (StatusBarNotification n : nm.getActiveNotifications()) {
					System.out.println("notification: " + n.getNotification().extras.getCharSequence("android.title")
							+ ": " + n.getNotification().extras.getCharSequence("android.text"));
				}
				printDialogs();
			}
		}
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void printDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing()) continue;
			CharSequence text = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : "";
			System.out.println("dialog: " + d.getClass().getSimpleName() + " " + text);
		}
	}
}
