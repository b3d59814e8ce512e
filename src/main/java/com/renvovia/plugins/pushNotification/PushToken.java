package com.renvovia.plugins.pushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class PushToken extends CordovaPlugin {
	public static final String EXIT = "exit";
	public static final String PREFS = "url";
	public static final String REGISTER = "getToken";
	public static final String UNREGISTER = "unregister";
	public static final String TAG = "PushToken";

	String appkey_Regid = "";

	SharedPreferences notification;
	SharedPreferences.Editor editor;

	/**
	 * Gets the application context from cordova's main activity.
	 * 
	 * @return the application context
	 */
	private Context getApplicationContext() {
		return this.cordova.getActivity().getApplicationContext();
	}

	private static CordovaWebView gWebView;
	private static String gECB;
	private static String gSenderID;
	private static boolean gForeground = false;
	private static Bundle gCachedExtras = null;

	/**
	 * Plugin entry point.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {

		Log.v(TAG, "execute: action=" + action);

		// getToken expects the sender id at index 0 and registers it with the push service. If
		// that argument is missing or registration fails, the catch reports the exception message
		// as an error.
		if (REGISTER.equals(action)) {
			// get the device id
			Log.v(TAG, "Device id: " + Settings.System.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
			try {

				// These static fields keep the web view and sender id across plugin instances.
				gWebView = this.webView;
				gSenderID = data.getString(0);
				Log.v(TAG, "senderID=" + gSenderID);
				appkey_Regid = GoogleCloudMessaging.getInstance(getApplicationContext()).register(gSenderID);

				Log.e("@", appkey_Regid);
				callbackContext.success(appkey_Regid);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "execute: Got JSON Exception " + e.getMessage());
				callbackContext.error(e.getMessage());
			}
		}

		else if (UNREGISTER.equals(action)) {

			Log.v(TAG, "UNREGISTER");

			// Drops the registration, then acknowledges the call.
			try {
				GoogleCloudMessaging.getInstance(getApplicationContext()).unregister();
			} catch (IOException e) {
				callbackContext.error(e.getMessage());
				return false;
			}
			callbackContext.success();
			return true;
		} else {

			Log.e(TAG, "Invalid action : " + action);
			callbackContext.error("Invalid action : " + action);
		}

		// Reached after a failed getToken or an unknown action, both already reported as errors.
		return false;
	}
}
