package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import org.json.JSONObject;

/**
 * Represents a Url for a PIM contact.
 */
public class ContactUrl extends ActiveRecordBase {
	private static final long serialVersionUID = 1L;

	private Association.One<Contact> contact = belongsTo(Contact.class);
	
	/** Relationship for accessing the Contact this Url belongs-to. */
	public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);
	
	private String label;
	private String url;
	
	private boolean isVIPField = false;	/* This field is true if a particular field (i.e. ContactUrl) is defined as a VIP */
	
	public ContactUrl() {
	}
	
	public ContactUrl(String label, String url) {
		super();
		this.label = label;
		this.url = url;
	}

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException 
	{
		if (jsonObject == null)
		{
			return;
		}
		ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get the Contact with which this ContactUrl is associated.
	 * @return A Contact ActiveRecord Relationship.
	 */
	public Association.One<Contact> getContact() {
		return contact;
	}

	public boolean isVIPField() {
		return isVIPField;
	}

	public void setVIPField(boolean isVIPField) {
		this.isVIPField = isVIPField;
	}
	

}
