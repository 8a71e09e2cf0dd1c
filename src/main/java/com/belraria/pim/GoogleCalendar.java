/*
 * Represents a calendar whose sync source is "Google", keeping the calendar id in uid and naming
 * GoogleEvent as its event class. A non-null JSON object is copied onto fields by reflection, and
 * a null one is ignored.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import org.json.JSONObject;

public class GoogleCalendar extends Calendar {
	private static final long serialVersionUID = 2L;
	/**
	 * Transient, so it is not serialized.
	 */
	public transient int syncIndex = 0;
	public String uid; // Google's CalendarId
	public GoogleCalendar() {
		super("Google");
		syncSource = "Google";
	}
	@Override
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if(jsonObject == null) return;
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}
	public String getCalendarId() {
		return uid;
	}
	public void setCalendarId(String calendarId) {
		uid = calendarId;
	}
	@Override
	public Class<? extends CalendarEvent> getCalendarEventClass() {
		return GoogleEvent.class;
	}
}
