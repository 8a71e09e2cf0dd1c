package com.belraria.pim;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class Calendar extends ActiveRecordFolder {

	public transient boolean firstSync = false;
	
	// Constants
	private static final long serialVersionUID = 9L;

	public static final String LOCAL = "Local";
	public static final String GOOGLE = "Google";
	public static final String EAS = "EAS";
	public static final String FACEBOOK = "Facebook";
	public static final String YAHOO = "Yahoo";
    public static final String OTHER = "Other";
	
	// Where the events in this collection came from
	public String syncSource = OTHER;
    
    // Associations
    public Association.Many<CalendarEvent> events = hasMany(CalendarEvent.class, 3);
    
    // Color used to display this calendar on the device
    public String color = "none";
    
    public final String getColor() {
		return color;
	}
    
    // If we are in "Show All Calendars" mode, should this calendar be excluded?
    public boolean excludeFromAll = false;
	public final boolean getExcludeFromAll() {
		return excludeFromAll;
	}
	
	/** Upgrade transaction for migration when calendar version changes. */
    static public void handleMigration(Migration<ActiveRecordFolder> migration) throws ActiveRecordException {
            long oldVersion = migration.getOldVersion();

            String tableName = ActiveRecord.tableName(Calendar.class);
            if (oldVersion < 9) {
                    // Clear the sync key of Google calendars so that they are synced down again.
                    Batch batch = Batch.create();
                    batch.sqlWrite(
                                    "UPDATE " + tableName + " SET syncKey = ? WHERE dataType = ? AND syncSource= ?",
                                    new Object[] {null, "CALENDAR", GOOGLE});
                    batch.execute();
            }
    }
    
    protected Calendar()
    {
        this.dataType = "CALENDAR";
        this.name = "default";
    }
    
    protected Calendar(String name)
    {
        this.name = name;
        this.dataType = "CALENDAR";
    }

    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        
        // This function can be overridden (in all the sub classes) to do something specific with the value in jsonObject
        // For instance, if some of the key/value pairs in the jobject have strings in them which need to be converted
        // to references, that can be done in that object.
        if (jsonObject == null)
                return;
        
        if (!creatingOnRestore) {
        	// Disregard this value coming from the client unless restoring
        	jsonObject.remove("syncSource");
        }

        // Call the default implementation to set the definedProperties on this object.
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }
    
    private void processDelete(Boolean isSyncChange) throws ActiveRecordException{
    	if (this.isNewRecord())
		{
    		super.delete();
			return;
		}
    	SyncService s = SyncService.getSyncService(Database.getDatabase(), "OnDeviceAccountDelete");
    	SyncSession session = SyncSession.begin(s);
    	try{
			Database dB = getDatabase();
			boolean wereEnabled = Database.areNotificationsEnabled();
			List<Event> events = new ArrayList<Event>();

			List<CalendarEvent> calEvents = ActiveRecord.find(this.events.sqlAll().limit(0,50));
			while (calEvents.size() > 0) {
				try {
					// try to avoid notifications until we've completed the delete
					// which prevents the notification thread from querying the DB in the
					// middle of us manipulating things the database
					if (wereEnabled)
					{
						Database.setNotificationsEnabled(false);
					}
	
					Batch b = new Batch();
					for (int i = 0 ; i < calEvents.size() ; i++)
					{
						CalendarEvent calEvent = calEvents.get(i);
						long id = calEvent.getId();
						// Record a deletion event for this event.
						Event e;
						e = Event.createRecordEvent(dB, Event.Type.DELETED, CalendarEvent.class, id);
						events.add(e);
		
						// Delete the child events before the parent.
						List<CalendarEvent> calEvts = ActiveRecord.find(calEvent.children.sqlAll());
						for (CalendarEvent even : calEvts) {
							if (even.getId() > 0) {
								Event childEvent = Event.createRecordEvent(dB, Event.Type.DELETED, CalendarEvent.class, even.getId());
								events.add(childEvent);
							}
							even.setSyncChange(isSyncChange);
							even.delete(b);
						}
						
						calEvent.setSyncChange(isSyncChange);
						calEvent.delete(b);
						if ((i + 1)%10 == 0)  {
							b.execute();
						}
					}
					b.execute();
				}
				finally {
					// be nice and always enable notifications
					if (wereEnabled)
					{
						Database.setNotificationsEnabled(true);
					}
				}
				if (wereEnabled)
				{
					Database.setNotificationsEnabled(true);
				}
				Database.notifyDatabaseEvents(events);
				events = new ArrayList<Event>();
				calEvents = ActiveRecord.find(this.events.sqlAll().limit(0,50));
				
				
			}
		   setSyncChange(isSyncChange);
		   super.delete();
    	}finally{
    		session.end();
    	}
    }
    
    /**
     * Deletes all of the the events associated with this calendar then deletes the calendar.
     * If this calendar has not been committed to the database just the calendar is deleted.
     * Will disable notifications until all of the events are deleted.
     * This will break apart the deletion into batches of maximum 50 items.
     * @throws ActiveRecordException
     */
    @Override
    public void delete() throws ActiveRecordException
    {
    	processDelete(false);
    }
    
    public void deleteWithSyncInfo(Boolean isSync) throws ActiveRecordException {
    	processDelete(isSync);
    }
    public abstract Class<? extends CalendarEvent> getCalendarEventClass();
}
