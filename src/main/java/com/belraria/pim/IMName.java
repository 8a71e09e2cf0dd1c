/*
 * Stores an instant-messaging contact point with its presence (availability, custom message,
 * avatar, activity) and keeps two kinds of rows in step: rows flagged isIMAddress and ordinary IM
 * names, matched on the lowercased, trimmed value held in trailingDigits plus serviceName. The
 * hooks beforeCreate, beforeSave and beforeDelete copy presence from a matching address onto a
 * name and keep the address's imAddrHasMatchingIMName flag current as names appear, change key or
 * are deleted. The presence setters also push a derived availability and avatar onto the owning
 * Contact, whose imAvailability becomes the lowest availability among its IM names. JSON import
 * drops presence fields, and a migration fills in default service names.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IMName extends ContactPoint
{
	static final long			serialVersionUID			= 7L;

	/**
	 * Defaults to NO_PRESENCE; when the contact's aggregate is computed, the lowest value among
	 * its IM names is the one kept.
	 */
	protected int				availability				= IMPresence.NO_PRESENCE;

	protected String			customMessage				= "";

	protected String			avatarLocation		= "";

	protected String			activity;

	/**
	 * Marks an address row rather than a name row; imAddrHasMatchingIMName is kept on address rows
	 * and is true while some name row shares its trailingDigits and serviceName.
	 */
	protected boolean			isIMAddress					= false;
	protected boolean			imAddrHasMatchingIMName		= false;
	
	/**
	 * When set, beforeSave skips value normalisation and the match checks.
	 */
	public transient boolean	onlyUpdatingStatus			= false;
	/**
	 * The hooks set this on an address row just before writing its matching flag.
	 */
	protected transient boolean dontUpdateDuplicates		= false;			// Avoid infinitely updating contacts/imaddress
	/**
	 * Set by beforeCreate on name rows so a later beforeSave on the same instance returns early
	 * instead of reloading the stored row.
	 */
	protected transient boolean isCreateCase				= false;

	/**
	 * Reads the presence and flag columns after the superclass has read the shared ones, so the
	 * result set must contain all six columns.
	 */
	public IMName(ResultSet rs) throws SQLException
	{
		super(rs);
		this.availability = rs.getInt("availability");
		this.customMessage = rs.getString("customMessage");
		this.avatarLocation = rs.getString("avatarLocation");
		this.activity = rs.getString("activity");
		this.isIMAddress = rs.getBoolean("isIMAddress");
		this.imAddrHasMatchingIMName = rs.getBoolean("imAddrHasMatchingIMName");
	}

	@Override
	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException
	{
		if (jsonObject == null) return;

		// Presence and flag keys are removed from the caller's object before the superclass reads
		// it, so imported JSON never overwrites presence state.
		jsonObject.remove("availability");
		jsonObject.remove("customMessage");
		jsonObject.remove("avatarLocation");
		jsonObject.remove("activity");
		jsonObject.remove("isIMAddress");
		jsonObject.remove("imAddrHasMatchingIMName");
		
		super.setFromJSONObject(jsonObject);

		if (!creatingOnRestore && jsonObject.has("serviceName"))
		{
			this.setServiceName(Contact.getStringFromJSON(jsonObject, "serviceName"));
		}
		// During a restore, records older than version 6 with no service name get "noDomain"; for
		// example _version 5 with "" becomes "noDomain", while a missing _version gives -1 and is
		// left as is.
		if (creatingOnRestore)
		{
			long v = jsonObject.optLong("_version", -1);
			if (v != -1 && v < 6)
			{
				if (this.serviceName == null || this.serviceName.length() == 0)
				{
					this.setServiceName("noDomain");
				}
				
			}
		}		
	}

	public static void handleMigration(Migration<ContactPoint> migration) throws ActiveRecordException
	{
		long oldVersion = migration.getOldVersion();
		// For schemas below version 7, the table also holds PHONE and EMAIL rows, as the type
		// filter shows. It clears their serviceName, then gives "noDomain" to IM rows whose
		// serviceName is null or empty. Both writes run in one batch.
		if (oldVersion < 7)
		{
			String tableName = ActiveRecord.tableName(IMName.class);
			Batch batch = Batch.create();
			batch.sqlWrite("UPDATE "+ tableName +" SET serviceName = ? where type = ? OR type = ?", new Object[]{null, "PHONE", "EMAIL"});
			//set the default serviceName for all the existing IMNames
			batch.sqlWrite("UPDATE "+ tableName +" SET serviceName = ? where type = ? AND (serviceName IS NULL OR serviceName = ?)", new Object[]{"noDomain", "IM", ""});
			batch.execute();
		}
	}

	/**
	 * Adds the presence fields and serviceName but not isIMAddress or imAddrHasMatchingIMName. On
	 * a JSONException the object is returned with whatever was already put.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject json = super.toJSONObject();

		try
		{
			json.put("availability", getAvailability());
			json.put("customMessage", getCustomMessage());
			json.put("avatarLocation", getAvatarLocation());
			json.put("activity", getActivity());
			json.put("serviceName", getServiceName());
		}
		catch (JSONException e)
		{
			logger.warning("", e);
		}
		return json;
	}

	// We can't search by everything we need for matching a local contact, because the certainty of a match depends on the serviceName.
	// So we have findIMMatch, which we can use to find properties for when we create a contact point.
	// And then, when we have those properties, we use findContactMatch to get the original contact.
	public static Contact findContactMatch(String serviceName, String userName) throws ActiveRecordException
	{
		Contact c = null;

		// Returns null when no IM name matches. Otherwise it returns the contact of the first
		// match.
		IMName match = findIMMatch(serviceName, userName);
		
		if (match != null)
		{
			c = match.getContactAssociation().get();
		}

		return c;
	}
	
	/**
	 * Matches value case-insensitively and adds the serviceName filter only for a non-empty
	 * service. For example ("Jabber", "Bob") queries lower(value) = "bob" AND serviceName =
	 * "Jabber".
	 */
	public static IMName findIMMatch(String serviceName, String userName) throws ActiveRecordException
	{
		StringBuilder where = new StringBuilder();
		List<Object> paramsList = new ArrayList<Object>();
		IMName imMatch = null;
		
		where.append("lower(value) = ?");
		paramsList.add(userName.toLowerCase());
		
		if (!"".equals(serviceName)) // If it's empty we don't want to filter on it.
		{
			where.append(" AND serviceName = ?");
			paramsList.add(serviceName);
		}
		
		imMatch = ActiveRecord.findFirst(Sql.all(IMName.class).where(where.toString(), paramsList.toArray()));
		
		return imMatch;
	}

	/**
	 * Recomputes the contact's aggregate availability before storing the new value in this object,
	 * but persists only the contact. If a contact update throws, the exception is logged and this
	 * field keeps its old value.
	 */
	public void setAvailability(int newAvailability)
	{
		try
		{
			Contact c = this.contact.get();
			if (c != null)
			{
				int contactPresence = c.getIMAvailability();
				if (newAvailability == IMPresence.ONLINE)
				{
					if (contactPresence != IMPresence.ONLINE)
					{
						c.setIMAvailability(IMPresence.ONLINE);
						c.update(new String[] { "imAvailability" });
					}
				}
				else
				{
					// The count includes this record when it is already stored.
					int count = ActiveRecord.count(c.getContactPoints().sqlAll(IMName.class));

					if (count > 1)
					{
						// Example: the contact is at 2 and this name goes to 1, so the contact
						// becomes 1; if this name instead goes to 4, the else branch takes the
						// minimum over the other names, so 2 stays.
						if (newAvailability < contactPresence)
						{
							c.setIMAvailability(newAvailability);
							c.update(new String[] { "imAvailability" });
						}
						else
						{
							List<IMName> imAddressList = ActiveRecord.find(c.getContactPoints().sqlAll(IMName.class));
							int minAvailability = newAvailability;
							for (IMName address : imAddressList)
							{
								// Uses the stored availability of the other names and excludes
								// this record through equals.
								if (!address.equals(this) && address.getAvailability() < minAvailability)
								{
									minAvailability = address.getAvailability();
								}
							}
							c.setIMAvailability(minAvailability);
							c.update(new String[] { "imAvailability" });
						}
					}
					else
					{
						c.setIMAvailability(newAvailability);
						c.update(new String[] { "imAvailability" });
					}
				}
			}
			this.availability = newAvailability;
		}
		catch (ActiveRecordException ex)
		{
			logger.warning("", ex);
		}
	}

	public int getAvailability()
	{
		return availability;
	}

	public String getCustomMessage()
	{
		return customMessage;
	}

	public void setCustomMessage(String customMessage)
	{
		this.customMessage = customMessage;
	}

	public String getActivity()
	{
		return this.activity;
	}

	public void setActivity(String a)
	{
		this.activity = a;
	}

	public String getAvatarLocation()
	{
		return avatarLocation;
	}

	/**
	 * Also copies the avatar onto the contact and saves it straight away, so calls from the hooks
	 * write to the contact as well.
	 */
	public void setAvatarLocation(String avatarLocation)
	{
		this.avatarLocation = avatarLocation;

		try
		{
			Contact contact = this.getContactAssociation().get();
			if (contact != null)
			{
				contact.setImAvatarLoc(avatarLocation);
				contact.update(new String[] { "imAvatarLoc" });
			}
		}
		catch (ActiveRecordException e)
		{
			logger.warning("", e);
		}
	}

	/**
	 * Same aggregation as setAvailability, but it reads only the availability column of each IM
	 * name, excludes this record by id, and persists both the contact and this record. Exceptions
	 * propagate to the caller.
	 */
	public void setPresence(int availability, String customMessage, String avatarLocation) throws ActiveRecordException
	{
		Contact contact = this.contact.get();
		if (contact != null)
		{
			int contactPresence = contact.getIMAvailability();
			int newContactAvailability = availability;

			if (availability != IMPresence.ONLINE)
			{
				List<ActiveRecordSlice> imAddressList = ActiveRecord.find(contact.getContactPoints().sqlAll(IMName.class).slices("availability"));
				int count = imAddressList.size();

				// Example: the other names hold 3, the contact is at 3 and this name goes to 6;
				// because 6 >= 3 the loop finds 3 and the contact stays at 3. A value below the
				// contact's is used directly.
				if (count > 1 && availability >= contactPresence)
				{
					for (ActiveRecordSlice address : imAddressList)
					{
						int addressAvailability = (Integer) address.getField("availability");
						if (address.getId() != this.getId())
						{
							if (addressAvailability < newContactAvailability)
							{
								newContactAvailability = addressAvailability;
							}
						}
					}
				}
			}

			contact.setIMAvailability(newContactAvailability);
			contact.setImAvatarLoc(avatarLocation);
			contact.update(new String[] { "imAvailability", "imAvatarLoc" });
		}

		this.availability = availability;
		this.customMessage = customMessage;
		this.avatarLocation = avatarLocation;
		this.update(new String[] { "availability", "avatarLocation", "customMessage" });
	}
	
	/**
	 * Recomputes trailingDigits whenever it is missing or differs from the normalised value; for
	 * example " Bob@X " gives "bob@x".
	 */
	@Override
	public void beforeCreate() throws ActiveRecordException
	{	
		// Filtering the value
		if ((this.trailingDigits == null) && (this.value != null) ||
			(this.trailingDigits != null) && (this.value != null) && (!this.trailingDigits.equals(this.value.toLowerCase().trim())))
		{
			this.trailingDigits = this.value.toLowerCase().trim();
		}
		
		if (!isIMAddress)
		{
			// A new name takes the presence of the address with the same key and marks that
			// address as matched. isCreateCase is set whether or not an address is found.
			IMName addr = ActiveRecord.findFirst(Sql.all(IMName.class).where("trailingDigits = ? AND serviceName = ? AND isIMAddress = ?", new Object[]{trailingDigits, serviceName, true}));

			if (addr != null)
			{
				setAvailability(addr.availability);
				setActivity(addr.activity);
				setAvatarLocation(addr.avatarLocation);
				setCustomMessage(addr.customMessage);

				if (!addr.imAddrHasMatchingIMName)
				{
					addr.imAddrHasMatchingIMName = true;
					addr.dontUpdateDuplicates = true;
					addr.update(new String[] { "imAddrHasMatchingIMName" });
				}
			}
			isCreateCase = true;
		}
		else	// It's an IMAddress, so check if the IMName exists
		{
			// A new address checks for existing name rows with its key and records the result in
			// its own flag before it is inserted.
			int count = ActiveRecord.count(Sql.all(IMName.class).where("trailingDigits = ? AND id != ? AND serviceName = ? AND isIMAddress = ?", new Object[]{trailingDigits, this.getId(), serviceName, false}));

			if (count > 0)	// Name found
			{
				this.imAddrHasMatchingIMName = true;
			}
		}	
		super.beforeCreate();
	}
	
	@Override
	public void beforeSave() throws ActiveRecordException
	{
		// Since we are lazy-loading some fields, we are trying to avoid that in case (4)
		if (isCreateCase || onlyUpdatingStatus || isIMAddress) // Nothing interesting to update in these cases, bail out
		{
			super.beforeSave();
			return;
		}
		
		// Filtering the value
		if (this.value == null)
		{
			this.trailingDigits = null;
		}
		else if ((this.trailingDigits == null) || (!this.trailingDigits.equals(this.value.toLowerCase().trim())))
		{
			this.trailingDigits = this.value.toLowerCase().trim();	
		}
			
		// *** We handle the following possible cases:
		// 1. Updating trailingDigits -> we need to check that the new trailingDigits match (or not) the match criterium
		// 2. *and Updating a *typed IMName's serviceName only -> same as 1.
		//
		// But not:
		// 3. Updating any other field
		// 4. *and IMName setPresence updates only the actual IMAddress/IMName status
		//
		// (*) also not for IMAddress's
		
		IMName oldIMName = ActiveRecord.findById(IMName.class, this.getId());
		String oldTrailingDigits = oldIMName.trailingDigits;
		String oldServiceName = oldIMName.serviceName;
		
		if (oldTrailingDigits == null)
		{
			oldTrailingDigits = "";
		}
		// Is it case (1) ?
		if ((!oldTrailingDigits.equals(this.trailingDigits == null ? "" : this.trailingDigits)) || (!this.serviceName.equals(oldServiceName)))
		{
			IMName addr = ActiveRecord.findFirst(Sql.all(IMName.class).where("trailingDigits = ? AND serviceName = ? AND isIMAddress = ?", new Object[]{trailingDigits, serviceName, true}));
			
			if (addr != null)	// This IMName matches
			{
				setAvailability(addr.availability);
				setActivity(addr.activity);
				setAvatarLocation(addr.avatarLocation);
				setCustomMessage(addr.customMessage);

				if (!addr.imAddrHasMatchingIMName)
				{
					addr.imAddrHasMatchingIMName = true;
					addr.dontUpdateDuplicates = true;
					addr.update(new String[] { "imAddrHasMatchingIMName" });
				}
			}
			else	// Sorry, no non-typed IMName is associated with this IMName anymore
			{
				// With no matching address the presence is reset to defaults, and only if it is
				// not already NO_PRESENCE.
				if (getAvailability() != IMPresence.NO_PRESENCE)
				{
					setAvailability(IMPresence.NO_PRESENCE);
					setActivity(null);
					setAvatarLocation("");
					setCustomMessage("");
				}
			}//addr
			
			// Now, we need to inform whether this IMName's old trailingDigits is no longer used by any contact point
			if (oldTrailingDigits != null)
			{
				// After a name moves to a new key, the address for its old key loses its flag if
				// no other name still uses that key. For example, renaming "bob" to "rob" unflags
				// the "bob" address when no other "bob" name remains.
				int count = ActiveRecord.count(Sql.all(IMName.class).where("trailingDigits = ? AND id != ? AND serviceName = ? AND isIMAddress = ?", new Object[]{oldTrailingDigits, this.getId(), oldServiceName, false}));
				if (count == 0) // There are no more matching IMName's
				{
					addr = ActiveRecord.findFirst(Sql.all(IMName.class).where("trailingDigits = ? AND serviceName = ? AND isIMAddress = ?", new Object[]{oldTrailingDigits, oldServiceName, true}));					
					if ((addr != null) && (addr.imAddrHasMatchingIMName))
					{
						addr.imAddrHasMatchingIMName = false;
						addr.dontUpdateDuplicates = true;
						addr.update(new String[] { "imAddrHasMatchingIMName" });						
					}
				}							
			}	
		}// case (1) check
		
		super.beforeSave();	
	}	

	@Override
	public void beforeDelete() throws ActiveRecordException
	{

		// Address rows skip both steps below.
		if (!isIMAddress) // If it's an IMAddress, we don't really need to worry about anything
		{
			// Check whether we need to update the IMAddress matching entry
			int count = ActiveRecord.count(Sql.all(IMName.class).where("trailingDigits = ? AND id != ? AND serviceName = ? AND isIMAddress = ?", new Object[]{this.trailingDigits, this.getId(), this.serviceName, false}));

			if (count == 0)	// No other IMName's serve this IMAddress
			{
				IMName addr = ActiveRecord.findFirst(Sql.all(IMName.class).where("trailingDigits = ? AND serviceName = ? AND isIMAddress = ?", new Object[]{this.trailingDigits, this.serviceName, true}));
				if ((addr != null) && (addr.imAddrHasMatchingIMName))
				{
					addr.imAddrHasMatchingIMName = false;
					addr.dontUpdateDuplicates = true;
					addr.update(new String[]{"imAddrHasMatchingIMName"});
				}
			}	

			// Clear the contact's presence if we are deleting its only IMName
			Contact c = this.contact.get();
			if (c != null)
			{
				// The row is still stored at this point, so a count of 1 means this is the
				// contact's only IM name, and the contact's presence is cleared.
				int contactPoints = ActiveRecord.count(c.getContactPoints().sqlAll(IMName.class));

				if (contactPoints == 1) // Only me!
				{
					c.setIMAvailability(IMPresence.NO_PRESENCE);
					c.update(new String[] {"imAvailability"});
				}
			}
		}
		super.beforeDelete();
	}
	
	/**
	 * Type string for IM contact points, the same value the migration filters on.
	 */
	public static final String	CONTACTPOINT_IM	= "IM";

	public IMName()
	{
		super(CONTACTPOINT_IM);
		
		// New names default to "noDomain", the same default the restore path and the migration
		// use.
		this.serviceName = "noDomain";
	}
}
