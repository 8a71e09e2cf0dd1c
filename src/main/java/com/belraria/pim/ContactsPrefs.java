/*
 * Keeps the contacts preferences as one shared object that wraps a persisted prefs record. Getters
 * read from the record, and setters change a field and then persist only that column by passing
 * its name to update. The default accounts are stored in the record as account tags and are turned
 * into ids only when first read, through AccountManager. Those ids are then cached in the Long
 * fields until refreshContactPrefs clears them. Changing either default account sends a refresh
 * event for ContactSet.
 */
package com.belraria.pim;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.PrefsRecord;

import org.json.JSONObject;

public final class ContactsPrefs
{
    private ContactsPrefsRecord record;
    private static ContactsPrefs instance = null;
	/**
	 * A null cache means the id has not been worked out yet. A cached 0 means the tag named no
	 * account with the CONTACTS service.
	 */
	private Long userDefaultAccountId;
	private Long autoDefaultAccountId;

    private ContactsPrefs() throws ActiveRecordException
    {
        this.record = (ContactsPrefsRecord) PrefsRecord.get(ContactsPrefsRecord.class);
    }
    
    /**
     * The cached ids are cleared so that the next read works them out again from the tags in the
     * reloaded record.
     */
    public void refreshContactPrefs() throws ActiveRecordException{
    	this.record = (ContactsPrefsRecord) PrefsRecord.get(ContactsPrefsRecord.class);
    	// the default accounts are read again from the new record
    	this.userDefaultAccountId = null;
    	this.autoDefaultAccountId = null;
    }

    /**
     * The candidate is built outside the lock, so more than one thread may build one. Only the
     * first candidate stored under the lock is kept, and every caller gets that shared instance.
     */
    public static ContactsPrefs getInstance() throws ActiveRecordException
    {
            ContactsPrefs pref = null;
            if(instance==null)
            {
                    pref = new ContactsPrefs();
            }
            synchronized(ContactsPrefs.class)
            {
		        if(instance == null)
		        {
			        instance = pref;
		        }
		        return instance;
            }
    }

    public void setPrefsRecord(ContactsPrefsRecord newRecord)
    {
        this.record = newRecord;
    }

    public String getAppSortOrder()
    {
        return this.record.getAppSortOrder();
    }

    public void setAppSortOrder(String order) throws ActiveRecordException
    {
        this.record.setAppSortOrder(order);
        this.record.update(new String[] {"appSortOrder"});
    }
    
	/**
	 * The user's choice wins when it gives a non-zero id. For example, a null user tag gives 0, so
	 * the automatic default is used instead.
	 */
	public long getDefaultAccountId() throws ActiveRecordException {
		long id = this.getUserDefaultAccountId();
		if (id == 0)
			id = this.getAutoDefaultAccountId();
		return id;
	}
	
	public long getUserDefaultAccountId() throws ActiveRecordException {
		if (this.userDefaultAccountId != null)
			return this.userDefaultAccountId;
		// A null tag returns 0 without caching it, so the tag is read again on the next call.
		String tag = this.record.getUserDefaultAccountTag();
		if (tag == null)
			return 0;
		Account account = AccountManager.findAccountByTagAndService(tag, "CONTACTS");
		long id = 0;
		if (account != null)
			id = account.getId();
		// An unmatched tag is cached as 0, so the lookup is not repeated until the next refresh.
		this.userDefaultAccountId = id;
		return id;
	}
	
	public long getAutoDefaultAccountId() throws ActiveRecordException {
		if (this.autoDefaultAccountId != null)
			return this.autoDefaultAccountId;
		String tag = this.record.getAutoDefaultAccountTag();
		if (tag == null)
			return 0;
		Account account = AccountManager.findAccountByTagAndService(tag, "CONTACTS");
		long id = 0;
		if (account != null)
			id = account.getId();
		this.autoDefaultAccountId = id;
		return id;
	}
	
	public void setAutoDefaultAccountId(long id) throws ActiveRecordException {
		// If the id matches no account, the method returns early and the stored tag and the cache
		// stay as they were.
		Account account = ActiveRecord.findById(Account.class, id);
		if (account == null)
			return;
		this.record.setAutoDefaultAccountTag(account.getAccountTag());
		this.record.update(new String[] {"autoDefaultAccountTag"});
		this.autoDefaultAccountId = id;

		Database.notifyClassRefreshEvent(ContactSet.class);
	}
	
	public void setUserDefaultAccountId(long id) throws ActiveRecordException {
		String tag;
		// An id of 0 stores a null tag, which clears the user's choice, so getDefaultAccountId
		// falls back to the automatic default.
		if (id == 0)
			tag = null;
		else {
			Account account = ActiveRecord.findById(Account.class, id);
			if (account == null)
				return;
			tag = account.getAccountTag();
		}
		this.record.setUserDefaultAccountTag(tag);
		this.record.update(new String[] {"userDefaultAccountTag"});
		this.userDefaultAccountId = id;
		Database.notifyClassRefreshEvent(ContactSet.class);
	}

    /**
     * This is the persisted row behind ContactsPrefs. Its tag accessors are package-private, so
     * only code in this package reads or changes the tags.
     */
    public static class ContactsPrefsRecord extends PrefsRecord
	{
		private static final long serialVersionUID = 5L;
		public static final String DEFAULT_SORT_ORDER = "LAST_FIRST";
			
		private String appSortOrder;
		private boolean isFirstUse;
		private String userDefaultAccountTag;
		private String autoDefaultAccountTag;
		
		public ContactsPrefsRecord()
		{
			this.appSortOrder = DEFAULT_SORT_ORDER;
			this.isFirstUse = true;
			// A new record gets the same backup id that the migration gives to older rows.
			setBackupID(-10000000);
		}
	
		public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException 
		{
			if (jsonObject == null)
			{
				return;
			}
			ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
		}
		
		public static void handleMigration(Migration<ContactsPrefsRecord> migration) throws ActiveRecordException {

			long version = migration.getOldVersion();
			
			// Only databases older than version 5 are changed. The filter picks existing prefs
			// rows that have no backup id but do have a sort order.
			if(version < 5) {
			    Database db = migration.getDatabase();
		        String tableName = ActiveRecord.tableName(ContactsPrefsRecord.class);
		        
		        Batch batch = Batch.create(db);
		        
			    // Bump the mod number and assign the backup id to existing prefs rows
		        Attribute.updateModNum(migration, batch, tableName, "backupID = 0 AND appSortOrder IS NOT NULL");
		        batch.sqlWrite("UPDATE " + tableName + " SET backupID = ? WHERE backupID = 0 AND appSortOrder IS NOT NULL", -10000000L);

		        // Both the mod-number update and the backup id update are queued in one batch and
		        // run together here.
		        batch.execute();
		    }
		}
	
		/**
		 * Get the name sort order for contacts.
		 * @return The sort order.
		 * @see #setAppSortOrder(String)
		 */
		public String getAppSortOrder()
		{
			return appSortOrder;
		}
		
		/**
		 * Set the name sort order for contacts.
		 * @param sortOrder The new sort order.
		 * @see #getAppSortOrder() 
		 */
		public void setAppSortOrder(String sortOrder)
		{
			this.appSortOrder = sortOrder;
		}
	
		
		/**
		 * Get the first use flag.
		 * @return first use state as a boolean.
		 * @see #setFirstUse(boolean)
		 */
		public boolean getIsFirstUse(){
			return this.isFirstUse;	
		}
		
		/**
		 * Set the first use flag.
		 * @param newstate new first use state as a boolean.
		 * @see #getIsFirstUse() 
		 */
		public void setFirstUse(boolean newstate){
			this.isFirstUse = newstate;	
		}
			
		String getUserDefaultAccountTag() {
			return this.userDefaultAccountTag;
		}
		
		void setUserDefaultAccountTag(String userDefaultAccountTag) {
			this.userDefaultAccountTag = userDefaultAccountTag;
		}
		
		String getAutoDefaultAccountTag() {
			return this.autoDefaultAccountTag;
		}
		
		void setAutoDefaultAccountTag(String autoDefaultAccountTag) {
			this.autoDefaultAccountTag = autoDefaultAccountTag;
		}
		
	}
}
