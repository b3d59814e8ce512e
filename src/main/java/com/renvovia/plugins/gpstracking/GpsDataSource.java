/*
 * Stores GPS fixes in a SQLite table, and reads or deletes them for a user and server id. Each
 * call opens the writable database through the helper into one shared field. Inserts and deletes
 * close it again before returning. The query leaves it open, because the cursor it returns still
 * reads from it.
 */
package com.renvovia.plugins.gpstracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GpsDataSource {
    private Context context;
    private DatabaseHelper dbHelper; 
    private SQLiteDatabase database;
    
    public GpsDataSource(Context context) {
	this.context = context;
	dbHelper = new DatabaseHelper(context);

    }

    public void open() {
	database = dbHelper.getWritableDatabase();
    }

    public void close() {
	database.close();
    }

    public void gpsDetailsInsert(String latitude, String longitude,
	    String altitude, String date_time,String userId,String server_id) {

	System.out.println("before open db");
	open();
	System.out.println("after open db");
	ContentValues cv = new ContentValues();	
	cv.put(DatabaseHelper.USER_ID, userId);	
	cv.put(DatabaseHelper.LATITUDE, latitude);
	cv.put(DatabaseHelper.LONGITUDE, longitude);
	cv.put(DatabaseHelper.ALTITUDE, altitude);
	cv.put(DatabaseHelper.DATE_TIME, date_time);
	cv.put(DatabaseHelper.SERVER_ID, server_id);

	// insert returns the new row id, or -1 if the row could not be written; here the value is only
	// printed.
	long rowId = database.insert(DatabaseHelper.TABLE_GPS, null, cv);

	System.out.print("inserting done....." + rowId);
	close();
    }

    public Cursor getGPSDetails(String userId, String serverId) {
    	open();
		// Both values are bound to the ? placeholders, so a row must match the user and the server
		// id together.
		Cursor c = database.query(false, DatabaseHelper.TABLE_GPS, null,
				DatabaseHelper.USER_ID + " = ? and "
						+ DatabaseHelper.SERVER_ID + " = "  + "?", new String[] { userId,
						serverId }, null, null, null, null);

		// On an empty result moveToFirst returns false and getCount is 0, and the cursor is still
		// returned.
		c.moveToFirst();

		int counter = c.getCount();
		System.out.println("counter...." + counter);
		// The caller closes the cursor, then the database.
		return c;

	}

	public void DeleteRowGPS(String id) {
		open();
		// The result is the number of rows removed, 0 when no row has that id.
		long status = database.delete(DatabaseHelper.TABLE_GPS,
				DatabaseHelper.COLUMN_ID + " = " + "?",
				new String[] { id });
		System.out.println("deleting..." + status);
		close();
	}
}
