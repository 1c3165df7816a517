package com.bluetooth.vagerasedtcall;

import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The adapter log file (log.txt in the app's files folder): ClearLog empties it and WriteLog
 * appends a line. The folder is made when missing; write errors are ignored.
 */
public class FileLogFuncs {

	private String path;

	public FileLogFuncs(String path, Handler handler) {
		this.path = path;
		// Creates the folder up front so the first write or clear does not fail on a missing
		// directory.
		new File(path).getParentFile().mkdirs();
	}

	public void ClearLog() {
		write("", false);
	}

	/**
	 * Synchronized so lines from different threads are appended one whole line at a time.
	 */
	public synchronized void WriteLog(String line) {
		write(line + "\n", true);
	}

	private void write(String text, boolean append) {
		// Append false truncates the file, which is how ClearLog empties it.
		try (FileWriter writer = new FileWriter(path, append)) {
			writer.write(text);
		} catch (IOException e) {
		}
	}
}
