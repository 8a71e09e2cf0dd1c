/*
 * Calendar event that exposes guid as its event id and can attach attendees.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;

public class CRUDCalendarEvent extends CalendarEvent {
	private static final long serialVersionUID = 1L;

	public CRUDCalendarEvent() {
		super();
	}
	
	public String getEventId() {
		return this.guid;
	}
	
	public void setEventId(String eventId) {
		this.guid = eventId;
	}
	
	@Override
	public boolean isRecurring(){
	    // True whenever an rrule is set, whatever its content.
	    return this.rrule != null;
	}
	
	public void addAttendee(String attendeeName,String attendeeEmail,Batch b) throws ActiveRecordException{
	    CalendarEventAttendee at = new CalendarEventAttendee(attendeeName,attendeeEmail);
	    // The new attendee is linked to this event, with batch b passed along.
	    at.event.set(b,this);
	}
}
