/*
 * Gives app code typed access to devices and device groups through the ContentResolver, so every
 * call passes through the provider and its change notifications. The find methods return raw
 * cursors, and the get methods drain one into objects with fromCursor and close it. Add methods
 * parse the new id from the returned URI. Update and remove address one row by its _id and report
 * success only when exactly one row changed.
 */
package com.selvetix.vsviewer.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;

import java.util.ArrayList;

public class Helper {
	
	private ContentResolver mContentResolver;
	
	private static final String SORT_STRING_DEVICE_NAME = DeviceTable.ColumnNames.NAME + " COLLATE NOCASE ASC";
	
	private static final String TAG = Helper.class.getSimpleName();
	
	public Helper(Context context) {
		mContentResolver = context.getContentResolver();
	}
	
	public Cursor findDevices() {
		return mContentResolver.query(DeviceTable.CONTENT_URI, DeviceTable.PROJECTION, null, null, null);
	}

    public Cursor findDeviceGroups() {
        return mContentResolver.query(DeviceGroupTable.CONTENT_URI, DeviceGroupTable.PROJECTION, null, null, null);
    }

	/**
	 * Selects devices with push enabled but not yet registered, push_enabled = 1 AND
	 * push_registered = 0; the unregister query below checks the opposite pair.
	 */
	public Cursor findDevicesToRegisterPush() {
		String where = DeviceTable.ColumnNames.PUSH_ENABLED + " = " + 1 + " AND " + DeviceTable.ColumnNames.PUSH_REGISTERED + " = " + 0;
		return mContentResolver.query(DeviceTable.CONTENT_URI, DeviceTable.PROJECTION, where, null, null);
	}
	
	public Cursor findDevicesToUnregisterPush() {
		String where = DeviceTable.ColumnNames.PUSH_ENABLED + " = " + 0 + " AND " + DeviceTable.ColumnNames.PUSH_REGISTERED + " = " + 1;
		return mContentResolver.query(DeviceTable.CONTENT_URI, DeviceTable.PROJECTION, where, null, null);
	}

    /**
     * An empty list, not null, comes back when the cursor is null or has no rows.
     */
    public ArrayList<DeviceGroup> getDeviceGroups() {
        ArrayList<DeviceGroup> deviceGroups = new ArrayList<DeviceGroup>();
        Cursor cursor = findDeviceGroups();
        if(cursor != null) {
            while(cursor.moveToNext()) {
                deviceGroups.add(DeviceGroup.fromCursor(cursor));
            }
            cursor.close();
        }
        return deviceGroups;
    }
	
	public ArrayList<Device> getDevices() {
		ArrayList<Device> devices = new ArrayList<Device>();
		Cursor cursor = findDevices();
		if(cursor != null) {
            while(cursor.moveToNext()) {
                devices.add(Device.fromCursor(cursor));
            }
            cursor.close();
		}
		return devices;
	}
	
	public ArrayList<Device> getDevicesToRegisterPush() {
		ArrayList<Device> devices = new ArrayList<Device>();
		Cursor cursor = findDevicesToRegisterPush();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				devices.add(Device.fromCursor(cursor));
			}
			cursor.close();
		}
		return devices;
	}
	
	public ArrayList<Device> getDevicesToUnregisterPush() {
		ArrayList<Device> devices = new ArrayList<Device>();
		Cursor cursor = findDevicesToUnregisterPush();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				devices.add(Device.fromCursor(cursor));
			}
			cursor.close();
		}
		return devices;
	}
	
	/**
	 * An id of 0 or less returns null without a query; otherwise only the first matching row, if
	 * any, is read.
	 */
	public Device getDevice(int id) {
		Device device = null;
		if(id > 0) {
			Cursor cursor = mContentResolver.query(DeviceTable.CONTENT_URI, DeviceTable.PROJECTION, getWhereById(id), null, null);
			if(cursor != null) {
				if(cursor.moveToNext()) {
					device = Device.fromCursor(cursor);
				}
				cursor.close();
			}
		}
		return device;
	}
	
	public Device getDevice(String mac) {
		Device device = null;
		if(!TextUtils.isEmpty(mac)) {
			// Both the given MAC and its uppercase form are bound, so "aa:bb" finds a row stored
			// as "aa:bb" or "AA:BB", while a row stored as "Aa:bb" matches only that exact string.
			// An empty or null MAC returns null without a query.
			Cursor cursor = mContentResolver.query(DeviceTable.CONTENT_URI, DeviceTable.PROJECTION, getWhereByMac(), new String[] {mac, mac.toUpperCase()}, null);
			if(cursor != null) {
				if(cursor.moveToNext()) {
					device = Device.fromCursor(cursor);
				}
				cursor.close();
			}
		}
		return device;
	}
	
		
	public long addDeviceGroup(DeviceGroup deviceGroup) {
		long id = 0;
		if(deviceGroup != null) {
			Uri uri = mContentResolver.insert(DeviceGroupTable.CONTENT_URI, deviceGroup.toContentValues());
			// A rejected insert returns a null URI, and then the id stays 0.
			if(uri != null) {
				id = Long.parseLong(uri.getLastPathSegment());
			}
		}
		return id;
	}
	
	public long addDevice(Device item) {
		long id = 0;
		if(item != null) {
			Uri uri = mContentResolver.insert(DeviceTable.CONTENT_URI, item.toContentValues());
			if(uri != null) {
				id = Long.parseLong(uri.getLastPathSegment());
			}
		}
		return id;
	}
	
	/**
	 * Converts every device and sends them in one bulkInsert; a null list returns 0, and otherwise
	 * the count is the provider's, which is the array length.
	 */
	public int addDevices(ArrayList<Device> items) {
		int count = 0;
		if(items != null) {
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			for(Device item : items) {
				values.add(item.toContentValues());
			}
			count = mContentResolver.bulkInsert(DeviceTable.CONTENT_URI, values.toArray(new ContentValues[values.size()]));
		}
		return count;
	}
	
	public boolean updateDeviceGroup(DeviceGroup item) {
		boolean re = false;
		// Groups without a positive id are not sent; the result is true only when exactly one row
		// changed, so an id with no row gives false.
		if(item != null && item.getId() > 0) {
			int count = mContentResolver.update(DeviceGroupTable.CONTENT_URI, item.toContentValues(), getWhereById(item.getId()), null);
			if(count == 1) {
				re = true;
			} else {
				re = false;
			}
		}
		return re;
	}
	
	public boolean updateDevice(Device item) {
		boolean re = false;
		// Same rule as for groups: true only when the update touched exactly one device row.
		if(item != null && item.getId() > 0) {
			int count = mContentResolver.update(DeviceTable.CONTENT_URI, item.toContentValues(), getWhereById(item.getId()), null);
			if(count == 1) {
				re = true;
			} else {
				re = false;
			}
		}
		return re;
	}
	
	public boolean removeDeviceGroup(DeviceGroup item) {
		boolean re = false;
		// Same id rule as the updates: true only when exactly one row was deleted.
		if(item != null && item.getId() > 0) {
			int count = mContentResolver.delete(DeviceGroupTable.CONTENT_URI, getWhereById(item.getId()), null);
			if(count == 1) {
				re = true;
			} else {
				re = false;
			}
		}
		return re;
	}
	
	public boolean removeDevice(Device item) {
		boolean re = false;
		if(item != null && item.getId() > 0) {
			int count = mContentResolver.delete(DeviceTable.CONTENT_URI, getWhereById(item.getId()), null);
			if(count == 1) {
				re = true;
			} else {
				re = false;
			}
		}
		return re;
	}

    /**
     * A null selection deletes every device row, and the deleted count is discarded.
     */
    public void removeAllDevice() {mContentResolver.delete(DeviceTable.CONTENT_URI, null, null); }
	
	/**
	 * Builds "_id = " followed by the number, inlined rather than bound; getDevice and the update
	 * and remove methods use it.
	 */
	private static String getWhereById(int id) {
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceTable.ColumnNames.ID).append(" = ").append(id);
		return sb.toString();
	}
	
	/**
	 * Two placeholders, which getDevice(String) fills with the exact and the uppercased MAC.
	 */
	private static String getWhereByMac() {
		StringBuilder sb = new StringBuilder();
		sb.append(DeviceTable.ColumnNames.MAC).append(" = ? OR ").append(DeviceTable.ColumnNames.MAC).append(" = ?");
		return sb.toString();
	}

	
}
