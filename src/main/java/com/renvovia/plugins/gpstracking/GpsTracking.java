/*
 * A Cordova plugin that answers location queries as XML strings. execute creates a fresh
 * GpsDataSource, resets the result flag and runs the handler for the action. It then sends
 * resultSuccess on success or the message Invalid action on failure. Handlers report back only
 * through the result and resultSuccess fields, so each must set both before execute reads them.
 * enableGeoFencing is the exception: it goes to SchedulerLogic on the Cordova thread pool, and
 * that logic answers the callback itself.
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GpsTracking extends CordovaPlugin {	
	private String resultSuccess = "";
	private boolean result = false;
	Cursor cursor;
	private LocationManager locationManager;
	private boolean isGPSEnabled, isNetworkEnabled;
	private Location location;
	private GpsDataSource dataSource;
	
	
	private Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
	}


	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
 		System.out.println("GPSDEBUG action["+action+"]");
 		
 		dataSource = new GpsDataSource(this.getApplicationContext());
 		// Reset on each call so a value left by an earlier action cannot report success for this
 		// one; an unrecognised action leaves it false.
 		result = false;
 		
		if ("getGeoFenceRecords".equals(action)) {			
			try {
				getGeoFenceRecords(args.getString(0), args.getString(1));				
				} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		else if("removeGeoFenceRecord".equals(action)){
			try {
				// The single argument is a comma-separated id list, for example 3,7 becomes the
				// ids 3 and 7, each deleted in turn.
				removeGeoFenceRecord(args.getString(0).split(","));
				} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		else if("getCurrentLatLong".equals(action)){
			try {
				

				// Either fine or coarse permission is enough; with neither, the answer is a fixed
				// 0.0 position in the same XML layout that getCurrentLatLong builds.
				if (cordova.getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| cordova.getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					getCurrentLatLong();
				}else{
					
					// for 0,0
					StringBuffer resultString = new StringBuffer();
					resultString.append("<ROOT>");
					resultString.append("<GEOPOSITIONS>");						
					resultString.append("<GEOPOSITION>");						
					resultString.append("<LONGITUDE>");
					resultString.append("<![CDATA[0.0]]>");
					resultString.append("</LONGITUDE>\r\n");
					resultString.append("<LATITUDE>");
					resultString.append("<![CDATA[0.0]]>");
					resultString.append("</LATITUDE>\r\n");
					resultString.append("<ALTITUDE>");
					resultString.append("<![CDATA[0.0]]>");
					resultString.append("</ALTITUDE>\r\n");
					resultString.append("</GEOPOSITION>");						
					resultString.append("</GEOPOSITIONS>");
					resultString.append("</ROOT>");
					result = true;
					resultSuccess = resultString.toString();
					
				}
				
				
				} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		
		else if ("enableGeoFencing".equals(action)) {
			
			System.out.println("======1111===");
			Runnable runnable = new SchedulerLogic(getApplicationContext(), action, args, callbackContext);
			// The runnable is queued on Cordova's thread pool, so the work runs outside the thread
			// that called execute.
			cordova.getThreadPool().execute(runnable);
			System.out.println("======1111===");
			// SchedulerLogic answers the callback.
			return true;
}
		else if ("getGPSStatus".equals(action)) {
			
			getGPSStatus();
}
		
		if (result) {
			callbackContext.success(resultSuccess);
		} else {
			// Every failed action, not only an unknown one, is reported with this same message.
			callbackContext.error("Invalid action");
		}
		return result;
	}


	private void removeGeoFenceRecord(String[] ids) {		
		try {
			for(int i=0;i<ids.length;i++)
			{
			// A failing delete stops the loop; ids before it stay deleted and the whole call
			// reports failure.
			dataSource.DeleteRowGPS(ids[i]);
			}
			result = true;
			resultSuccess = "true";	
		} catch (Exception e) {
			result = false;
		}
		
	}


	private void getGPSStatus() {
		try {
		        
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		//Check gps is enable or not
		boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Only the GPS provider is checked, so a device with just network location enabled answers
		// false.
		result = true;
		if (isGPSEnable) {
			resultSuccess = "true";
		} else {
			resultSuccess = "false";
		}
		
		} catch (Exception e) {
			result = false;
		}
		
	}


	private void getCurrentLatLong() {
		double longitude = 0.0;
		double latitude = 0.0;
		double altitude = 0.0;
		location = null;
		try {
			StringBuffer resultString = new StringBuffer();
			resultString.append("<ROOT>");
			resultString.append("<GEOPOSITIONS>");
				
				locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				//  getting GPS status
				isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// getting network status
				isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// With both providers off, no lookup is made and the reply carries 0.0 for all
				// three values.
				if (!isGPSEnabled && !isNetworkEnabled) {
					// no network provider is enabled
				} else {

					// First get location from Network Provider
					if (isNetworkEnabled) {
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}

						}

					}

					// if GPS Enabled get lat/long using GPS Services
					if (isGPSEnabled) {
						// GPS is consulted only when the network provider gave no last known fix,
						// so a network fix takes priority.
						if (location == null) {
							if (locationManager != null) {
								location = locationManager
										.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if (location != null) {
									latitude = location.getLatitude();
									longitude = location.getLongitude();
								}
							}
						}
					}

				}
		
					resultString.append("<GEOPOSITION>");
					// Read again here because altitude is taken only from the chosen location;
					// with none, all three stay 0.0.
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						altitude = location.getAltitude();
					}

					resultString.append("<LONGITUDE>");
					resultString.append("<![CDATA[" + longitude + "]]>");
					resultString.append("</LONGITUDE>\r\n");
					resultString.append("<LATITUDE>");
					resultString.append("<![CDATA[" + latitude + "]]>");
					resultString.append("</LATITUDE>\r\n");
					resultString.append("<ALTITUDE>");
					resultString.append("<![CDATA[" + altitude + "]]>");
					resultString.append("</ALTITUDE>\r\n");
					resultString.append("</GEOPOSITION>");
			
		
			
			resultString.append("</GEOPOSITIONS>");
			resultString.append("</ROOT>");
			result = true;
			resultSuccess = resultString.toString();

		} catch (Exception e) {
			result = false;
		}
	}

	private void getGeoFenceRecords(String userId, String serverId) {		
		cursor = dataSource.getGPSDetails(userId, serverId);
		StringBuffer resultString = new StringBuffer();
		resultString.append("<ROOT>");
		resultString.append("<GEOPOSITIONS>");
		// An empty cursor leaves result false, so execute answers with the error callback rather
		// than an empty ROOT element.
		if (cursor.getCount()>0) {			
			for(int i=0;i<cursor.getCount();i++)
			{
				
			// Every column is read with getString, which matches the text columns of gps_details.
			String id = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_ID));	
			String latitude = cursor.getString(cursor.getColumnIndex(DatabaseHelper.LATITUDE));
			String longitude = cursor.getString(cursor.getColumnIndex(DatabaseHelper.LONGITUDE));
			String altitude = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ALTITUDE));
			String date_time = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DATE_TIME));
			String USER_ID = cursor.getString(cursor.getColumnIndex(DatabaseHelper.USER_ID));
			String SERVER_ID = cursor.getString(cursor.getColumnIndex(DatabaseHelper.SERVER_ID));
						
			resultString.append("<GEOPOSITION>");
			resultString.append("<ID>");
			resultString.append("<![CDATA[" + id + "]]>");
			resultString.append("</ID>\r\n");
			resultString.append("<LONGITUDE>");
			resultString.append("<![CDATA[" + longitude + "]]>");
			resultString.append("</LONGITUDE>\r\n");
			resultString.append("<LATITUDE>");
			resultString.append("<![CDATA[" + latitude + "]]>");
			resultString.append("</LATITUDE>\r\n");
			resultString.append("<ALTITUDE>");
			resultString.append("<![CDATA[" + altitude + "]]>");
			resultString.append("</ALTITUDE>\r\n");
			resultString.append("<DATE_TIME>");
			resultString.append("<![CDATA[" + date_time + "]]>");
			resultString.append("</DATE_TIME>\r\n");
			resultString.append("<USER_ID>");
			resultString.append("<![CDATA[" + USER_ID + "]]>");
			resultString.append("</USER_ID>\r\n");
			resultString.append("<SERVER_ID>");
			resultString.append("<![CDATA[" + SERVER_ID + "]]>");
			resultString.append("</SERVER_ID>\r\n");
			resultString.append("</GEOPOSITION>");
						
			cursor.moveToNext();
			}
			resultString.append("</GEOPOSITIONS>");
			resultString.append("</ROOT>");
			result = true;
			resultSuccess = resultString.toString();
			
		}else {
			result = false;					
			}		
		// Both are closed whether or not rows were found.
		cursor.close();
		dataSource.close();
		
	}	
}
