/*
 * Reads and writes events through the ContentResolver and the event table's content URI rather
 * than the database itself. addEvent returns the new row id parsed from the URI the provider hands
 * back. getEvents turns the sorted cursor into Event objects and closes it.
 */
package com.selvetix.vsviewer.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selvetix.vsviewer.Event;

import java.util.ArrayList;

public class EventHelper {
	
	private ContentResolver mContentResolver;
	
	/**
	 * Sorts on date_time in descending order, so the largest stored value comes first.
	 */
	private static final String SORT_STRING_EVENT_DATE_TIME = EventTable.ColumnNames.DATE_TIME + " COLLATE NOCASE DESC";
	
	private static final String TAG = EventHelper.class.getSimpleName();
	
	public EventHelper(Context context) {
		mContentResolver = context.getContentResolver();
	}
	
	public long addEvent(Event item) {
		long id = 0;
		if(item != null) {
			Uri uri = mContentResolver.insert(EventTable.CONTENT_URI, item.toContentValues());
			// The provider returns null when the event lacks a name, and then the id stays 0.
			if(uri != null) {
				id = Long.parseLong(uri.getLastPathSegment());
			}
		}
		return id;
	}
	
	public Cursor findEvents() {
		return mContentResolver.query(EventTable.CONTENT_URI, EventTable.PROJECTION, null, null, SORT_STRING_EVENT_DATE_TIME);
	}
	
	/**
	 * An empty list, not null, comes back when the query yields no cursor or no rows.
	 */
	public ArrayList<Event> getEvents() {
		ArrayList<Event> events = new ArrayList<Event>();
		Cursor cursor = findEvents();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				events.add(Event.fromCursor(cursor));
			}
			cursor.close();
		}
		return events;
	}
	
}
