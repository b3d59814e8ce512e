/*
 * Runs a geofencing command off the caller's thread and replies through the Cordova callback it
 * was built with. run reads the enable flag, user id and connection id from the arguments and
 * stores the ids once. enableGeoFencing then starts or stops GpsService and records success in the
 * result fields, which run turns into a success or error reply.
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public class SchedulerLogic implements Runnable {

	private String action;
	private JSONArray data;
	private Context context;
	private CallbackContext callback;
	/**
	 * Stays false unless enableGeoFencing succeeds, so an unknown action or an exception while
	 * reading arguments ends in the "Invalid action" error.
	 */
	private boolean result = false;
	private String resultSuccess = "";

	public SchedulerLogic(Context context, String action, JSONArray data, CallbackContext callback) {
		this.action = action;
		this.data = data;
		this.context = context;
		this.callback = callback;
	}

	public void run() {
		System.out.println("in run method......action" + action);
		try {
			if ("enableGeoFencing".equals(action)) {
				/* Start GPS Service Start */
				String isOnGPService = null;

				// Arguments are positional: index 0 is the enable flag, 1 the user id and 2 the
				// connection id; a missing index throws and is caught below.
				String tempOnGPService = data.getString(0);
				String userId = data.getString(1);
				String connectionId = data.getString(2);

				if (tempOnGPService == null) {
					isOnGPService = "false";
				} else {
					isOnGPService = data.getString(0);
				}
				System.out.println("isOnGPService[" + isOnGPService + "] userId[" + userId + "] connectionId["
						+ connectionId + "]");

				// Only the first enable, while neither id is stored, saves the ids. Every call
				// starts or stops the service.
				if (GpsService.getSharedPreferenceValue(context, "userId") == null
						&& GpsService.getSharedPreferenceValue(context, "connectionId") == null) {
					Log.i("val", data.getString(0) + data.getString(1) + data.getString(2) + "helooooo");
					GpsService.setSharedPreferenceValue(context, "userId", userId);
					GpsService.setSharedPreferenceValue(context, "connectionId", connectionId);
				}
				enableGeoFencing(isOnGPService);
			}
		} catch (Exception e) {
			result = false;
		}
		if (result) {
			System.out.println("result is=========" + resultSuccess);
			callback.success(resultSuccess);
		} else {
			System.out.println("error========");
			callback.error("Invalid action");
		}
	}

	private void enableGeoFencing(String startServiceFlag) {
		try {
			Intent intent = new Intent(context, GpsService.class);
			// Only the exact string "true" starts the service; "false", "TRUE" or any other value
			// stops it.
			if (startServiceFlag.equals("true")) {
				System.out.println(" ====== Starting GPS Service ======== ");
				context.startService(intent);
			} else {
				context.stopService(intent);
			}
			result = true;
			resultSuccess = "true";
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
	}
}
