/*
 * Answers three file queries from the JavaScript side: does a path exist, is a given day later
 * than the file's last-modified day, and delete the file. The Cordova entry point hands off to the
 * second execute, which fills a JSONObject with one boolean flag per action. A missing file or a
 * failed delete still answers OK, with the flag left false.
 */
package com.renvovia.plugins.fileExistsCheck;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileExistsCheck extends CordovaPlugin{

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Always returns true, so Cordova sees every action as handled; unknown actions are
		// reported through the INVALID_ACTION result instead.
		callbackContext.sendPluginResult(execute(action, args, callbackContext.getCallbackId()));
		return true;
	}

	public PluginResult execute(String action, JSONArray args,
			String callbackId) {	

		JSONObject obj = new JSONObject();
		if ("isFileExists".equals(action)) {

			try {
				// The flag starts false, so a missing file reaches the final return with an
				// explicit false rather than an empty object.
				obj.put("fileExists", false);
				String filePath = args.getString(0);
				File f = new File(filePath);
				if (f.exists()) {
					obj.put("fileExists", true);
					return new PluginResult(Status.OK, obj);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return new PluginResult(Status.JSON_EXCEPTION, e.toString());
			}

		}else if ("dateCheck".equals(action)) {

			try {
				obj.put("isDateCheck", false);
				String filePath = args.getString(0);
				String installeddate=args.getString(1);
				File f = new File(filePath);
				if (f.exists()) {
					SimpleDateFormat dfDate  = new SimpleDateFormat("yyyy-MM-dd");  

					// Both sides are cut to whole days: the modified time is formatted as
					// yyyy-MM-dd and parsed back, so a file changed on the same day as the given
					// date compares as 0 and the flag stays false; only a strictly later given
					// date sets it.
					if(dfDate.parse(installeddate).compareTo(dfDate.parse(dfDate.format(f.lastModified()))) > 0)
					{
						obj.put("isDateCheck", true);
					}

					return new PluginResult(Status.OK, obj);					
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return new PluginResult(Status.JSON_EXCEPTION, e.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				return new PluginResult(Status.ERROR, e.toString());
			}

		}else if ("fileDelete".equals(action)) {

			try {
				obj.put("isFileDelete", false);
				String filePath = args.getString(0);
				File f = new File(filePath);

				if (f.exists() && f.delete()) {

					obj.put("isFileDelete", true);
					return new PluginResult(Status.OK, obj);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return new PluginResult(Status.JSON_EXCEPTION, e.toString());
			}

		}else {

			return new PluginResult(Status.INVALID_ACTION);

		}

		return new PluginResult(Status.OK, obj);


	}
}
