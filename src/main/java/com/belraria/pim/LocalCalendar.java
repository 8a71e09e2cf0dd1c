/*
 * Keeps a single local calendar record, created and saved with the singleton account on first
 * get(); migration and JSON restore both rename pre-version-2 "My Palm" data to "Palm Profile".
 */
package com.belraria.pim;

import com.belraria.accounts.SingletonAccount;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;

import org.json.JSONObject;

public class LocalCalendar extends Calendar
{
	private static final long serialVersionUID = 2L;

	/**
	 * Synchronized so concurrent first calls cannot both create a record; returns null if the
	 * store throws.
	 */
	public static synchronized LocalCalendar get() 
	{
		try
		{
			LocalCalendar cal = ActiveRecord.findFirst(LocalCalendar.class);
	
			if (cal == null) 
			{
				cal = new LocalCalendar();

				cal.account.set(SingletonAccount.get());
	
				cal.save();
				// Notifies listeners of the Calendar class, not LocalCalendar.
				Database.notifyClassRefreshEvent(Calendar.class);
			}

			return cal;
		}
		catch (ActiveRecordException e)
		{
			// fall through to return null;
		}
		
		return null;
	}

	public Class<? extends CalendarEvent> getCalendarEventClass()
	{
		return CalendarEvent.class;
	}

	// Once-only constructor
	private LocalCalendar()
	{
		super("Palm Profile");
		this.syncSource = "Local";
		this.setBackupID(-9999999);
	}

	public static void handleMigration(Migration<LocalCalendar> migration) throws ActiveRecordException
	{
		final long oldVersion = migration.getOldVersion();
		final String tableName = ActiveRecord.tableName(LocalCalendar.class);
		if (oldVersion < 2)
		{
			Batch batch = Batch.create();
			// A row named "My Palm" becomes "Palm Profile"; other names stay unchanged.
			batch.sqlWrite("UPDATE "+ tableName +" SET name = ? WHERE name = ?", new Object[]{"Palm Profile", "My Palm"});
			batch.execute();					
		}
	}
	
	@Override
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if (jsonObject == null) return;
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
		if(creatingOnRestore)
		{
			// A missing "_version" gives -1, which skips the rename; version 1 gets renamed.
			long v = jsonObject.optLong("_version", -1);
			if(v != -1 && v < 2)							
				this.name = "Palm Profile";
		}		
			
	}
}
