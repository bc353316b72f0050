/*
 * Serves the device, device-group and event tables of one SQLite database through content URIs
 * under a single authority. onCreate opens a writable database through the inner helper, which
 * builds the three tables on first run and adds columns on upgrade. The one SQLiteDatabase it
 * returns is shared by every later call. Query, insert, update and delete map the URI to a table
 * through the static matcher and run the statement. Queries register their cursor for change
 * notifications, and writes notify observers of that URI; single inserts require a name value, and
 * updates drop any _id value before writing.
 */
package com.selvetix.vsviewer.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selvetix.vsviewer.util.LogUtils;

public class ContentProvider extends android.content.ContentProvider {
	
	public static final String AUTHORITY = "uoi.android.dvr.contentprovider";
	
	private static final String TAG = ContentProvider.class.getSimpleName();
	
	private static final String DATABASE_NAME = "selvetix.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade's
	 * branches cover stored versions 6 to 8.
	 */
	private static final int DATABASE_VERSION = 9;

	/**
	 * Match codes returned by sUriMatcher, on which every operation switches to pick its table.
	 */
	private static final int CODE_DEVICE = 1;
	private static final int CODE_EVENT = 2;
	private static final int CODE_DEVICE_GROUP = 3;
	
	/**
	 * Unregistered URIs fall to the default branches, which return null or 0 instead of throwing.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, DeviceTable.TABLE_NAME, CODE_DEVICE);
		sUriMatcher.addURI(AUTHORITY, EventTable.TABLE_NAME, CODE_EVENT);
		sUriMatcher.addURI(AUTHORITY, DeviceGroupTable.TABLE_NAME, CODE_DEVICE_GROUP);
    }
	
	/**
	 * Opened once in onCreate and shared by every query and write below.
	 */
	private SQLiteDatabase mDataBase;

	@Override
	public boolean onCreate() {
		LogUtils.d(TAG, "Provider onCreate");
		DatabaseHelper helper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// getWritableDatabase creates or upgrades the file here, so the helper's onCreate or
		// onUpgrade runs during provider startup.
		mDataBase = helper.getWritableDatabase();
		return mDataBase != null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A null URI, or one the matcher does not know, leaves c null, and null is returned.
		Cursor c = null;
		if(uri != null) {
			int code = sUriMatcher.match(uri);
			switch (code) {
			case CODE_DEVICE:
				c = mDataBase.query(DeviceTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;
				
			case CODE_EVENT:
				c = mDataBase.query(EventTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;
				
			case CODE_DEVICE_GROUP:
				c = mDataBase.query(DeviceGroupTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;
				
			default:
				break;
			}
		}
		
		if(c != null) {
			// Registering the URI lets cursor observers hear of later insert, update or delete
			// calls that notify the same URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		
		return c;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Every value is inserted, into the table the URI names, inside one transaction. Observers
		// are notified only if no exception leaves the loop.
		int code = sUriMatcher.match(uri);
		mDataBase.beginTransaction();
		try {
			for(ContentValues cv : values) {
				if(code == CODE_DEVICE) {
					mDataBase.insert(DeviceTable.TABLE_NAME, DeviceTable.ColumnNames.NAME, cv);
				} else if(code == CODE_EVENT) {
					mDataBase.insert(EventTable.TABLE_NAME, DeviceTable.ColumnNames.NAME, cv);
				}
			}
			mDataBase.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
		} finally {
			mDataBase.endTransaction();
		}
		return values.length;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri retUri = null;
		Uri contentUri = null;
		long id = 0;
		int code = sUriMatcher.match(uri);
		switch (code) {
		case CODE_DEVICE:
			contentUri = DeviceTable.CONTENT_URI;
			id = insertDevice(values);
			break;
			
		case CODE_EVENT:
			contentUri = EventTable.CONTENT_URI;
			id = insertEvent(values);
			break;
			
		case CODE_DEVICE_GROUP:
			contentUri = DeviceGroupTable.CONTENT_URI;
			id = insertDeviceGroup(values);
			break;
			
		default:
			break;
		}
		
		// SQLiteDatabase.insert returns -1 on failure and the helpers return 0 when no name is
		// given, so both give a null URI and no notification; a new id of 5 on the device URI
		// returns the device CONTENT_URI with 5 appended.
		if(id > 0 && contentUri != null) {
			retUri = ContentUris.withAppendedId(contentUri, id);
			// The false argument tells the resolver not to sync this change to the network.
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		
		return retUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rows = 0;
		int code = sUriMatcher.match(uri);
		switch (code) {
		case CODE_DEVICE:
			rows = updateDevice(values, selection, selectionArgs);
			break;
			
		case CODE_EVENT:
			rows = updateEvent(values, selection, selectionArgs);
			break;
			
		case CODE_DEVICE_GROUP:
			rows = updateDeviceGroup(values, selection, selectionArgs);
			break;
			
		default:
			break;
		}
		
		// Observers hear of the change only when at least one row was updated, so a selection
		// matching nothing stays silent.
		if(rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = 0;
		int code = sUriMatcher.match(uri);
		switch (code) {
		case CODE_DEVICE:
			// A null selection deletes every row in the table.
			rows = mDataBase.delete(DeviceTable.TABLE_NAME, selection, selectionArgs);
			break;
			
		case CODE_EVENT:
			rows = mDataBase.delete(EventTable.TABLE_NAME, selection, selectionArgs);
			break;
			
		case CODE_DEVICE_GROUP:
			rows = mDataBase.delete(DeviceGroupTable.TABLE_NAME, selection, selectionArgs);
			break;
		default:
			break;
		}
		
		// As in update, notification happens only when at least one row was removed.
		if(rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		
		return rows;
	}
	
	/**************** device ****************/
	
	private long insertDevice(ContentValues values) {
		long id = 0;
		// The name column is NOT NULL, so without a name the insert is skipped and 0 is returned;
		// insert, unlike insertOrThrow, returns -1 on a constraint failure.
		if(values != null && values.containsKey(DeviceTable.ColumnNames.NAME)) {
			id = mDataBase.insert(DeviceTable.TABLE_NAME, DeviceTable.ColumnNames.NAME, values);
		} else {
			LogUtils.w(TAG, "No values when insert.");
		}
		return id;
	}
	
	private int updateDevice(ContentValues values, String selection, String[] selectionArgs) {
		int rows = 0;
		if(values != null) {
			// Dropping _id keeps an update from rewriting the primary key, so rows are chosen only
			// by the selection; null values write nothing and report 0 rows.
			if(values.containsKey(DeviceTable.ColumnNames.ID)) {
				values.remove(DeviceTable.ColumnNames.ID);
			}
			
			rows = mDataBase.update(DeviceTable.TABLE_NAME, values, selection, selectionArgs);
		}
		return rows;
	}
	
	/**************** event ****************/
	
	private long insertEvent(ContentValues values) {
		long id = 0;
		if(values != null && values.containsKey(EventTable.ColumnNames.NAME)) {
			// insertOrThrow raises SQLException on failure, so a failed event insert throws out of
			// insert() instead of returning a null URI.
			id = mDataBase.insertOrThrow(EventTable.TABLE_NAME, null, values);
		} else {
			LogUtils.w(TAG, "No values when insert.");
		}
		return id;
	}
	
	private int updateEvent(ContentValues values, String selection, String[] selectionArgs) {
		int rows = 0;
		if(values != null) {
			if(values.containsKey(EventTable.ColumnNames.ID)) {
				values.remove(EventTable.ColumnNames.ID);
			}
			rows = mDataBase.update(EventTable.TABLE_NAME, values, selection, selectionArgs);
		}
		return rows;
	}

	/**************** device group ****************/
	
	private long insertDeviceGroup(ContentValues values) {
		long id = 0;
		if(values != null && values.containsKey(DeviceGroupTable.ColumnNames.NAME)) {
			// Like insertEvent, a failed group insert throws SQLException rather than returning
			// -1.
			id = mDataBase.insertOrThrow(DeviceGroupTable.TABLE_NAME, null, values);
		} else {
			LogUtils.w(TAG, "No values when insert.");
		}
		return id;
	}
	
	private int updateDeviceGroup(ContentValues values, String selection, String[] selectionArgs) {
		int rows = 0;
		if(values != null) {
			if(values.containsKey(DeviceGroupTable.ColumnNames.ID)) {
				values.remove(DeviceGroupTable.ColumnNames.ID);
			}
			rows = mDataBase.update(DeviceGroupTable.TABLE_NAME, values, selection, selectionArgs);
		}
		return rows;
	}
	
	/**
	 * Builds and migrates the schema; it serves only to obtain the writable database in the
	 * provider's onCreate.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
            // The group table is created before the device table, whose GROUP_ID foreign key names
            // it.
            db.execSQL(DeviceGroupTable.getTableCreateSql());
            db.execSQL(DeviceTable.getTableCreateSql());
			db.execSQL(EventTable.getTableCreateSql());
            // Logs the name of each table now in sqlite_master, as a check of what was just
            // created.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);
            if (c.moveToFirst())
            {
                while ( !c.isAfterLast() ) {
                    LogUtils.d("Table Name=> ", c.getString(0));
                    c.moveToNext();
                }
            }
            c.close();
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtils.d(TAG, "Upgrading database from version ", oldVersion, " to ", newVersion);

            // The blocks run in order: a stored version 6 runs all three, 7 runs the last two, and
            // 8 only the last. Each ALTER adds one nullable TEXT column and keeps existing rows.
            if (oldVersion == 6)
            {
                String upgradeQuery = "ALTER TABLE " + DeviceTable.TABLE_NAME
                        + " ADD COLUMN " + DeviceTable.ColumnNames.ip_after_dns_lookup + " TEXT";
                db.execSQL(upgradeQuery);
                upgradeQuery = "ALTER TABLE " + DeviceTable.TABLE_NAME
                        + " ADD COLUMN " + DeviceTable.ColumnNames.SerialNumber + " TEXT";
                db.execSQL(upgradeQuery);
            }
            if (oldVersion <= 7)
            {
                String upgradeQuery = "ALTER TABLE " + DeviceTable.TABLE_NAME
                        + " ADD COLUMN " + DeviceTable.ColumnNames.DetectAlarms + " TEXT";
                db.execSQL(upgradeQuery);
            }
            if (oldVersion <= 8)
            {
                String upgradeQuery = "ALTER TABLE " + DeviceTable.TABLE_NAME
                        + " ADD COLUMN " + DeviceTable.ColumnNames.DetectMotions + " TEXT";
                db.execSQL(upgradeQuery);
            }
        }

	}

}
