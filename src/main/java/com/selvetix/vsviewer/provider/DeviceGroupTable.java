/*
 * Defines the device-group table: its name, content URI, column names, the projection used to read
 * it and the CREATE statement run by the provider's helper. ColumnIndices give each column's
 * position in a cursor read with PROJECTION, so the two lists must stay in the same order.
 */
package com.selvetix.vsviewer.provider;

import android.net.Uri;

public class DeviceGroupTable {

	public static final String TABLE_NAME = "deviceGroup";
    public static final Uri CONTENT_URI = Uri.parse("content://" + ContentProvider.AUTHORITY + "/" + TABLE_NAME);
    
    public static final String[]PROJECTION = {
    	ColumnNames.ID,
    	ColumnNames.NAME
    };
	
	public final static class ColumnNames {
    	
		public static final String ID = "_id";
		public static final String NAME = "name";
    	
    }
	
	public final static class ColumnIndices {
		
		public static final int ID = 0;
    	public static final int NAME = 1;
		
	}
	
	public static String getTableCreateSql() {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(TABLE_NAME).append(" (").append(ColumnNames.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append(ColumnNames.NAME).append(" TEXT);");
		return sb.toString();
	}
    
}
