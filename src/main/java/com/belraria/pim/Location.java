/*
 * Holds an address that belongs to a contact and is stored through the ActiveRecord base. It can
 * be filled from a SQL row, from a JSON object or through its setters, and it can be handed over
 * as the object itself or as one line of text. Each address setter clears the stored coordinates,
 * so coordinates only stand for the address they were set alongside. The label and the custom
 * label are kept as a pair by setType. getProperty sends two computed names to LocationFormatter,
 * and the text transfer form reuses one of them.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends ActiveRecordBase implements Transferable {
	public static final String MIME_LOCATION_TEXT = "x-Location/text";
	public static final String MIME_LOCATION_OBJECT = "x-Location/object:class=\"com.belraria.data.contacts.Location\"";
	
	static final long serialVersionUID = 9;
	public static final int LABEL_HOME = 0;
	public static final int LABEL_WORK = 1;
	public static final int LABEL_OTHER = 2;

	private int label;
	protected boolean isVIPField = false;
	private String customLabel;
	protected String freeformAddress;
	private String streetAddress;
	private String city;
	private String state;
	private String zipCode;
	private String country;
	/**
	 * Coordinates are held as text; null means none, and the getters turn null into NaN.
	 */
	private String latitude;
	private String longitude;

	protected static final DebugLogger logger = new DebugLogger(Location.class);

	private Association.One<Contact> contact = belongsTo(Contact.class);
	public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);

	public Location() {
	}

	public Location(String streetAddress, String city, String state, String zipCode, String country) {
		this.streetAddress = streetAddress;
		this.city = city;
		this.state = state;
		this.zipCode = zipCode;
		this.country = country;
	}

	/**
	 * Each column is read by name, so the row must carry all eleven; the contact association is
	 * not filled from the row.
	 */
	public Location(ResultSet rs) throws SQLException {
		this.streetAddress = rs.getString("streetAddress");
		this.city = rs.getString("city");
		this.state = rs.getString("state");
		this.zipCode = rs.getString("zipCode");
		this.country = rs.getString("country");
		this.label = rs.getInt("label");
		this.customLabel = rs.getString("customLabel");
		this.isVIPField = rs.getBoolean("isVIPField");
		this.latitude = rs.getString("latitude");
		this.longitude = rs.getString("longitude");
		this.freeformAddress = rs.getString("freeformAddress");
	}

	@Override
	public Object getProperty(String name) {
		// Here "label" yields the formatted label text rather than the int code; every other name
		// goes to the base class.
		if ("one_line_view".equals(name))
			return LocationFormatter.getOneLineView(this);
		else if ("label".equals(name))
			return LocationFormatter.getLabel(this.label, this.customLabel);
		else
			return super.getProperty(name);
	}

	public int getType() {
		return this.label;
	}

	public void setType(int newType) {
		setType(newType, null);
	}

	/**
	 * A type outside the three constants is ignored and leaves the current label as it was, e.g.
	 * setType(5, "x") changes nothing; home and work always drop the custom name.
	 */
	public void setType(int newType, String newName) {
		if (newType == LABEL_WORK || newType == LABEL_HOME) {
			label = newType;
			customLabel = null;
		} else if (newType == LABEL_OTHER) {
			label = newType;
			customLabel = newName;
		}

	}

	public String getFreeformAddress() {
		return null;
	}

	public String getName() {
		return customLabel;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		// Clearing the coordinates makes any change to the address invalidate an earlier position,
		// so getLatitude returns NaN until new coordinates are set.
		latitude = null;
		longitude = null;
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		latitude = null;
		longitude = null;
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		latitude = null;
		longitude = null;
		this.state = state;
	}

	public String getStreetAddress() {
		return streetAddress;
	}

	public void setStreetAddress(String streetAddress) {
		latitude = null;
		longitude = null;
		this.streetAddress = streetAddress;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		latitude = null;
		longitude = null;
		this.zipCode = zipCode;
	}

	public double getLatitude() {
		// NaN while the location has no coordinates
		return latitude == null ? Double.NaN : Double.parseDouble(latitude);
	}

	public void setLatitude(double latitude) {
		// Double.toString keeps the full value, so getLatitude parses back the same double.
		this.latitude = Double.toString(latitude);
	}

	public double getLongitude() {
		return longitude == null ? Double.NaN : Double.parseDouble(longitude);
	}

	public void setLongitude(double longitude) {
		this.longitude = Double.toString(longitude);
	}

	public Association.One<Contact> getContact() {
		return contact;
	}

	/**
	 * A new list is built on each call, text type first, so callers may change it.
	 */
	public List<String> getMimeTypes() {
		List<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add(MIME_LOCATION_TEXT);
		mimeTypes.add(MIME_LOCATION_OBJECT);
		return mimeTypes;
	}

	/**
	 * Matching is by exact string, so mimeType must not be null; an unsupported type gives null.
	 */
	public Object getTransferData(String mimeType) {
		if (mimeType.equals(MIME_LOCATION_OBJECT)) {
			return this;
		}
		if (mimeType.equals(MIME_LOCATION_TEXT)) {
			return getProperty("one_line_view");
		}
		return null;
	}

	public boolean isMimeTypeSupported(String mimeType) {
		List<String> supportedTypes = getMimeTypes();
		for (int i = 0; i < supportedTypes.size(); i++) {
			if (supportedTypes.get(i).equals(mimeType))
				return true;
		}
		return false;

	}

	public boolean isVIPField() {
		return isVIPField;
	}

	public void setVIPField(boolean isVipField) {
		this.isVIPField = isVipField;
	}

	public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
		if (jsonObject == null) {
			return;
		}
		
		// The restore path fills fields without the setters, so coordinates are not cleared and
		// the label is not checked.
		if (creatingOnRestore) {
			ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
			return;
		}

		try {
			// Coordinates are applied after every address field because each address setter clears
			// them; read earlier, they would be lost. A non-numeric label falls back to
			// LABEL_OTHER, and a missing customLabel gives null.
			if (!jsonObject.isNull("label")) {
				setType(jsonObject.optInt("label", LABEL_OTHER), jsonObject.optString("customLabel", null));
			}

			if (!jsonObject.isNull("streetAddress")) {
				setStreetAddress(jsonObject.getString("streetAddress"));
			}

			if (!jsonObject.isNull("city")) {
				setCity(jsonObject.getString("city"));
			}

			if (!jsonObject.isNull("state")) {
				setState(jsonObject.getString("state"));
			}

			if (!jsonObject.isNull("zipCode")) {
				setZipCode(jsonObject.getString("zipCode"));
			}

			if (!jsonObject.isNull("country")) {
				setCountry(jsonObject.getString("country"));
			}

			if (!jsonObject.isNull("latitude")) {
				setLatitude(Double.parseDouble(jsonObject.getString("latitude")));
			}

			if (!jsonObject.isNull("longitude")) {
				setLongitude(Double.parseDouble(jsonObject.getString("longitude")));
			}

		} catch (JSONException e) {
			// A JSONException stops the remaining keys, while fields already set keep their new
			// values.
			logger.warning("", e);
		}
	}

	/**
	 * Removes the isVIPField
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		json.remove("isVIPField");

		return json;
	}
}
