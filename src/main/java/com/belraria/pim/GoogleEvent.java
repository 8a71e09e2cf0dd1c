/*
 * Builds the Atom XML entry that describes a calendar event, covering the event itself and its
 * child exception events. toXml picks one of four time layouts: recurring all-day, recurring
 * timed, single all-day, or single timed. Recurring events get DTSTART and DTEND lines plus the
 * stored rule. Their EXDATE list is rebuilt by getExDateString, which leaves out dates covered by
 * child events. The entry then adds attendees, location and, for a child, an originalEvent link to
 * its parent. Reminders come from converting the alarm's ISO period into minutes in getReminder.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.util.ServiceLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class GoogleEvent extends CalendarEvent {

    private static final long serialVersionUID = 2L;

    public GoogleEvent() throws ActiveRecordException {
    	super();
    }
    
    public String getEventId() {
    	return guid;
    }
    
    public void setEventId(String eventId) {
    	this.guid = eventId;
    }
    
    static Annotation._Sync _sync_editUrl;
    public String editUrl;	
    public void setEventEditURL(String editURL) {
	    editUrl = editURL;
    }
    
    public long getDeviceStartTime() {
    	// Returns the epoch milliseconds of the start as converted to the default time zone; the
    	// end works the same way.
    	return this.getStartTimeInDefaultTimeZone().getMillis();
    }
    
    public long getDeviceEndTime() {
    	return this.getEndTimeInDefaultTimeZone().getMillis();
    }

    public static ServiceLogger logger;

    public boolean isRecurring() {
        // if the rrule exist and has len>0 then the event is assumed to be recurring.
        return null != rrule && rrule.length() > 0;
    }
    
    /**
     * goes through the exceptions and put together the EXDATE string
     */
    private String getExDateString(String rRule) throws ActiveRecordException {
    	// Returns null when the rule is empty or no EXDATE date survives the filtering; otherwise
    	// the result starts with "\r\n" so it can be appended directly to the rule text.
    	String result = null;
    	Boolean noChildren = false;
    	List<LocalDate> localdates= new ArrayList<LocalDate>();
    	if(rRule!=null&&rRule.length()>0)
    	{
    		// Child events are loaded once and reused for every EXDATE entry.
    		List<CalendarEvent> cList = children.getAll();  		
    		if(cList.size() == 0)
    			noChildren = true;
    		
    		// Only date-valued EXDATE lines are recognised; each such line may hold several
    		// yyyyMMdd dates separated by commas.
    		Pattern pattern = Pattern.compile("EXDATE;VALUE=DATE:([\\d,]+)");
    		String [] trr = rRule.split("\n");
    		for (String t:trr)
    	    {
    			Matcher matcher = pattern.matcher(t);
    			if(matcher.find())
    			{
    				// one line may list several dates, separated by commas
    				for(String exdate : matcher.group(1).split(","))
    				{
    					
    					// Each entry is parsed in basic yyyyMMdd form and reduced to a local date
    					// for comparison.
    					LocalDate datetime = ISODateTimeFormat.basicDate().parseDateTime(exdate).toLocalDate();

    					if(!noChildren) {
    						Boolean hashChild = false;
    						
	    					for(CalendarEvent c:cList)
	    					{
	    						// A child's original timestamp is compared by local date only, so
	    						// a child on the same day at any time removes that EXDATE.
	    						LocalDate cdatetime = new LocalDate(c.originalTimestamp);

	    						if(cdatetime.isEqual(datetime))
		    					{
	    							// current exdate matches a child event
	    							hashChild = true; 
	    							break;
		    					}
	    					}
	    					if(hashChild) {
	    						// This exdate has a child exception event, so it is left out of the EXDATE list
	    						continue;
	    					}
    					}
    					
    					localdates.add(datetime);
    				}
    			}
    	    }
    		    		
    		DateTime d = null;
    		int millis = 0;
    		LocalTime time = null;
    		if(localdates.size() > 0)
    		{
    			// All-day events keep plain dates. Timed events turn each date into a UTC
    			// date-time at the event's start time of day.
    			if(isAllDay())
    				result = "\r\nEXDATE;VALUE=DATE:";
    			else{
    				result = "\r\nEXDATE;VALUE=DATE-TIME:";	
    				// The start's local time and millis-of-day are taken once; the millis serve as
    				// a fallback when combining a date with that local time fails.
    				time = new LocalTime(startTimestamp);
    				millis = new DateTime(startTimestamp).getMillisOfDay();
    			}
    			for(int i=0; i<localdates.size();i++)
    			{
    				if((isAllDay()))
					{
						if(i==0)
						{
							result += localdates.get(i).toString(ISODateTimeFormat.basicDate());                  					
						}
						else
						{
							result += "," + localdates.get(i).toString(ISODateTimeFormat.basicDate());
						}
					}
					else
					{
						// If building the date-time throws, the fallback adds the start's
						// millis-of-day to the start of that date instead.
						try {
							d = localdates.get(i).toDateTime(time);
						}
						catch(IllegalFieldValueException e) {
							d = localdates.get(i).toDateTimeAtStartOfDay().plusMillis(millis);
						}
						if(i==0)
						{
	                        // Timed exclusion dates are written in UTC basic form,
	                        // yyyyMMdd'T'HHmmss'Z', joined by commas after the first.
	                        result += d.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.basicDateTimeNoMillis());
	                        
						}
						else
						{
							result += "," + d.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.basicDateTimeNoMillis());
						}  
					}					
    			}
    		}
    	}
    		
    	return result;
    }
    
    private String escapeXMLChars(String inputString)
    {
       String outString = inputString;
       
       if (outString != null)
       {
          // The ampersand is replaced first so the "&" inside the entities added later is not
          // escaped a second time.
          outString = outString.replaceAll("&", "&amp;");
          outString = outString.replaceAll(">", "&gt;");
          outString = outString.replaceAll("<", "&lt;");
          // Apostrophes are escaped because the generated attributes are quoted with single
          // quotes.
          outString = outString.replaceAll("'", "&apos;");
       }
       return outString;
    }
    
    public String toXml() throws ActiveRecordException { 
        Boolean isException = false;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");

        CalendarEvent parentEvent = null;
        try {
	    	// A non-null parent marks this event as an exception instance; if the lookup fails,
	    	// the entry is built as a standalone event.
	    	parentEvent = (CalendarEvent) parent.get();
	        if(parentEvent != null)
	        	isException = true;
        }
        catch(ActiveRecordException e) {
        	logger.warning("", e);
        }
    	// Atom namespace
    	stringBuffer.append("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>\n");
		stringBuffer.append("<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/g/2005#event'></category>\n");
		    	
		// Timed single events use full ISO UTC timestamps, while all-day ones use yyyy-MM-dd local
		// dates.
		String startTimestampString = new DateTime(startTimestamp, DateTimeZone.UTC).toString();
		String endTimestampString = new DateTime(endTimestamp, DateTimeZone.UTC).toString();
		String startDate = new LocalDate(startTimestamp).toString(ISODateTimeFormat.yearMonthDay());
    	// The all-day end is one day past the end timestamp's local date.
    	String endDate = new LocalDate(endTimestamp).plusDays(1).toString(ISODateTimeFormat.yearMonthDay());
		if(getEventId() != null) {
        	stringBuffer.append("<id>").append(getEventId()).append("</id>\n");
        }
		
        if (null!=subject)
        {
        	stringBuffer.append("<title type='text'>").append(escapeXMLChars(subject)).append("</title>\n");
        } 
        if (null!=note)
        {
        	stringBuffer.append("<content type='text'>").append(escapeXMLChars(note)).append("</content>\n");
        } 
        
      //for adding recurrence information
        if(isRecurring() && isAllDay()) {
        	// The yyyy-MM-dd strings are parsed back and rewritten in yyyyMMdd form for the
        	// iCalendar DATE values.
        	String dtstart = new LocalDate(startDate).toString(ISODateTimeFormat.basicDate());
        	String dtend = new LocalDate(endDate).toString(ISODateTimeFormat.basicDate());
        	stringBuffer.append("<gd:recurrence>DTSTART;VALUE=DATE:").append(dtstart);
			stringBuffer.append("\r\nDTEND;VALUE=DATE:").append(dtend);
			// Everything from the first EXDATE onward is replaced by the rebuilt list. An EXDATE
			// at index 0 leaves the rule unchanged.
			int index = rrule.indexOf("EXDATE");
			String subrrule;
			if(index > 0)
			{
				// index-1 also drops the character just before EXDATE, normally the line break,
				// since the rebuilt string supplies its own.
				subrrule = rrule.substring(0, index-1);
				String exdatestr = getExDateString(rrule);
				if(exdatestr != null)
					subrrule += exdatestr;
			}
			else
				subrrule = rrule;

			stringBuffer.append("\r\n").append(subrrule);
			stringBuffer.append("</gd:recurrence>\n");
			stringBuffer.append(getReminder(alarm));
      	} else if(isRecurring()) {
			if(timeZoneId == null) {
				// A missing zone is filled in with the default zone's ID and stored back on the
				// event, so DTSTART and DTEND are written in that zone.
				timeZoneId = DateTimeZone.getDefault().toString();
			}
			DateTimeZone tzone = DateTimeZone.forID(timeZoneId);
			// Timed recurrences write local wall times as yyyyMMdd'T'HHmmss together with the
			// TZID.
			stringBuffer.append("<gd:recurrence>\r\nDTSTART;TZID=").append(timeZoneId).append(":").append(formatDateTime(startTimestamp, tzone));
        	stringBuffer.append("\r\nDTEND;TZID=").append(timeZoneId).append(":").append(formatDateTime(endTimestamp, tzone));
        	
        	int index = rrule.indexOf("EXDATE");
			String subrrule;
			if(index > 0)
			{
				subrrule = rrule.substring(0, index-1);
				String exdatestr = getExDateString(rrule);
				if(exdatestr != null)
					subrrule += exdatestr;
			}
			else
				subrrule = rrule;
			
			stringBuffer.append("\r\n").append(subrrule);
			stringBuffer.append("\r\n</gd:recurrence>\n");
			stringBuffer.append(getReminder(alarm));
		}
      	else if (isAllDay()){
			// Non-recurring events use gd:when, with the reminder element nested inside it.
			stringBuffer.append("<gd:when startTime='").append(startDate).
				append("' endTime='").append(endDate).append("'>\n").append(getReminder(alarm)).append("\n</gd:when>\n");       	 
		} else {
			stringBuffer.append("<gd:when startTime='").append(startTimestampString).
        		append("' endTime='").append(endTimestampString).append("'>\n").append(getReminder(alarm)).append("\n</gd:when>\n");	
	   }
      try {
        // Attendees are written only when there are at least two; the organizer comes first with
        // accepted status, then every attendee follows as invited.
        if(getAttendees().size() > 1) {
        	CalendarEventAttendee organizer = getOrganizer();
        	if(null != organizer) {
        		stringBuffer.append("<gd:who rel='http://schemas.google.com/g/2005#organizer' valueString='");
        		stringBuffer.append(escapeXMLChars(organizer.name)).append("' email='").append(escapeXMLChars(organizer.email));
        		stringBuffer.append("'>\n<gd:attendeeStatus value='http://schemas.google.com/g/2005#accepted'/>\n</gd:who>\n");
        	}
        	for(CalendarEventAttendee cAttendee : getAttendees()) {
        		stringBuffer.append("<gd:who rel='http://schemas.google.com/g/2005#attendee' valueString='");
        		stringBuffer.append(escapeXMLChars(cAttendee.name)).append("' email='").append(escapeXMLChars(cAttendee.email));
        		stringBuffer.append("'>\n<gd:attendeeStatus value='http://schemas.google.com/g/2005#invited'/>\n</gd:who>\n");
        	}
        }
      } catch (ActiveRecordException e) {
          logger.warning("", e);
      }
        if(location != null) { 
         stringBuffer.append("<gd:where valueString='").append(escapeXMLChars(location)).append("'></gd:where>\n");
      }  
        
        if(isException && parentEvent != null) {
          GoogleEvent e = (GoogleEvent)parentEvent; 
          String eventId = e.getEventId();
          if(eventId != null) {
        	// Only the segment after the last "/" of the parent's event ID is used as the original
        	// event's id.
        	int index = eventId.lastIndexOf('/');
        	String id = eventId.substring(index+1);
        	stringBuffer.append("<gd:originalEvent id='").append(id).append("' href='" + 
        			e.editUrl + "'>\n");
        	String originalStartTimestampString;
			// The original start uses the same form as the event itself: a UTC timestamp for timed
			// events, a date for all-day ones.
			if(!isAllDay()) {
				originalStartTimestampString = new DateTime(originalTimestamp, DateTimeZone.UTC).toString();
			} else {
				originalStartTimestampString = new LocalDate(originalTimestamp).toString(ISODateTimeFormat.yearMonthDay());
			}
			stringBuffer.append("<gd:when startTime='").append(originalStartTimestampString).append("'/>");
			stringBuffer.append("</gd:originalEvent>");
		  } else {
			  logger.warning("Event id:" + getId() + ",Entered into strange case where parent is not null but does not have a guid");
		  }
       }
		stringBuffer.append("</entry>\n");
		return stringBuffer.toString();
    }

	private String getReminder(String alarm) {
		StringBuffer modifieldAlarm = new StringBuffer();

		// A null alarm or "none" produces no reminder element.
		if (alarm != null && !alarm.equalsIgnoreCase("none")) {
			// Remove the negative sign "-" if the alarm is before the time in the calendar field
			if (alarm.startsWith("-")) {
				// The sign only says the alarm comes before the event; the reminder uses the
				// magnitude, so "-PT15M" becomes "PT15M".
				alarm = alarm.substring(1);
			}

			// A minutes value needs the time designator "T".
			// E.g., P15M --> PT15M
			if (alarm.startsWith("P") && !alarm.startsWith("PT") && alarm.endsWith("M")) {
				alarm = "PT" + alarm.substring(1);
			}
			
			try {
				// The period is converted to standard minutes, so "PT15M" gives 15 and "P1D" gives
				// 1440.
				Period p = new Period(alarm);
				Minutes pMinutes = p.toStandardMinutes();
				modifieldAlarm.append(
						"<gd:reminder minutes='").append(pMinutes.getMinutes()).append("' />");
			}
			catch(IllegalArgumentException e) {
				// An alarm string that cannot be parsed still produces a reminder, at zero
				// minutes.
				modifieldAlarm.append("<gd:reminder minutes='0'/>");
			}
			return modifieldAlarm.toString();
		}
		return "";
	}

    private StringBuffer formatDateTime(long value, DateTimeZone timZone) {
        StringBuffer buf = new StringBuffer();
        // Produces yyyyMMdd'T'HHmmss in the given zone, with no offset suffix, because the TZID is
        // written separately.
        DateTime date = new DateTime(value, timZone);
        String formattedDate = date.toString(ISODateTimeFormat.basicDate());
        String formattedTime = date.toString("HHmmss");
        return buf.append(formattedDate).append('T').append(formattedTime);
    }

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if(jsonObject == null) return;
		// Unlike FreeformLocation, every field here is copied by reflection, with no special
		// cases.
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}

	
}
