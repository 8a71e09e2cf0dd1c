package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A remote contact is a contact from a remote database, derived from the base Contact class.
 */
public class RemoteContact extends Contact
{
	private static final long serialVersionUID = 2L;

	/**
	 * Constructor is public for instantiation via the ActiveRecord infrastructure.
	 */
	public RemoteContact() {
		super("Remote contact w/ bad syncSource: shouldn't see me!");
	}
	
	public RemoteContact(String syncSource)
	{
		super(syncSource);
	}
	
	public RemoteContact(ResultSet rs) throws SQLException
	{
		super(rs);
		remoteContactId = rs.getString("remoteContactId");
		lastLocalModificationTime = rs.getLong("lastLocalModificationTime");
		displayName = rs.getString("displayName");
	}
	
	/**
	 * Columns to index.
	 * @return the names of the indexed columns
	 */
	public static List<String> getIndices() {
		List<String> l = new ArrayList<String>();
		l.add("remoteContactId");
		return l;
	}

	public String getRemoteContactId()
	{
		return remoteContactId;
	}
	
	public void setRemoteContactId(String remoteContactId)
	{
		this.remoteContactId = remoteContactId;
	}
	
	public long getLastLocalModificationTime()
	{
		return lastLocalModificationTime;
	}
	
	public void setLastLocalModificationTime(long lastLocalModificationTime)
	{
		this.lastLocalModificationTime = lastLocalModificationTime;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public Object getProperty(String name) {
		if (name.equals("display_name") && displayName != null) {
			return displayName;
		}else if(name.equals("remoteContactId")){
			return remoteContactId;
		}else{
			return super.getProperty(name);
		}
	}

	/**
	 * Overridden method to allow hooks to set/update the modification time.
	 */
	public void beforeSave() throws ActiveRecordException
	{
		super.beforeSave();
		
		// Any update of this object will also update the lastLocalModificationTime.
		Date date = new Date();
		this.lastLocalModificationTime = date.getTime();
	}
	
	/**
	 * The remote contact id.
	 */
	protected String remoteContactId;
	
	// Sync marker for the column:
	static Annotation._Sync _sync_remoteContactId;
	
	/**
	 * Our last local modification time.
	 */
	private long lastLocalModificationTime;
	
	/**
	 * Cached PIM property display name.
	 */
	public String displayName;
}
