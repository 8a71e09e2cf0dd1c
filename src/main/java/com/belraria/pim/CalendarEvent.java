/*
 * Persists a calendar event as an active record. Start and end instants are stored as UTC
 * milliseconds, with an optional iCal recurrence rule bounded by endValidity, and the event links
 * to its owning calendar, a parent event and attendee rows. The attendee and organizer helpers
 * create or delete CalendarEventAttendee rows by setting or querying the event association on
 * those rows, optionally inside a caller's batch. handleMigration upgrades stored rows step by
 * step according to the old schema version. Its version 13 step reads recurring events that have
 * alarms in pages of 50, computes each next occurrence with getStartOfNextOccurence and
 * calcLocalTime, shifts it by the alarm period and writes the result into a scheduler job row
 * keyed by the event id.
 */
package com.belraria.pim;

import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.Table;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.json.JSONObject;

/**
 * Implements the backup annotation through backupID, which is held apart from the record id.
 */
public class CalendarEvent extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 13L;

	public String location, note;
	public String guid;
	static Annotation._Sync _sync_externalId;
	public String externalId;

	public CalendarEvent() {
	}

	/**
	 * The instants are reduced to epoch milliseconds, so the zones attached to start and end are
	 * dropped and only the floating flag records zone independence; the calendar link is set after
	 * the plain fields.
	 */
	public CalendarEvent(Calendar cal, DateTime start, DateTime end,
			boolean floating, boolean allDay) throws ActiveRecordException {
		this();
		this.startTimestamp = start.getMillis();
		this.endTimestamp = end.getMillis();
		this.floating = floating;
		setAllDay(allDay);

		this.calendar.set(cal);
	}

	public String subject;

	public String rrule; // Recurrence rule (iCal)
	/**
	 * Long.MAX_VALUE means the recurrence never ends; getStartOfNextOccurence turns this value
	 * into a LocalDate and stops at the first occurrence after it.
	 */
	public long endValidity = Long.MAX_VALUE; // ms
	public long startTimestamp = 0; // UTC time, in milliseconds.
	public long endTimestamp = 0; // UTC time, in milliseconds.
	public long originalTimestamp = 0; //for modifications to recurring events.
	public String timeZoneId; // Time zone name (e.g., "Europe/Paris") or EAS time zone data
	private boolean allDay;
	private boolean floating; // Doesn't belong to one particular time zone

	public String alarm;

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	/**
	 * Gives the same instant as startTimestamp, only shown in the JVM default zone; the all-day
	 * and floating flags play no part here.
	 */
	public org.joda.time.DateTime getStartTimeInDefaultTimeZone() {
		return new org.joda.time.DateTime(startTimestamp,
				DateTimeZone.getDefault());
	}

	public org.joda.time.DateTime getEndTimeInDefaultTimeZone() {
		return new org.joda.time.DateTime(endTimestamp,
				DateTimeZone.getDefault());
	}

	public boolean isAllDay() {
		return allDay;
	}

	public boolean isFloating() {
		return floating;
	}

	/**
	 * An empty rule string counts as non-recurring, the same as null.
	 */
	public boolean isRecurring() {
		return rrule != null && rrule.length() > 0;
	}

	/**
	 * A failed lookup is reported only by a printed stack trace and a return value of 0.
	 */
	public long getCalendarId() {
		try {
			return calendar.getId();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Walks from the event to its calendar and then to the account; returns null when there is no
	 * calendar or when either lookup throws.
	 */
	public Account getAccount() {
		try {
			Calendar cal = calendar.get();
			if (cal == null) {
				return null;
			}

			Account acct = cal.account.get();
			return acct;
		} catch (ActiveRecordException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Attendee rows whose event association points here; getAttendees, getOrganizer and
	 * deleteOrganizerAndAttendees all query through its sqlAll.
	 */
	public Association.Many<CalendarEventAttendee> attendees = hasMany(
			CalendarEventAttendee.class, 3);

	public List<CalendarEventAttendee> getAttendees()
			throws ActiveRecordException {
		return ActiveRecord.find(attendees.sqlAll());
	}

	/**
	 * Matches only this event's non-organizer rows with exactly this name and email, so the
	 * organizer's own entry never counts.
	 */
	public boolean isAttendee(String name, String email)
			throws ActiveRecordException {
		return ActiveRecord.count(Sql
				.all(CalendarEventAttendee.class)
				.where("event = ? AND organizer = FALSE AND name = ? AND email = ?",
						this.getId(), name, email)) != 0;
	}

	public void addAttendee(String name, String email)
			throws ActiveRecordException {
		addAttendee(name, email, null, null);
	}

	/**
	 * A null status keeps the attendee's default of unknown; the batch, even when null, is passed
	 * on unchanged.
	 */
	public void addAttendee(String name, String email, String status, Batch b)
			throws ActiveRecordException {
		CalendarEventAttendee a = new CalendarEventAttendee(name, email);
		if (status != null) {
			a.status = status;
		}
		addAttendee(a, b);
	}

	/**
	 * The attendee is added by pointing its event association at this event within batch b, not by
	 * touching the attendees collection.
	 */
	public void addAttendee(CalendarEventAttendee a, Batch b)
			throws ActiveRecordException {
		a.event.set(b, this);
	}

	/**
	 * Takes the first row flagged as organizer; setOrganizer treats a null result as meaning there
	 * is no organizer.
	 */
	public CalendarEventAttendee getOrganizer() throws ActiveRecordException {
		return ActiveRecord.findFirst(attendees.sqlAll().where(
				"organizer = ?", 1));
	}

	public void setOrganizer(String name, String email)
			throws ActiveRecordException {
		setOrganizer(name, email, null);
	}

	/**
	 * The current organizer row is deleted before the new one is linked, both within the same
	 * batch, so repeated calls replace the organizer rather than add organizer rows.
	 */
	public void setOrganizer(String name, String email, Batch b)
			throws ActiveRecordException {
		CalendarEventAttendee current = getOrganizer();
		if (current != null) {
			current.delete(b);
		}

		CalendarEventAttendee a = new CalendarEventAttendee(name, email);
		a.organizer = true;
		a.event.set(b, this);
	}

	/**
	 * Removes every attendee row of this event, organizer included, because the query has no
	 * organizer filter.
	 */
	public void deleteOrganizerAndAttendees(Batch b)
			throws ActiveRecordException {
		ActiveRecord.delete(b, attendees.sqlAll());
	}

	public void initEvent() throws ActiveRecordException {
	}

	public void updateEvent() {
	}

	static Annotation._Sync _sync_calendar;
	/**
	 * Static relationship descriptor matching the calendar association declared below.
	 */
	public static final Relationship<Calendar> calendarRelationship = Relationship.belongsTo(
			Calendar.class);
	public Association.One<Calendar> calendar = belongsTo(Calendar.class);

	/**
	 * Column names to index; guid is the only one.
	 */
	public static List<String> getIndices() {
		List<String> l = new ArrayList<String>();
		l.add("guid");
		return l;
	}

	/**
	 * Self-reference through a column named parent; children is the reverse side and lists the
	 * events whose parent is this event.
	 */
	public static final Relationship<CalendarEvent> parentEventRelationship = Relationship.belongsTo(
			CalendarEvent.class, "parent");
	public Association.One<CalendarEvent> parent = belongsTo(CalendarEvent.class, "parent");
	public Association.Many<CalendarEvent> children = hasMany(
			CalendarEvent.class, "parent", 3);

	/**
	 * Backup id kept separate from the record id; its getter and setter are final, so subclasses
	 * keep this storage.
	 */
	private long backupID = 0;
	static Annotation._Sync _sync_backupID;

	/**
	 * Each block runs when the stored schema is older than that block's version, so a very old
	 * database applies every step in order, from 9 through 13.
	 */
	public static void handleMigration(Migration<CalendarEvent> m)
			throws ActiveRecordException {
		long oldVersion = m.getOldVersion();
		// Rows that have no zone receive the JVM default zone id as it is when the migration runs,
		// for example Europe/Paris.
		if (oldVersion < 9) {
			Database db = m.getDatabase();
			String eventTable = ActiveRecord.tableName(CalendarEvent.class);
			String timeZone = DateTimeZone.getDefault().getID();
			Batch b = Batch.create(db);
			b.sqlWrite("UPDATE " + eventTable + " SET timeZoneId = '"
					+ timeZone + "' WHERE timeZoneId IS NULL"
					+ " OR timeZoneId = ''");
			b.execute();
		}
		if (oldVersion < 11) {
			String table = ActiveRecord.tableName(CalendarEvent.class);
			// The column is added to both the event table and its sync delete table, and only when
			// it is missing, so running the step again does not fail on a column that already
			// exists.
			if (!Attribute.columnExists(m, "externalId")) {
				Batch b = Batch.create();
				b.sqlWrite("ALTER TABLE " + table
						+ " ADD COLUMN externalId TEXT");
				b.sqlWrite("ALTER TABLE com_belraria_pim_CalendarEvent_sync_delete"
						+ " ADD COLUMN externalId TEXT");
				b.execute();
			}
		}

		// Clears editURL for every event whose calendar has syncSource Google, reading the ids 50
		// at a time.
		if (oldVersion < 12) {

			String table1Name = ActiveRecord.tableName(CalendarEvent.class);
			String table2Name = ActiveRecord.tableName(Calendar.class);
			Database db = m.getDatabase();
			Batch b = Batch.create();

			Column col1 = Column.create("id", Long.TYPE);

			List<Column> columns = new ArrayList<Column>();
			columns.add(col1);

			int offset = 0;
			int limit = 50;
			List<List<Attribute>> queryResult;
			do {
				queryResult = Table
						.sqlReadAll(
								db,
								columns,
								"SELECT "
										+ table1Name
										+ ".id FROM "
										+ table1Name
										+ ","
										+ table2Name
										+ " WHERE "
										+ table1Name
										+ ".com_belraria_accounts_ActiveRecordFolder_id = "
										+ table2Name
										+ ".id And "
										+ table2Name
										+ ".syncSource = 'Google' LIMIT ? OFFSET ?",
								limit, offset);
				// The offset advances by a full page, and the loop ends once a page returns fewer
				// than 50 rows; for example, 120 matching rows are read as 50, then 50, then 20.
				if (queryResult != null && queryResult.size() > 0) {
					offset += limit;
					for (List<Attribute> list : queryResult) {
						long id = 0;

						for (Attribute attribute : list) {
							if (attribute.getName().equals("id")) {
								id = (Long) attribute.getValue();
							}
						}

						b.sqlWrite("UPDATE " + table1Name
								+ " SET editURL = ? WHERE id = ?", null, id);
						b.execute();
					}
				}
			} while ((queryResult != null) && (queryResult.size() == limit));
		}
		// Recomputes the alarm times in the scheduler job table for recurring events that have
		// both an rrule and an alarm.
		if (oldVersion < 13) {
			String table1Name = ActiveRecord.tableName(CalendarEvent.class);
			String table2Name = "com_belraria_luna_scheduler_job";
			Database db = m.getDatabase();
			Batch b = Batch.create();
			Column col1 = Column.create("id", Long.TYPE);
			Column col2 = Column.create("rrule", String.class);
			Column col3 = Column.create("timeZoneId", String.class);
			Column col4 = Column.create("startTimestamp", Long.TYPE);
			Column col5 = Column.create("endValidity", Long.TYPE);
			Column col6 = Column.create("alarm", String.class);

			List<Column> columns = new ArrayList<Column>();
			columns.add(col1);
			columns.add(col2);
			columns.add(col3);
			columns.add(col4);
			columns.add(col5);
			columns.add(col6);

			int offset = 0;
			int limit = 50;
			List<List<Attribute>> queryResult;
			do {
				queryResult = Table
						.sqlReadAll(
								db,
								columns,
								"SELECT id,rrule,timeZoneId,startTimestamp,endValidity,alarm FROM "
										+ table1Name
										+ " WHERE rrule IS NOT null AND rrule "
										+ "!='' AND alarm IS NOT NULL AND alarm !='' LIMIT ? OFFSET ?",
								limit, offset);
				if (queryResult != null && queryResult.size() > 0) {
					offset += limit;
					for (List<Attribute> list : queryResult) {
						long eventId = 0;
						String timeZoneIdString = null;
						TimeZone timeZone = TimeZone.getDefault();
						long startInUtc = 0;
						long endValidity = 0;
						String alarm = null;
						String rrule = null;
						for (Attribute attribute : list) {
							if (attribute.getName().equals("id")) {
								eventId = (Long) attribute.getValue();
							}
							if (attribute.getName().equals("timeZoneId")) {
								timeZoneIdString = (String) attribute.getValue();
								// Values longer than 200 characters are treated as EAS time zone
								// data instead of a zone name.
								if (timeZoneIdString.length() > 200) {
									EasTimezone easTimeZone = new EasTimezone(
											timeZoneIdString);
									timeZone = easTimeZone.getTimeZone();
								} else {
									// An unknown zone id leaves timeZone at the JVM default;
									// continue only moves on to the next attribute of the same
									// row.
									try {
										DateTimeZone dateTimeZoneId = DateTimeZone
												.forID(timeZoneIdString);
										timeZone = dateTimeZoneId
												.toTimeZone();
									} catch (Exception e) {
										continue;
									}
								}
							}
							if (attribute.getName().equals("startTimestamp")) {
								startInUtc = (Long) attribute.getValue();
							}
							if (attribute.getName().equals("endValidity")) {
								endValidity = (Long) attribute.getValue();
							}
							if (attribute.getName().equals("rrule")) {
								rrule = (String) attribute.getValue();
							}
							if (attribute.getName().equals("alarm")) {
								alarm = (String) attribute.getValue();
							}
						}

						// Null means there is no future occurrence before endValidity or the rule
						// did not parse, and such events leave their job row unchanged.
						DateTime nextStartTime = getStartOfNextOccurence(timeZone,
								startInUtc, rrule, endValidity);

						if (nextStartTime != null) {
							Boolean isbefore = true;
							// The alarm is an ISO-8601 period with an optional sign: a leading
							// minus or no sign means before the start, and a plus means after. For
							// example, -PT15M on an occurrence at 10:00 gives 09:45.
							if (alarm != null) {
								if (alarm.startsWith("-")) {
									alarm = alarm.substring(1);
								}
								if (alarm.startsWith("+")) {
									alarm = alarm.substring(1);
									isbefore = false;
								}

								try {
									Period period = ISOPeriodFormat.standard()
											.parsePeriod(alarm);
									nextStartTime = isbefore ? nextStartTime
											.minus(period) : nextStartTime
											.plus(period);
								} catch (Exception e) {
									// An alarm that does not parse as a period falls back to 15
									// minutes before the occurrence.
									nextStartTime = nextStartTime.minusMinutes(15);
								}
							}

							long nextStartTimeMillis = nextStartTime.getMillis();
							// Both startTime and nextExecutionTime receive the alarm time, on the
							// job whose key is calendar-event- followed by the event id.
							b.sqlWrite("UPDATE "
									+ table2Name
									+ " SET startTime = ? ,nextExecutionTime = ? WHERE key = ?",
									nextStartTimeMillis, nextStartTimeMillis,
									"calendar-event-" + eventId);

						}
					}
				}
				// The batch runs once per page, after all of that page's updates have been queued.
				b.execute();
			} while ((queryResult != null) && (queryResult.size() == limit));
		}
	}

	/**
	 * Returns the first occurrence, from today onward, that has not yet passed, expressed in the
	 * JVM default zone, or null. The parameter named utc is the event's zone. The time of day is
	 * the start instant shifted by that zone's raw offset, plus its DST savings when the start
	 * falls in DST; for example, a 09:00 UTC start in a +1 hour zone during DST gives 11:00.
	 */
	private static DateTime getStartOfNextOccurence(TimeZone utc, long startInUtc,
			String rrule, long endValidity) {
		LocalTime startAtEventTimezone = new LocalTime(startInUtc, DateTimeZone.UTC);
		//Get date as in Local TimeZone
		LocalDate startFromDate = new LocalDate();
		DateTimeZone localTimeZone = new DateTime().getZone();
		startAtEventTimezone = startAtEventTimezone.plusMillis(utc.getRawOffset());
		if (utc.inDaylightTime(new Date(startInUtc))) {
			startAtEventTimezone = startAtEventTimezone.plusMillis(utc.getDSTSavings());
		}
		int startMillisOfDay = startAtEventTimezone.getMillisOfDay();
		
		if (rrule != null && rrule.length() > 0) {
			try {
				DateTime eventStart = new DateTime(startInUtc);
				LocalDate recurrenceEndDate = new LocalDate(endValidity);
				// Occurrence dates are generated from the rule, beginning at the event's start
				// date as seen in the JVM default zone.
				for (LocalDate date : LocalDateIteratorFactory
						.createLocalDateIterable(rrule, eventStart.toLocalDate(),
								true)) {
					// Dates arrive in ascending order, so the first one past the recurrence end
					// date ends the search.
					if (date.isAfter(recurrenceEndDate)) {
						return null;
					} else if (date.isAfter(startFromDate)
							|| date.isEqual(startFromDate)) {
						DateTime localTime = calcLocalTime(date,
								startMillisOfDay, utc, localTimeZone);
						// An occurrence today whose time has already passed is skipped in favour
						// of the next one.
						if (!localTime.isBefore(new DateTime()))
							return localTime;
					}
				}
				return null;

			} catch (ParseException e) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * Reads the rule date plus the wall-clock time of day as if it were UTC. It then subtracts the
	 * event zone's raw offset, and also its DST savings when the result falls in DST, which yields
	 * the real UTC instant; the result is returned in localTimeZone. For example, 11:00 wall time
	 * in a +1 hour zone during DST becomes 09:00 UTC.
	 */
	private static DateTime calcLocalTime(LocalDate date, int startMillisOfDay,
			TimeZone utc, DateTimeZone localTimeZone) {
		DateTime rruleDateTime = date.toDateTimeAtStartOfDay(DateTimeZone.UTC)
				.plusMillis(startMillisOfDay);
		DateTime utcDateTime = rruleDateTime.minusMillis(utc.getRawOffset());
		boolean needDSTAdjustment = utc.inDaylightTime(utcDateTime.toDate());
		if (needDSTAdjustment) {
			utcDateTime = utcDateTime.minusMillis(utc.getDSTSavings());
		}
		return utcDateTime.toDateTime(localTimeZone);
	}

	@Override
	public final long getBackupID() {
		return backupID;
	}

	@Override
	public final void setBackupID(long backupid) {
		backupID = backupid;
	}
	
	/**
	 * A null object leaves the event unchanged; otherwise the fields are filled by reflection from
	 * the JSON.
	 */
	public void setFromJSONObject(JSONObject jso) throws ActiveRecordException {
		if (jso == null) return;
		
		ActiveRecord.setFromJSONObjectUsingReflection(this, jso);
	}
}
