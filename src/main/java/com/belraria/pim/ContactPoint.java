/*
 * Base record for one contact detail of a given type, holding a value, a label with an optional
 * custom label, and related flags, and linked to its contact through the contactPts relationship.
 * It can be filled from a JDBC result row or from JSON, and can be written back to JSON. JSON
 * input is applied in full by reflection during a restore; otherwise only the value and label are
 * taken, through setLabel, which keeps a custom label only with LABEL_OTHER.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactPoint extends ActiveRecordBase {
	static final long serialVersionUID = 8L;

	public static final int LABEL_PERSONAL = 0;
	public static final int LABEL_WORK = 1;
	public static final int LABEL_OTHER = 2;

	/**
	 * type has no setter here; the constructors set it.
	 */
	static Annotation._ReadOnly _readOnly_type;

	private String type;

	protected boolean isVIPField = false;

	
	protected int label;
	protected String customLabel;

	protected String quickDial;
	protected String value;
	protected String trailingDigits;
	protected String serviceName;
	
	public ContactPoint(String type) {
		this.type = type;
	}

	/**
	 * Columns are read by name, so a row missing any of these eight columns makes the JDBC call
	 * throw SQLException.
	 */
	public ContactPoint(ResultSet rs) throws SQLException {

		type = rs.getString("type");
		label = rs.getInt("label");
		customLabel = rs.getString("customLabel");
		quickDial = rs.getString("quickDial");
		value = rs.getString("value");
		isVIPField = rs.getBoolean("isVIPField");
		serviceName = rs.getString("serviceName");
		trailingDigits = rs.getString("trailingDigits");
	}

	public void setFromJSONObject(JSONObject jso) throws ActiveRecordException
	{
		if (jso == null) return;
		
		// If we are restoring, any key can appear
		if (creatingOnRestore)
		{
			ActiveRecord.setFromJSONObjectUsingReflection(this, jso);
			return;
		}
		
		if (jso.has("value"))
		{
			setValue(Contact.getStringFromJSON(jso, "value"));
		}
		
		// customLabel is read only together with label and is ignored on its own. A label that
		// fails to parse is logged and the current label is kept.
		if (jso.has("label"))
		{
			try
			{
				if (jso.has("customLabel"))
				{
					setLabel(Contact.getIntFromJSON(jso, "label"), Contact.getStringFromJSON(jso, "customLabel"));
				}
				else
				{
					setLabel(Contact.getIntFromJSON(jso, "label"));
				}
			}
			catch (JSONException e)
			{
				logger.warning("ERROR setting contact point label from json: " + jso, e);
			}
		}
	}

	public static void handleMigration(Migration<ContactPoint> m) throws ActiveRecordException {
		m.getOldVersion();
	}

	/**
	 * When customLabel is null the key is absent from the output, because org.json's put removes a
	 * key given null; a put that throws stops the remaining keys from being written.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jso = new JSONObject();
		
		try
		{
			jso.put("id", getIdAsString());
			jso.put("value", getValue());
			jso.put("label", getLabel());
			jso.put("customLabel", getCustomLabel());
			jso.put("type", getType());
		}
		catch (JSONException e)
		{
			logger.warning("", e);
		}
		
		return jso;
	}
	
	protected static final transient DebugLogger logger = new DebugLogger(
			ContactPoint.class);

	/**
	 * Only trailingDigits is indexed.
	 */
	public static List<String> getIndices() {
		List<String> l = new ArrayList<String>();
		l.add("trailingDigits");
		return l;
	}
	
	public void setLabel(int newLabel) {
		setLabel(newLabel, null);
	}

	/**
	 * Any label other than LABEL_OTHER clears the custom label; for example, setLabel(LABEL_WORK,
	 * "Gym") stores label 1 with customLabel null, while LABEL_OTHER stores the given text, even
	 * when it is null.
	 */
	public void setLabel(int newLabel, String newCustomLabel) {
		if (LABEL_OTHER == newLabel) {
			label = newLabel;
			customLabel = newCustomLabel;
		}
		else {
			label = newLabel;
			customLabel = null;
		}
	}

	public int getLabel() {
		return label;
	}
	public String getCustomLabel() {
		return customLabel;
	}
	
	public String getType() {
		return type;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * The static descriptor and the instance association both use the contactPts name to link back
	 * to the owning contact.
	 */
	public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(
			Contact.class, "contactPts");
	protected Association.One<Contact> contact = belongsTo(
			Contact.class, "contactPts");

	public Association.One<Contact> getContactAssociation() {
		return contact;
	}
	
	public boolean isVIPField() {
		return isVIPField;
	}
	
	public void setVIPField(boolean val) {
		isVIPField = val;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
