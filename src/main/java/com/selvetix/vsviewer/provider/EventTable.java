/*
 * Names the event table, its content URI, columns and projection, and builds its CREATE statement.
 * The NOT NULL name column matches the provider's check that an inserted event has a name, and
 * ColumnIndices follow PROJECTION order.
 */
package com.selvetix.vsviewer.provider;

import android.net.Uri;

public class EventTable {

	public static final String TABLE_NAME = "event_notify";
    public static final Uri CONTENT_URI = Uri.parse("content://" + ContentProvider.AUTHORITY + "/" + TABLE_NAME);
    
    public static final String[]PROJECTION = {
    	ColumnNames.ID,
    	ColumnNames.NAME,
    	ColumnNames.DATE_TIME
    };
	
	public final static class ColumnNames {
    	
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String DATE_TIME = "date_time";
    	
    }
	
	public final static class ColumnIndices {
		
		public static final int ID = 0;
    	public static final int NAME = 1;
    	public static final int DATE_TIME = 2;
		
	}
	
	/**
	 * date_time is stored as INTEGER, and AUTOINCREMENT keeps ids of deleted rows from being
	 * reused.
	 */
	public static String getTableCreateSql() {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(TABLE_NAME).append(" (").append(ColumnNames.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(ColumnNames.NAME).append(" TEXT NOT NULL, ")
		.append(ColumnNames.DATE_TIME).append(" INTEGER);");
		return sb.toString();
	}
}
