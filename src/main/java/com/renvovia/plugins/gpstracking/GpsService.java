/*
 * A background service that records the device position in the local database. onCreate registers
 * a network-provider listener. Each fix overwrites the service's coordinate fields and starts a
 * StorePositionTask. The task stamps the current time, reads the user and connection ids from the
 * BaseMobilePref preferences and inserts a row through GpsDataSource. It then writes the stored
 * coordinates back to those preferences.
 */
package com.renvovia.plugins.gpstracking;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;

public class GpsService extends Service {

	private LocationManager locationManager;
	private LocationListener locationListener;
	private double latitude;
	private double longitude;
	private LatLng startLatLng;
	private double altitude;
	public GpsDataSource dataSource;
	Timer timer;

	Context context;

	public void onCreate() {
		System.out.println("In GpsService onCreate method..");
		dataSource = new GpsDataSource(this.getApplicationContext());
		try {
			locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);

			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
					altitude = location.getAltitude();
					startLatLng = new LatLng(latitude, longitude);


					try {

						new StorePositionTask().execute();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onStatusChanged(String s, int i, Bundle bundle) {

				}

				public void onProviderEnabled(String s) {

				}

				public void onProviderDisabled(String s) {

				}
			};

			// Updates are requested with a minimum interval of 5000 ms and a minimum distance of
			// 200 metres.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 200,
					locationListener);

		} catch (Exception e) {
			// If setup fails, the coordinates are zeroed; doInBackground treats a zero longitude
			// as having no fix yet.
			longitude = 0.0;
			latitude = 0.0;
		}

		

	}
	
	
/**
 * argClass must be a ContextWrapper or the cast throws ClassCastException; commit writes the value
 * synchronously before returning.
 */
public static void setSharedPreferenceValue(Object argClass, String argKey, String argValue) {
		ContextWrapper context = (ContextWrapper) argClass;
		SharedPreferences settings = context.getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
	     SharedPreferences.Editor editor = settings.edit();
	    
	     editor.putString(argKey, argValue);
	     editor.commit();
	}
	
	public static String getSharedPreferenceValue(Object argClass, String argKey) {		
		ContextWrapper context = (ContextWrapper) argClass;
		SharedPreferences settings =  context.getSharedPreferences("BaseMobilePref", Context.MODE_PRIVATE);
		// Returns null when the key was never stored.
		String val = settings.getString(argKey, null);
		  
		return val;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}

	public class StorePositionTask extends AsyncTask<String, Void, String> {
		ProgressDialog pDialog;

		// This method will be executed before the background task is executed
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		

		// Stores the current position together with user and connection ids
		@Override
		protected String doInBackground(String... param) {

			System.out.println("In GpsService doInBackground method..");
			dataSource = new GpsDataSource(getApplicationContext());

			String longi = "";
			String lat = "";

			try {
				 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			     Calendar c = Calendar.getInstance();
			     String formattedDate = df.format(c.getTime());

			     
				// A zero longitude is taken as no fix, so the last known network location is read
				// instead.
				if (longitude == 0) {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					Location lastLoc = locationManager.getLastKnownLocation("network");

					longitude = lastLoc.getLongitude();
					latitude = lastLoc.getLatitude();
					altitude = lastLoc.getAltitude();
				}

				lat = latitude + "";
				longi = longitude + "";
				String altitudelocal = altitude + "";

				// Missing ids are stored as empty strings instead of null.
				String userId = getSharedPreferenceValue(getApplicationContext(), "userId") != null?
						 getSharedPreferenceValue(getApplicationContext(), "userId") : "";
				String connectionId = getSharedPreferenceValue(getApplicationContext(), "connectionId") != null?
						 getSharedPreferenceValue(getApplicationContext(), "connectionId") : "";
			
				dataSource.gpsDetailsInsert(lat, longi, altitudelocal,
					formattedDate, userId,connectionId);
				
				// The same latitude and longitude strings that went into the row are kept in
				// preferences under latitude and longitude.
				setSharedPreferenceValue(getApplicationContext(),"latitude",lat);
				setSharedPreferenceValue(getApplicationContext(),"longitude",longi);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		// This method will be executed once the background process is executed
		protected void onPostExecute(String result) {

		}

	}
}
