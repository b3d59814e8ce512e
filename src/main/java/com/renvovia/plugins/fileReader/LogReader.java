/*
 * Exposes a single readFile action that returns a file's text under the key log and then deletes
 * the file. execute maps read failures to Cordova statuses, so the caller gets either OK with the
 * JSON object or an error status with the exception message.
 */
package com.renvovia.plugins.fileReader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a log file, returns its content and deletes the file afterwards.
 */
public class LogReader extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		callbackContext.sendPluginResult(execute(action, args, callbackContext.getCallbackId()));
		return true;
	}

	public PluginResult execute(String action, JSONArray args, String callbackId){
		if (action.equals("readFile")) {
			try {
				
				JSONObject obj = readFile(args.getString(0));
				
				return new PluginResult(Status.OK,obj);
				
			}
			catch (JSONException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because IOException is its
				// superclass; a missing or unopenable path is reported as
				// ILLEGAL_ACCESS_EXCEPTION.
				Log.v("FileNotFoundException", "File not found");
				e.printStackTrace();
				return new PluginResult(Status.ILLEGAL_ACCESS_EXCEPTION, e.getMessage());
			} catch (IOException e) {
				Log.v("IOException", "IO exception");
				e.printStackTrace();
				return new PluginResult(Status.IO_EXCEPTION, e.getMessage());
			}
		}
		else {
			return new PluginResult(Status.INVALID_ACTION);
		}
		// Reached only when the path argument is missing or not a string, since readFile handles
		// its own JSONException.
		return new PluginResult(Status.JSON_EXCEPTION);
	}
	
	public JSONObject readFile(String filePath) throws FileNotFoundException, IOException{
		JSONObject obj = new JSONObject();
		StringBuffer buf = new StringBuffer();
		String str;
		
		File file = new File(filePath);
		BufferedReader in = 
				new BufferedReader
				(new InputStreamReader
				(new FileInputStream(file)));
		
		try {
			while ((str = in.readLine()) != null) {
				// Each line gets a trailing newline, so the text always ends with one even if the
				// file did not; an empty file yields an empty string.
				buf.append(str + "\n" );
			}

			obj.put("log", buf);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			in.close();
		}
		// The file is deleted once reading completes, even if the put failed; the delete result is
		// only logged, never returned.
		Log.v("Is file deleted", "Value:"+file.delete());
		
		return obj;
	}
}
