/*
 * Opens the app's SQLite database and defines its single gps_details table, which stores position
 * rows keyed by an autoincrement _id. The column-name constants are public so other classes can
 * build queries and read cursors with them.
 */
package com.renvovia.plugins.gpstracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	// database
    private static final String DB_NAME = "E12MobileDatabase";

    // table names

    public static final String TABLE_GPS = "gps_details";

    // column names
    public static final String ALTITUDE = "altitude";
    public static final String COLUMN_ID = "_id";
    public static final String DATE_TIME = "date_time";
    public static final String ID = "id";
    public static final String LATITUDE = "lattiude";
    public static final String LONGITUDE = "longitude";
    public static final String SERVER_ID = "serverId";
    public static final String USER_ID = "userId";

    /**
     * All columns except _id are text, so the coordinates and timestamp come back from the table
     * as strings.
     */
    private String GPS_CREATION = "Create table " + TABLE_GPS + " ( "
	    + COLUMN_ID + " integer primary key autoincrement " + " , " + USER_ID + " text "  +" ,"+SERVER_ID +" text " + " ," + LATITUDE
	    + " text " + " ," + LONGITUDE + " text " + " ," + ALTITUDE + " text "
	    + " ," + DATE_TIME + " text"+ ");";

   
    private static final int DATABASE_VERSION = 1;

    @Override
    public void onCreate(SQLiteDatabase database) {
	database.execSQL(GPS_CREATION);
	System.out.println("creating...db");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {

	// Any version change drops the table and recreates it empty, discarding stored positions.
	db.execSQL("DROP TABLE IF EXISTS " + TABLE_GPS);
	
	onCreate(db);
    }
}
