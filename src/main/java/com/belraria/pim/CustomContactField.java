package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import org.json.JSONObject;

/**
 * Represents a free-form name/value field of a PIM contact.
 */
public class CustomContactField extends ActiveRecordBase {
	private static final long serialVersionUID = 1L;

	private Association.One<Contact> contact = belongsTo(Contact.class);

	/** Relationship for accessing the Contact this field belongs-to. */
	public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);

	private String name;
	private String value;

	public CustomContactField() {
	}

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException
	{
		if (jsonObject == null)
		{
			return;
		}
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Get the Contact with which this field is associated.
	 * @return A Contact ActiveRecord Relationship.
	 */
	public Association.One<Contact> getContact() {
		return contact;
	}
}
