/*
 * Holds the sync metadata that goes with a calendar event in iCalendar style: WebDAV path, etag,
 * product id, status, class, transparency, stamp, sequence, alarm block and extra iCal text.
 * handleMigration adds the otherIcal column to tables older than version 3. initEvent resets these
 * values to their defaults and stamps the current UTC time. updateEvent raises the sequence on
 * each change.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class YahooEvent extends CalendarEvent {

	private static final long serialVersionUID = 3L;

	static Annotation._Sync _sync_webDavPath;
	public String webDavPath;
	
	public String etag;
	
	public String prodid = "Palm-Calendar-1.0"; // Calendar generating application 
	public String status = "CONFIRMED"; // Event status
	public String classification = "PUBLIC"; 
	public String transp = "OPAQUE"; // If transparent, then do not mark calendar busy for the duration of the event
	
	public String dtstamp;
	public long sequence;
	public String valarm = "";
	public String otherIcal;
	
	public YahooEvent() throws ActiveRecordException {	}
	
	public static void handleMigration(Migration<YahooEvent> migration) throws ActiveRecordException
	{
		long version = migration.getOldVersion();
		
		// Only tables from before version 3 lack otherIcal, and checking the column first keeps
		// the ALTER from being run on a column that already exists.
		if(version < 3){
			String tbl = ActiveRecord.tableName(YahooEvent.class);
			boolean exists = Attribute.columnExists(migration, "otherIcal");
			if (!exists) {
				Batch sqlb = Batch.create();
				sqlb.sqlWrite("ALTER TABLE "+tbl+" ADD COLUMN otherIcal TEXT",new Object[] {});
				sqlb.execute();
			}
		}
	}

	@Override
	public void initEvent() throws ActiveRecordException {
		guid = "";
		
		prodid = "Palm-Calendar-1.0"; // Calendar generating application 
		status = "CONFIRMED"; // Event status
		classification = "PUBLIC"; 
		transp = "OPAQUE"; // If transparent, then do not mark calendar busy for the duration of the event
		
		DateTime now = new DateTime(DateTimeZone.UTC);
		// The basic format gives a compact UTC stamp with no separators and no milliseconds.
		dtstamp = now.toString(ISODateTimeFormat.basicDateTimeNoMillis());
		
		sequence = 0;
		valarm = "";
		otherIcal = "";
		
		// A child event carries on from its parent's sequence, so a parent at 2 gives the child 3.
		if(parent.get() != null) {
			YahooEvent pev = (YahooEvent)parent.get();
			sequence = pev.sequence + 1;
		}
	}
	@Override
	public void updateEvent() {
		sequence++;
		
		// The stored alarm block is cleared whenever no alarm is set, meaning null, empty or
		// "none".
		if(alarm == null || alarm.length() == 0 || alarm.equals("none"))
			valarm = "";
	}
	/**
	 * Joins the record id, the current UTC basic timestamp with milliseconds and a fixed suffix;
	 * the local dtstamp leaves the field unchanged.
	 */
	public String createUID() {
		DateTime now = new DateTime(DateTimeZone.UTC);
		String dtstamp = now.toString(ISODateTimeFormat.basicDateTime());
		return getId() + "-" + dtstamp + "-palm.com";
	}

}
