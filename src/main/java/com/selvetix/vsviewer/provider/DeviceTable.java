/*
 * Describes the device table for the provider and for readers: its name and content URI, its
 * column names, the projection used by every device query, and the CREATE statement. ColumnIndices
 * hold positions within a cursor built from PROJECTION, not within the table, so adding or moving
 * a column needs the same change in both lists. Existing databases get new columns only through
 * the provider's onUpgrade, so a column added here must be added there as well.
 */
package com.selvetix.vsviewer.provider;

import android.net.Uri;

public class DeviceTable {
	
	public static final String TABLE_NAME = "device";
    public static final Uri CONTENT_URI = Uri.parse("content://" + ContentProvider.AUTHORITY + "/" + TABLE_NAME);
    
    /**
     * Twenty columns; entry n matches ColumnIndices value n, so DetectHDDs is entry 16 and
     * GROUP_ID entry 19.
     */
    public static final String[]PROJECTION = {
    	ColumnNames.ID,
    	ColumnNames.NAME,
    	ColumnNames.IP,
    	ColumnNames.PORT,
    	ColumnNames.RTSP_PORT,
    	ColumnNames.USER,
    	ColumnNames.PASSWORD,
    	ColumnNames.STREAM,
    	ColumnNames.PUSH_ENABLED,
    	ColumnNames.PUSH_REGISTERED,
    	ColumnNames.CREATE_TIME,
    	ColumnNames.MAC,
    	ColumnNames.CHANNEL_COUNT,
    	ColumnNames.CHANNEL_SEQUENCE,
        ColumnNames.ip_after_dns_lookup,
        ColumnNames.SerialNumber,
        ColumnNames.DetectHDDs,
            ColumnNames.DetectAlarms,
        ColumnNames.DetectMotions,
        ColumnNames.GROUP_ID
    };
	
	public final static class ColumnNames {
    	
		public static final String ID = "_id";
		public static final String NAME = "name";
    	public static final String STREAM = "stream";
    	public static final String IP = "ip";
    	public static final String PORT = "port";
    	public static final String RTSP_PORT = "rtsp_port";
    	public static final String USER = "user";
    	public static final String PASSWORD = "password";
    	public static final String PUSH_ENABLED = "push_enabled";
    	public static final String PUSH_REGISTERED = "push_registered";
    	public static final String CREATE_TIME = "create_time";
    	public static final String MAC = "mac";
    	public static final String CHANNEL_COUNT = "channel_count";
    	public static final String CHANNEL_SEQUENCE = "channel_sequence";
        public static final String ip_after_dns_lookup = "ip_after_dns_lookup";
        public static final String SerialNumber = "SerialNumber";

        public static final String DetectHDDs = "DetectHDDs";
        public static final String DetectAlarms = "DetectAlarms";
        public static final String DetectMotions = "DetectMotions";
        public static final String GROUP_ID = "GROUP_ID";
    }
	
	/**
	 * Zero-based positions within a cursor queried with PROJECTION; a cursor from any other
	 * projection does not follow them.
	 */
	public final static class ColumnIndices {
		
		public static final int ID = 0;
    	public static final int NAME = 1;
    	public static final int IP = 2;
    	public static final int PORT = 3;
    	public static final int RTSP_PORT = 4;
    	public static final int USER = 5;
    	public static final int PASSWORD = 6;
    	public static final int STREAM = 7;
    	public static final int PUSH_ENABLED = 8;
    	public static final int PUSH_REGISTERED = 9;
    	public static final int CREATE_TIME = 10;
    	public static final int MAC = 11;
    	public static final int CHANNEL_COUNT = 12;
    	public static final int CHANNEL_SEQUENCE = 13;
        public static final int ip_after_dns_lookup = 14;
        public static final int SerialNumber = 15;
        public static final int DetectHDDs = 16;
        public static final int DetectAlarms = 17;
        public static final int DetectMotions = 18;
        public static final int GROUP_ID = 19;
	}
	
	/**
	 * Builds the full current schema for new installs. name is NOT NULL, stream defaults to 1 and
	 * both push flags to 0, so a device inserted without those values starts with stream 1, push
	 * disabled and unregistered. GROUP_ID is declared as a foreign key to the group table's _id,
	 * and SQLite checks it only when foreign key enforcement is on for the connection.
	 */
	public static String getTableCreateSql() {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(TABLE_NAME).append(" (").append(ColumnNames.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(ColumnNames.NAME).append(" TEXT NOT NULL, ")
		.append(ColumnNames.IP).append(" TEXT, ").append(ColumnNames.PORT).append(" INTEGER, ")
		.append(ColumnNames.RTSP_PORT).append(" INTEGER, ").append(ColumnNames.USER).append(" TEXT, ").append(ColumnNames.PASSWORD).append(" TEXT, ")
		.append(ColumnNames.STREAM).append(" INTEGER DEFAULT ").append(1).append(", ")
		.append(ColumnNames.PUSH_ENABLED).append(" INTEGER DEFAULT ").append(0).append(", ")
		.append(ColumnNames.PUSH_REGISTERED).append(" INTEGER DEFAULT ").append(0).append(", ")
		.append(ColumnNames.CREATE_TIME).append(" INTEGER, ").append(ColumnNames.MAC).append(" TEXT, ")
		.append(ColumnNames.CHANNEL_COUNT).append(" INTEGER, ").append(ColumnNames.CHANNEL_SEQUENCE).append(" TEXT, ")

        .append(ColumnNames.ip_after_dns_lookup).append(" TEXT, ")
        .append(ColumnNames.SerialNumber).append(" TEXT, ")

        .append(ColumnNames.DetectHDDs).append(" TEXT, ")

            .append(ColumnNames.DetectAlarms).append(" TEXT, ")

        .append(ColumnNames.DetectMotions).append(" TEXT, ")

        .append(ColumnNames.GROUP_ID).append(" INTEGER, ")

        .append("FOREIGN KEY (").append(ColumnNames.GROUP_ID).append(") REFERENCES ")
                .append(DeviceGroupTable.TABLE_NAME).append("(").append(DeviceGroupTable.ColumnNames.ID)
                .append("));");

		return sb.toString();
	}

}
