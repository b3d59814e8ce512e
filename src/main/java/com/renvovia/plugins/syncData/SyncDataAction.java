/*
 * Cordova plugin that hands the "autoDownloadData" action to ScheduleSyncLogic on Cordova's thread
 * pool and returns at once. The reply is left to that task, which receives the callback.
 */
package com.renvovia.plugins.syncData;

import android.content.Context;

import com.renvovia.plugins.gpstracking.GpsDataSource;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SyncDataAction extends CordovaPlugin {

	private boolean result = false;
	private String resultSuccess = "";

	private GpsDataSource dataSource;

	/**
	 * Gets the application context from cordova's main activity.
	 * 
	 * @return the application context
	 */
	private Context getApplicationContext() {
		return this.cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {

		System.out.println("JORDAN action[" + action + "]");

		dataSource = new GpsDataSource(getApplicationContext());
		// Reset on each call, so any other action returns false, which Cordova treats as an
		// unhandled action, and no callback is sent.
		result = false;

		if ("autoDownloadData".equals(action)) {
			System.out.println("autoDownloadData ======1111===");
			ScheduleSyncLogic syncLogic = new ScheduleSyncLogic(getApplicationContext(), action, data, callbackContext);
			// true is returned as soon as the task is queued, before it runs.
			cordova.getThreadPool().execute(syncLogic);
			System.out.println("autoDownloadData ======1111===");
			result = true;
			resultSuccess = "true";
		}
		return result;
	}
}
