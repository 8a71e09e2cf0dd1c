/*
 * Calendar record that keeps a remote calendar identifier, stamps its local modification time on
 * each save and uses CRUDCalendarEvent for its events.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.util.Date;

import org.json.JSONObject;

public class CRUDCalendar extends Calendar {
	private static final long serialVersionUID = 1L;

	public  CRUDCalendar() {
		super();
	}

	public CRUDCalendar(String calendar) {
		super(calendar);
		// The string given to the Calendar constructor is also kept as the remote calendar
		// identifier.
		this.remoteCalendar = calendar;
	}
	
	private String remoteCalendar;
	
	public String getRemoteCalendarId() {
		return remoteCalendar;
	}
	public void setRemoteCalendarId(String remoteCalendarId) {
		this.remoteCalendar = remoteCalendarId;
	}
	
	private long lastLocalModificationTime;
	
	public long getLastLocalModificationTime(){
		return lastLocalModificationTime;
	}
	
	@Override
	public void beforeSave() throws ActiveRecordException {
		super.beforeSave();
		// Set after the inherited hook runs, in milliseconds since the epoch.
		this.lastLocalModificationTime = new Date().getTime();
	}
	
	@Override
	public Class<? extends CalendarEvent> getCalendarEventClass()
	{
		return CRUDCalendarEvent.class;
	}
	

	/**
	 * Overrides the default implementation of setFromJSONObject so that every attribute on this
	 * record is set directly from the JSON object.
	 */
	@Override
	public void setFromJSONObject(JSONObject jsonObject)
			throws ActiveRecordException
	{
		// A null object is ignored and the record stays unchanged.
		if (jsonObject == null)
			return;

		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}
}
