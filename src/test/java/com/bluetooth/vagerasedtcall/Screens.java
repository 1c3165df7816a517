package com.bluetooth.vagerasedtcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.bluetooth.vagerasedtcall.stubs.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the script tests do on the screens, shared by CarJobsTest and OnlineTest. */
final class Screens {

	static final long WAIT = 30000;

	/** What a button does after decrypting: the lines go to the screen's script list and run. */
	static void run(Host host, Activity screen, String script) {
		// The previous script has to end before its handler and line list are swapped out.
		assertTrue(Host.waitFor(() -> !host.service.isExecuting(), WAIT));
		// Replies go to the screen's own handler, as when the screen runs the script itself.
		host.service.SetAppHandler(ReflectionHelpers.getField(screen, "mHandler"));
		host.service.Execute(scriptOf(screen, script));
	}

	static List<String> scriptOf(Activity screen, String script) {
		// The screen's own list object is refilled, not replaced, so the screen sees the same
		// lines.
		List<String> lines = ReflectionHelpers.getField(screen, "script");
		lines.clear();
		lines.addAll(Arrays.asList(script.split("\n")));
		// The trailing null ends the script, as in ScriptRulesTest.
		lines.add(null);
		return lines;
	}

	static IntentForResult next(Activity screen) {
		// Peek while waiting so the intent is not consumed; it is taken only once it is there.
		assertTrue(Host.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, WAIT));
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** What the DtcListActivity that the screen opens lists. */
	static List<String> codesShown(Activity screen) {
		IntentForResult request = next(screen);
		assertEquals(DtcListActivity.class.getName(), request.intent.getComponent().getClassName());
		ListView rows = Robolectric.buildActivity(DtcListActivity.class, request.intent).setup().get().findViewById(R.id.dtc_list);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) codes.add((String) rows.getItemAtPosition(i));
		return codes;
	}

	/** The message of the screen's alert while it shows, or null. */
	static String alert(Activity screen) {
		AlertDialog ad = ReflectionHelpers.getField(screen, "ad");
		return ad != null && ad.isShowing() ? String.valueOf(shadowOf(ad).getMessage()) : null;
	}
}
