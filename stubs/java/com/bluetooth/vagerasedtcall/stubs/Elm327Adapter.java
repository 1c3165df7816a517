// Stand-in (stubs/): a plain stand-in for the ELM327 Bluetooth adapter and the car behind it (a device), not the real hardware.
package com.bluetooth.vagerasedtcall.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * A plain stand-in for an ELM327-type Bluetooth adapter and the small car behind it; it is not a
 * real adapter, nor a real car. It sits on the shadow BluetoothSocket that Robolectric gives
 * BluetoothService: it reads what the app writes from the socket's output sink on its own daemon
 * thread and answers into the socket's input feeder, one line per command ended by "\r" and the
 * ">" prompt, as an ELM327 v1.5 with echo off does. Nothing is canned per test: every answer
 * follows from what was sent and from the car's state.
 *
 * AT commands: ATI and ATZ give "ELM327 v1.5", ATRV a voltage, ATDP the protocol, the other
 * ELM327 commands "OK", anything else "?". Lines of hex bytes (an optional leading '.') are CAN
 * frames to the unit whose request address ATSH set; the unit answers UDS as ISO-TP frames in
 * text (single frames, or a first frame 10 LL that waits for the app's flow control 30 before
 * the consecutive frames 21, 22...), and takes multi-frame requests (it answers the app's first
 * frame with the flow control frame 30 00 00).
 */
public class Elm327Adapter {

	public static final String ID = "ELM327 v1.5";
	/** The gateway's DID that lists the units (records: address, bind address, 01, 01). */
	public static final int LIST_DID = 0x2A26;
	private static final Pattern AT = Pattern.compile("AT(@1|AL|AR|AT[0-2]|BD|BI|CAF[01]|CEA.*|CF.*"
			+ "|CM.*|CP.*|CRA.*|CS|CSM[01]|CV.*|D|D[01]|DM1|DPN?|E[01]|FCS[DHM].*|FE|H[01]|I|IB.*|IFR.*"
			+ "|IGN|IIA.*|KW[01]?|L[01]|LP|M[01]|MA|MR.*|MT.*|NL|PB.*|PC|PP.*|R[01]|RA.*|RD|RTR|RV|S[01]"
			+ "|SH[0-9A-F]{3,8}|SI|SP.*|SR.*|SS|ST.*|SW.*|TA.*|TP.*|V[01]|WM.*|WS|Z)");

	/** One control unit: VAG address, UDS request and reply addresses, identification, codes. */
	public static class Unit {
		public final int address, request, reply;
		public final String part, asam;
		/** Stored codes, each {3-byte DTC, status byte}; ClearDiagnosticInformation empties it. */
		public final List<int[]> codes = new CopyOnWriteArrayList<>();
		/** An absent unit never answers. */
		public volatile boolean absent;
		private byte[] rx;          // a multi-frame request being received
		private int rxLen, rxPos;
		private byte[] tx;          // a multi-frame answer waiting for the app's flow control

		Unit(int address, int request, int reply, String part, String asam, int[]... codes) {
			this.address = address;
			this.request = request;
			this.reply = reply;
			this.part = part;
			this.asam = asam;
			this.codes.addAll(Arrays.asList(codes));
		}
	}

	public static final String VIN = "WVWZZZ1KZ8W000001";
	public final List<Unit> units = List.of(
			new Unit(0x01, 0x7E0, 0x7E8, "03L906018J", "EV_ECM20TDI01103L906018J",
					new int[] {0x030000, 0x2F}, new int[] {0x010100, 0x08}),
			new Unit(0x17, 0x714, 0x77E, "1K0920861A", "EV_Kombi_UDS_VDD_RM09",
					new int[] {0xC12100, 0x09}),
			new Unit(0x19, 0x710, 0x77A, "1K0907530L", "EV_GatewCanDiagn_004"));
	/** Every complete UDS request that reached a unit, as "714: 2F 03 00 03 03". */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** A silent adapter reads everything and answers nothing. */
	public volatile boolean silent;
	/** A clone rejects with "?" every AT command that starts with this text (spaces dropped). */
	public volatile String rejects;

	private final Supplier<BluetoothSocket> link;
	private BluetoothSocket socket;
	private PipedInputStream sink;    // what the app writes
	private PipedOutputStream feeder; // what the app reads ...
	private PipedInputStream appIn;   // ... from here
	private int header = 0x7DF;
	private boolean headers;

	/** link gives the socket the app holds at the moment (null while it holds none). */
	public Elm327Adapter(Supplier<BluetoothSocket> link) {
		this.link = link;
		Object app = application();
		Thread t = new Thread(() -> serve(app), "elm327-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public Unit unit(int address) {
		for (Unit u : units) if (u.address == address) return u;
		return null;
	}

	/** The test's application as it stands, read without making one. */
	private static Object application() {
		return ReflectionHelpers.getStaticField(RuntimeEnvironment.class, "application");
	}

	private void serve(Object app) {
		StringBuilder line = new StringBuilder();
		byte[] buf = new byte[256];
		// ends when the next test's application replaces this one
		while (application() == app) {
			try {
				BluetoothSocket s = link.get();
				if (s != socket) { // the app holds a new socket: serve that one
					socket = s;
					line.setLength(0);
					ShadowBluetoothSocket shadow = s == null ? null : Shadow.extract(s);
					sink = s == null ? null : shadow.getOutputStreamSink();
					feeder = s == null ? null : shadow.getInputStreamFeeder();
					appIn = s == null ? null : (PipedInputStream) s.getInputStream();
				}
				int n = sink == null ? 0 : Math.min(sink.available(), buf.length);
				if (n == 0) {
					Thread.sleep(3);
					continue;
				}
				n = sink.read(buf, 0, n);
				for (int i = 0; i < n; i++) {
					char c = (char) (buf[i] & 0xFF);
					if (c == '\r') {
						// Echo is never sent here, even after ATE1, while a real ELM327 echoes
						// each command until ATE0.
						String answer = silent ? null : answer(line.toString().replace(" ", "").toUpperCase());
						if (answer != null) send(answer);
						line.setLength(0);
					} else if (c != '\n') {
						line.append(c);
					}
				}
			} catch (IOException e) {
				socket = null; // a closed pipe: take the socket afresh once the app holds one
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The adapter's text for one line, or null when nobody answers. */
	private String answer(String cmd) {
		if (cmd.isEmpty()) return null;
		if (cmd.startsWith("AT")) {
			String r = rejects == null ? null : rejects.replace(" ", "").toUpperCase();
			if (!AT.matcher(cmd).matches() || (r != null && cmd.startsWith(r))) return "?\r>";
			if (cmd.startsWith("ATSH")) header = (int) Long.parseLong(cmd.substring(4), 16);
			if (cmd.startsWith("ATH")) headers = cmd.endsWith("1");
			if (cmd.equals("ATZ") || cmd.equals("ATD")) {
				header = 0x7DF;
				headers = false;
			}
			if (cmd.equals("ATI") || cmd.equals("ATZ")) return ID + "\r>";
			// Always 12.6V here, where a real ELM327 reports the measured supply voltage.
			if (cmd.equals("ATRV")) return "12.6V\r>";
			// Always the same protocol text here, whatever ATSP chose; a real ELM327 names the
			// protocol in use.
			if (cmd.startsWith("ATDP")) return "ISO 15765-4 (CAN 11/500)\r>";
			return "OK\r>";
		}
		if (cmd.startsWith(".")) cmd = cmd.substring(1);
		if (!cmd.matches("([0-9A-F]{2})+")) return "?\r>";
		byte[] f = new byte[cmd.length() / 2];
		for (int i = 0; i < f.length; i++) f[i] = (byte) Integer.parseInt(cmd.substring(2 * i, 2 * i + 2), 16);
		Unit u = null;
		for (Unit x : units) if (x.request == header && !x.absent) u = x;
		// A frame that no present unit takes gets no text at all here, not even the prompt; a real
		// ELM327 prints NO DATA and the prompt after its timeout.
		return u == null ? null : frame(u, f);
	}

	/** ISO-TP on one unit's side: the frames it sends back for one frame from the app. */
	private String frame(Unit u, byte[] f) {
		switch ((f[0] >> 4) & 0xF) {
		case 0: // single frame
			return request(u, Arrays.copyOfRange(f, 1, 1 + Math.min(f[0] & 0xF, f.length - 1)));
		case 1: // first frame: take its bytes and ask for the rest
			u.rxLen = ((f[0] & 0xF) << 8) | (f[1] & 0xFF);
			u.rx = new byte[u.rxLen];
			u.rxPos = 0;
			take(u, f, 2);
			return lines(u, new byte[] {0x30, 0, 0, 0, 0, 0, 0, 0});
		case 2: // consecutive frame
			if (u.rx == null) return null;
			take(u, f, 1);
			if (u.rxPos < u.rxLen) return null;
			byte[] req = u.rx;
			u.rx = null;
			return request(u, req);
		case 3: // flow control: the rest of a long answer
			if (u.tx == null) return null;
			byte[] data = u.tx;
			u.tx = null;
			List<byte[]> cf = new ArrayList<>();
			for (int pos = 6, seq = 1; pos < data.length; pos += 7, seq++) {
				byte[] c = pad(new byte[8]);
				c[0] = (byte) (0x20 | (seq & 0xF));
				System.arraycopy(data, pos, c, 1, Math.min(7, data.length - pos));
				cf.add(c);
			}
			return lines(u, cf.toArray(new byte[0][]));
		default:
			return null;
		}
	}

	private static void take(Unit u, byte[] f, int from) {
		int n = Math.min(f.length - from, u.rxLen - u.rxPos);
		System.arraycopy(f, from, u.rx, u.rxPos, n);
		u.rxPos += n;
	}

	/** A UDS request to a unit, answered from its state as a single frame or a first frame. */
	private String request(Unit u, byte[] q) {
		StringBuilder log = new StringBuilder(Integer.toHexString(u.request).toUpperCase() + ":");
		for (byte b : q) log.append(String.format(" %02X", b & 0xFF));
		requests.add(log.toString());
		byte[] a = reply(u, q);
		if (a.length <= 7) {
			byte[] sf = pad(new byte[8]);
			sf[0] = (byte) a.length;
			System.arraycopy(a, 0, sf, 1, a.length);
			return lines(u, sf);
		}
		u.tx = a;
		byte[] ff = new byte[8];
		ff[0] = (byte) (0x10 | (a.length >> 8));
		ff[1] = (byte) a.length;
		System.arraycopy(a, 0, ff, 2, 6);
		return lines(u, ff);
	}

	private byte[] reply(Unit u, byte[] q) {
		int sid = q.length == 0 ? 0 : q[0] & 0xFF;
		switch (sid) {
		case 0x10: // session control
			return q.length < 2 ? nrc(sid, 0x13) : new byte[] {0x50, q[1], 0x00, 0x32, 0x01, (byte) 0xF4};
		case 0x3E: // tester present
			return new byte[] {0x7E, 0x00};
		case 0x22: { // ReadDataByIdentifier
			if (q.length < 3) return nrc(sid, 0x13);
			int did = ((q[1] & 0xFF) << 8) | (q[2] & 0xFF);
			byte[] data;
			if (did == 0xF187) data = ascii(u.part);
			else if (did == 0xF19E) data = Arrays.copyOf(ascii(u.asam), u.asam.length() + 1); // 0-terminated
			else if (did == 0xF190) data = ascii(VIN);
			else if (did == LIST_DID && u.address == 0x19) {
				data = new byte[4 * units.size()];
				for (int i = 0; i < units.size(); i++) {
					int addr = units.get(i).address;
					data[4 * i] = (byte) addr;
					data[4 * i + 1] = (byte) addr;
					data[4 * i + 2] = 0x01;
					data[4 * i + 3] = 0x01;
				}
			} else return nrc(sid, 0x31);
			byte[] a = new byte[3 + data.length];
			a[0] = 0x62;
			a[1] = q[1];
			a[2] = q[2];
			System.arraycopy(data, 0, a, 3, data.length);
			return a;
		}
		case 0x19: { // ReadDTCInformation, by status mask
			if (q.length < 3 || q[1] != 0x02) return nrc(sid, 0x12);
			List<int[]> hits = new ArrayList<>();
			for (int[] c : u.codes) if ((c[1] & q[2]) != 0) hits.add(c);
			byte[] a = new byte[3 + 4 * hits.size()];
			a[0] = 0x59;
			a[1] = 0x02;
			a[2] = (byte) 0xFF;
			for (int i = 0; i < hits.size(); i++) {
				int[] c = hits.get(i);
				a[3 + 4 * i] = (byte) (c[0] >> 16);
				a[4 + 4 * i] = (byte) (c[0] >> 8);
				a[5 + 4 * i] = (byte) c[0];
				a[6 + 4 * i] = (byte) c[1];
			}
			return a;
		}
		case 0x14: // ClearDiagnosticInformation
			u.codes.clear();
			return new byte[] {0x54};
		case 0x2F: // InputOutputControlByIdentifier
		case 0x31: { // RoutineControl
			byte[] a = q.clone();
			a[0] = (byte) (sid + 0x40);
			return a;
		}
		default:
			return nrc(sid, 0x11);
		}
	}

	private static byte[] nrc(int sid, int code) {
		return new byte[] {0x7F, (byte) sid, (byte) code};
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] pad(byte[] f) {
		Arrays.fill(f, (byte) 0xAA);
		return f;
	}

	/** CAN frames as the adapter prints them: hex bytes, a line each, then the prompt. */
	private String lines(Unit u, byte[]... frames) {
		StringBuilder sb = new StringBuilder();
		for (byte[] f : frames) {
			if (headers) sb.append(Integer.toHexString(u.reply).toUpperCase()).append(' ');
			// Bytes always come spaced here, as ATS0 is accepted but ignored; a real ELM327 drops
			// the spaces after ATS0.
			for (byte b : f) sb.append(String.format("%02X ", b & 0xFF));
			sb.append('\r');
		}
		return sb.append('>').toString();
	}

	/**
	 * Writes into the feeder. A Java pipe refuses a write once the thread that last read it has
	 * ended ("Read end dead"), and the app reads from short-lived threads (CheckElmTask, the
	 * script engine). So while the pipe is empty this thread first makes itself the pipe's reader:
	 * read() on an empty pipe notes the reading thread, and the pending interrupt ends its wait at
	 * once without taking a byte. With bytes still unread, the app reads them soon.
	 */
	private void send(String text) throws IOException, InterruptedException {
		byte[] b = text.getBytes(StandardCharsets.US_ASCII);
		for (int tries = 0; ; tries++) {
			if (appIn.available() == 0) {
				Thread.currentThread().interrupt();
				try {
					appIn.read();
				} catch (IOException expected) {
				}
				Thread.interrupted();
			}
			try {
				feeder.write(b);
				feeder.flush();
				return;
			} catch (IOException e) {
				if (tries > 400 || !"Read end dead".equals(e.getMessage())) throw e;
				Thread.sleep(5);
			}
		}
	}
}
