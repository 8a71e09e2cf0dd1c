/*
 * Stores one participant of a calendar event: name, email, a status string that defaults to
 * unknown, and whether this row is the organizer. The event association ties the row to a
 * CalendarEvent, which creates, queries and deletes these rows through it.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import org.json.JSONObject;

public class CalendarEventAttendee extends ActiveRecordBase {
	private static final long serialVersionUID = 3L;

	public String name;
	public String email;
	public boolean organizer = false;
	public static final String UNKNOWN = "unknown";
	public static final String ACCEPTED = "accepted";
	public static final String DECLINED = "declined";
	public static final String TENTATIVE = "tentative";
	/**
	 * Holds one of the four constants above; CalendarEvent.addAttendee overwrites it only when
	 * given a non-null status.
	 */
	public String status = UNKNOWN;

	public CalendarEventAttendee() {
	}

	public CalendarEventAttendee(String n, String e) {
		this.name = n;
		this.email = e;
	}

	public static final Relationship<CalendarEvent> eventRelationship = Relationship.belongsTo(
			CalendarEvent.class);
	public Association.One<CalendarEvent> event = belongsTo(CalendarEvent.class);
	
	public void setFromJSONObject(JSONObject jso) throws ActiveRecordException {
		if (jso == null) return;
		
		ActiveRecord.setFromJSONObjectUsingReflection(this, jso);
	}
}
