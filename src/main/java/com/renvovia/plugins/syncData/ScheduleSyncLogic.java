/*
 * Downloads a URL into a local file on whatever thread runs it, then reports through a Cordova
 * callback. run checks the action and reads the URL and target path from the JSON arguments. It
 * then calls the download helper. Any exception from parsing, connecting or writing becomes an
 * error answer carrying its message.
 */
package com.renvovia.plugins.syncData;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * Runs one sync action off the caller's thread and always answers the callback once, with
 * success or error.
 */
public class ScheduleSyncLogic implements Runnable {

	private String action;
	private JSONArray data;
	private CallbackContext callback;

	public ScheduleSyncLogic(Context context, String action, JSONArray data, CallbackContext callback) {
		this.action = action;
		this.data = data;
		this.callback = callback;
	}

	public void run() {
		System.out.println("in run method......action" + action);
		if (!"autoDownloadData".equals(action)) {
			callback.error("Invalid action");
			return;
		}
		try {
			// The arguments are positional: index 0 is the URL and index 1 the target path. A
			// missing index throws a JSONException, which is answered as a download failure.
			String filePath = data.getString(1);
			autoDownloadData(data.getString(0), filePath);
			callback.success(filePath);
		} catch (Exception e) {
			callback.error("Download failed: " + e.getMessage());
		}
	}

	// Writes the body of url into filePath, creating missing parent folders.
	private void autoDownloadData(String url, String filePath) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Only status 200 counts; any other code, including other 2xx codes, throws before a
			// file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// Copies in 8192-byte chunks until read returns -1. Both streams close before
			// disconnect runs in finally.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, read);
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
