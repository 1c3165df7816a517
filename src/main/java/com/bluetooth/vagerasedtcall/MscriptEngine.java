package com.bluetooth.vagerasedtcall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a script of MscriptUtils' language on its own thread: one "COMMAND=params" line each,
 * parameters split by spaces, ":NAME" lines as labels, and any other "NAME=..." line an assignment
 * of a byte variable ("R=03 22 F1 9E", "R=A 01 B[2]") or of one element ("R[2]=7F"). A parameter
 * that names a value is a variable, an element NAME[IDX] (1-based) or a hex byte; times and counts
 * are decimal. Replies of the adapter and the units go to variables; the screens get the names of
 * those variables through their Handler codes and read the bytes back from mMscriptUtils.
 */
public class MscriptEngine
{
	/**
	 * One variable store for all runs; Run resets it at the start of each script.
	 */
	public MscriptUtils mMscriptUtils = new MscriptUtils(null);
	/**
	 * Scan-all mode, handed on by BluetoothService before each script: while it is on, the end of a
	 * script sends no "complete" message, so a scan of all units shows it once, after the last one.
	 */
	public boolean autoScan = false;

	/**
	 * Volatile because the screens set these on their thread while Run reads them on the script
	 * thread. scriptTerminate starts true: no script is running.
	 */
	private volatile Handler mHandler = null;
	private volatile boolean terminateRequest = false;
	private volatile boolean scriptTerminate = true;

	private BluetoothFuncs mBluetoothFuncs = null;
	private boolean carProg = false;
	private List<String> mScript;
	private byte[] lastReply = new byte[0];
	/**
	 * ELM_RECV and ELM_CMD wait this many ms; ELM_TO changes it. It and the registers below are
	 * not reset by Run, so they carry over to the next script.
	 */
	private long elmTimeout = 1000;
	private int regA = 0, regB = 0, regD = 0;
	private RandomAccessFile file = null;

	public MscriptEngine()
	{
	}

	public void SetHandler(Handler handler)
	{
		mHandler = handler;
	}

	public boolean isScriptTerminate()
	{
		return scriptTerminate;
	}

	/**
	 * Stops the script before its next line; isScriptTerminate turns true without "complete".
	 */
	public void Terminate()
	{
		terminateRequest = true;
	}

	public int GetConnectionType()
	{
		return mBluetoothFuncs != null ? mBluetoothFuncs.ConnectionType : 0;
	}

	/**
	 * The lines are copied, since the screens clear and refill their list while a script runs. A
	 * null line (readLine's last) ends the script like its end does.
	 */
	public void Execute(List<String> script, BluetoothFuncs bluetoothFuncs, boolean adapterCarProg)
	{
		// Flags are set before the thread starts, so isScriptTerminate is already false when
		// Execute returns.
		mScript = new ArrayList<String>(script);
		mBluetoothFuncs = bluetoothFuncs;
		carProg = adapterCarProg;
		terminateRequest = false;
		scriptTerminate = false;

		new Thread(new Runnable() {
			public void run() {
				Run();
			}
		}).start();
	}

	private void Run()
	{
		BluetoothFuncs bf = mBluetoothFuncs;
		List<Integer> calls = new ArrayList<Integer>();
		int pc = 0;

		mMscriptUtils.Reset();
		lastReply = new byte[0];
		bf.last_bluetooth_error = 0;

		// Ends on Terminate, past the last line, or at a null line.
		while(!terminateRequest && pc < mScript.size() && mScript.get(pc) != null)
		{
			String line = mScript.get(pc).trim();
			pc++;

			// Blank lines and labels do nothing when reached.
			if(line.length() == 0 || line.startsWith(":"))
				continue;

			Log.d("MAIN", "[SCRIPT] " + line);

			String p1 = P(line, 1);
			int cmd = mMscriptUtils.CommandToInteger(line);

			// A failing line is only logged and the script goes on with the next. For example,
			// FILE_READ with no file open.
			try
			{
				switch(cmd)
				{
				case 0:  Send(MainActivity.MESSAGE_PRINTF, MainActivity.PRINTF, Text(line)); break; // PRINT
				case 1:  Thread.sleep(Num(p1)); break;                                      // DELAY
				case 2:  Store(p1, bf.recv_all_data(0).getBytes()); break;                  // ELM_BUFF
				case 3:  bf.send_data(Text(line) + "\r"); break;                            // ELM_SEND
				case 4:  Store(p1, bf.recv_data(Num(P(line, 2)), elmTimeout).getBytes()); break; // ELM_RECV
				case 5:  elmTimeout = Num(p1); break;                                       // ELM_TO
				case 6:                                                                     // ELM_CMD
					// The first parameter names the reply variable, and the rest of the text is
					// the command: "ELM_CMD=R ATZ" sends ATZ and stores the reply in R.
					String elm = Text(line).trim().substring(p1.length()).trim();
					Store(p1, bf.ElmBluetoothCommand(elm, elmTimeout).getBytes());
					break;
				case 7:  bf.ElmFlushBuffer(Num(p1)); break;                                 // ELM_FLUSH
				case 8:  pc = Label(p1); break;                                             // GOTO
				case 9:                                                                     // IF
					if(Arrays.equals(Value(p1), Value(P(line, 2))))
						pc = Label(P(line, 3));
					break;
				case 10: pc = mScript.size(); break;                                        // EXIT
				// RETURN with no CALL pending ends the script like EXIT.
				case 11: pc = calls.isEmpty() ? mScript.size() : calls.remove(calls.size() - 1); break; // RETURN
				// pc already points past the CALL line, so RETURN resumes after it.
				case 12: calls.add(pc); pc = Label(p1); break;                              // CALL
				case 13:                                                                    // INSERT
				{
					String name = Name(p1);
					byte[] old = Bytes(name);
					// Insert position is the 1-based index clamped into the value; a plain
					// variable appends. R = 01 02 03 with "INSERT=R[2] AA" gives 01 AA 02 03.
					int at = Math.min(Math.max(Index(p1), 1) - 1, old.length);
					if(!mMscriptUtils.IsVariableArray(p1)) at = old.length;
					byte[] ins = Values(line, 2);
					byte[] res = new byte[old.length + ins.length];
					System.arraycopy(old, 0, res, 0, at);
					System.arraycopy(ins, 0, res, at, ins.length);
					System.arraycopy(old, at, res, at + ins.length, old.length - at);
					Store(name, res);
					break;
				}
				case 14: file = new RandomAccessFile(p1, "rw"); break;                      // FILE_OPEN
				case 15:                                                                    // FILE_READ
				{
					// The count is decimal; at end of file read gives -1, stored as an empty
					// value.
					byte[] buf = new byte[Num(P(line, 2))];
					int n = file.read(buf);
					Store(p1, Arrays.copyOf(buf, Math.max(n, 0)));
					break;
				}
				case 16: file.write(Values(line, 1)); break;                                // FILE_WRITE
				// Closing when no file is open is allowed and does nothing.
				case 17: if(file != null) file.close(); file = null; break;                 // FILE_CLOSE
				case 18:                                                                    // FILE_SIZE
				{
					long size = file.length();
					// Low 32 bits of the size, big-endian: 70000 bytes store 00 01 11 70.
					Store(p1, new byte[] {(byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size});
					break;
				}
				case 19: break;                                                             // ONLINE_SEND: the engine has no online link
				case 20: Store(p1, new byte[] {0}); break;                                  // ONLINE_STATUS: 00, offline
				case 21: Store(p1, new byte[0]); break;                                     // ONLINE_RECV: nothing received
				case 22: Send(MainActivity.DIALOG_SHOW, MainActivity.DIALOG_TEXT, Text(line)); break; // DIALOG_SHOW
				case 23: Send(MainActivity.DIALOG_CLOSE, null, null); break; // DIALOG_CLOSE
				case 24: bf.BluetoothCanTimeout = Num(p1); break;                           // ELM_CAN_TO
				// carProg picks the _v2 calls. The reply waits in lastReply until VAG_RECV stores
				// it.
				case 25: Reply(carProg ? bf.vag_can_connect_v2(Values(line, 1)) : bf.vag_can_connect(Values(line, 1))); break; // VAG_CONNECT
				case 26: Reply(carProg ? bf.vag_can_send_v2(Values(line, 1)) : bf.vag_can_send(Values(line, 1))); break; // VAG_SEND
				case 27: Store(p1, lastReply); break;                                       // VAG_RECV
				case 28: Send(MainActivity.MESSAGE_SET_TEXT, MainActivity.TEXT_STRING, Text(line)); break; // SET_TEXT
				case 29: Send(MainActivity.MESSAGE_SET_VALUE, MainActivity.TEXT_VALUE, p1); break; // SET_VALUE
				case 30:                                                                    // GET_VALUE
				{
					String src = P(line, 2);
					byte[] from = Bytes(Name(src));
					// Stores the source from its 1-based index to its end. A = 10 20 30 40 and
					// "GET_VALUE=R A[3]" give R = 30 40.
					Store(p1, Arrays.copyOfRange(from, Math.min(Math.max(Index(src), 1) - 1, from.length), from.length));
					break;
				}
				case 31: Send(MainActivity.DIALOG_SHOW, MainActivity.DIALOG_TEXT, Text(line)); break; // DIALOG
				case 32: Store(p1, new byte[] {0}); break;                                  // DRESULT: no answer comes back
				case 33: regA = Byte(p1); break;                                            // LDAA
				case 34: regB = Byte(p1); break;                                            // LDAB
				// Operands are single bytes, so D is at most 255 * 255 = 65025 and fits STD's two
				// bytes. 0x12 * 0x10 stores 01 20.
				case 35: regD = regA * regB; break;                                         // MULD
				// Division by a zero B gives 0 instead of throwing.
				case 36: regD = regB != 0 ? regD / regB : 0; break;                         // DIVD
				case 37: Store(p1, new byte[] {(byte)(regD >> 8), (byte)regD}); break;      // STD
				case 38: Reply(carProg ? bf.can_kwp_send_2(Values(line, 1)) : bf.can_kwp_send(Values(line, 1))); break; // CAN_KWP_SEND
				// GetConnectionType reads this value back.
				case 39: bf.ConnectionType = Byte(p1); break;                               // CAN_TYPE
				case 40: Send(MainActivity.MESSAGE_ECU_LIST, MainActivity.TEXT_VALUE, p1); break; // ECU_LIST
				case 41: Send(MainActivity.MESSAGE_DTC_LIST, MainActivity.TEXT_VALUE, p1); break; // DTC_LIST
				case 42: Send(MainActivity.MESSAGE_ECU_ID, MainActivity.TEXT_VALUE, p1); break; // ECU_ID
				case 43: Send(MainActivity.MESSAGE_ECU_ERROR, MainActivity.TEXT_VALUE, p1); break; // ECU_ERROR
				case 44: Reply(bf.vag_uds_connect(Values(line, 1))); break;                 // VAG_UDS_CONNECT
				case 45: Send(MainActivity.MESSAGE_ASAM_ID, MainActivity.TEXT_VALUE, p1); break; // ECU_ASAM_ID
				case 46: Send(MainActivity.MESSAGE_VIN_ID, MainActivity.TEXT_VALUE, p1); break; // ECU_VIN
				case 47: Reply(bf.vag_uds_connect_zgw(Values(line, 1))); break;             // VAG_UDS_ZGW_CONNECT
				default:                                                                    // assignment
					String name = mMscriptUtils.ExtractCommand(line);
					if(name == null)
						break;
					// Sets one byte at the 1-based index; index 0 is treated as 1.
					if(mMscriptUtils.IsVariableArray(name))
						mMscriptUtils.SetVariableValueByte(mMscriptUtils.GetArrayName(name), Math.max(Index(name), 1), (byte)Byte(P(line, 1)));
					else
						Store(name, Values(line, 1));
					break;
				}
			}
			catch(Exception e)
			{
				Log.d("MAIN", "[SCRIPT] " + line + " - " + e);
			}

			// A broken link ends the script; the screens reconnect and run it again. The service is
			// left executing until they ask it to reconnect, so isScriptTerminate stays false.
			if(bf.last_bluetooth_error == 1)
			{
				Handler handler = mHandler;
				if(handler != null)
					handler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.STATE_RESTORE, -1).sendToTarget();
				return;
			}
		}

		// A terminated script, and every script in scan-all mode, ends without "complete".
		// scriptTerminate turns true only after the message is queued.
		if(!terminateRequest && !autoScan)
			Send(MainActivity.SCRIPT_COMPLETE, null, null);
		scriptTerminate = true;
	}

	private void Send(int what, String key, String value)
	{
		// Read once, since SetHandler may swap it meanwhile. With no handler the message is
		// dropped.
		Handler handler = mHandler;
		if(handler == null)
			return;

		Message msg = handler.obtainMessage(what);
		if(key != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString(key, value);
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Parameter n, or null past the last one.
	 */
	private String P(String line, int n)
	{
		return n <= mMscriptUtils.NumParams(line) ? mMscriptUtils.GetParam(line, n) : null;
	}

	private String Text(String line)
	{
		String text = mMscriptUtils.ExtractParams(line, 1);
		return text != null ? text : "";
	}

	private int Num(String param)
	{
		// A missing or non-decimal parameter gives 0, so a bad DELAY does not wait.
		try
		{
			return Integer.parseInt(param);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * The line after ":NAME"; an unknown label ends the script.
	 */
	private int Label(String name)
	{
		// The first matching label wins; null lines are skipped.
		for(int i = 0; i < mScript.size(); i++)
		{
			if(mScript.get(i) != null && mScript.get(i).trim().equals(":" + name))
				return i + 1;
		}
		return mScript.size();
	}

	private String Name(String param)
	{
		return mMscriptUtils.IsVariableArray(param) ? mMscriptUtils.GetArrayName(param) : param;
	}

	private int Index(String param)
	{
		// The index is taken as unsigned, 0 to 255.
		return mMscriptUtils.GetArrayIndex(param) & 0xFF;
	}

	private byte[] Bytes(String name)
	{
		byte[] value = mMscriptUtils.GetVariableValueString(name);
		return value != null ? value : new byte[0];
	}

	private void Store(String name, byte[] value)
	{
		mMscriptUtils.SetVariableValueString(name, value);
	}

	private void Reply(byte[] reply)
	{
		lastReply = reply != null ? reply : new byte[0];
	}

	/**
	 * An element NAME[IDX] gives one byte, a variable its bytes, anything else one hex byte.
	 */
	private byte[] Value(String param)
	{
		if(param == null)
			return new byte[0];
		if(mMscriptUtils.IsVariableArray(param))
			return new byte[] {mMscriptUtils.GetArrayIndexValue(param)};
		byte[] value = mMscriptUtils.GetVariableValueString(param);
		// A variable is looked up before hex reading, so a variable named like a hex byte hides
		// that byte.
		return value != null ? value : new byte[] {mMscriptUtils.HexStringToByte(param)};
	}

	private int Byte(String param)
	{
		byte[] value = Value(param);
		// The first byte as 0-255; an empty value gives 0.
		return value.length > 0 ? value[0] & 0xFF : 0;
	}

	/**
	 * Parameters from..last, each a value, joined end to end.
	 */
	private byte[] Values(String line, int from)
	{
		// "R=03 22 F1 9E" gives 03 22 F1 9E; with A = 10 20, "R=A 01" gives 10 20 01.
		byte[] res = new byte[0];
		for(int i = from; i <= mMscriptUtils.NumParams(line); i++)
		{
			byte[] value = Value(mMscriptUtils.GetParam(line, i));
			byte[] joined = Arrays.copyOf(res, res.length + value.length);
			System.arraycopy(value, 0, joined, res.length, value.length);
			res = joined;
		}
		return res;
	}
}
