package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Abstract class for message recipients.
 */
public abstract class Recipient extends ActiveRecordBase {

	public Recipient() {
	}
	
	public Recipient(int role) {
		this.role = role;
	}
	
	public Recipient(int role, String firstName, String lastName) {
		this.role = role;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	/**
	 * Create a recipient with a name and an address label
	 * 
	 * @param role Recipient role (see kTo, etc, below)
	 * @param first String for first name
	 * @param last String for last name
	 * @param label Address label ("Home", etc.)
	 */
	public Recipient(int role, String first, String last, String label) {
		this.role = role;
		this.firstName = first;
		this.lastName = last;
		this.addressLabel = label;
	}
	
	public Recipient(int role, String displayName) {
		this.role = role;
		this.displayName = displayName;
	}
	
	public Recipient(ResultSet rs) throws SQLException {
		role = rs.getInt("role");
		firstName = rs.getString("firstName");
		lastName = rs.getString("lastName");
		displayName = rs.getString("displayName");
		addressLabel = rs.getString("addressLabel");
		address = rs.getString("address");
		pictureLocation = rs.getString("pictureLocation");
	}
	
	public Association.One<Message> getMessageAssociation() {
		return this.message;		
	}
	
	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public String getDisplayName() {
		if (this.displayName != null)
			return this.displayName;
		String label = new String();
		String displayName = new String();
		
		if (addressLabel != null && addressLabel.length() != 0)
			label = " " + addressLabel;
		
		if (firstName != null && firstName.length() != 0) {
			// Add the first name and possibly last name
			displayName += firstName;
			if (lastName != null && lastName.length() != 0)
				displayName += " " + lastName;
			displayName += label;
		
		} else if (lastName != null && lastName.length() != 0) {
			// Only a last name
			displayName += lastName + label;
		
		} else {
			String addrString = getAddressString(true);
			if (addrString != null)
				displayName += addrString;
		}
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getPictureLocation()
	{
		return this.pictureLocation;
	}
	
	public void setPictureLocation(String pictureLocation)
	{
		this.pictureLocation = pictureLocation;
	}

	public abstract void setAddress(String in_address);
	
	public void setRole(int newRole) {
		this.role = newRole;
	}

	public int getRole() {
		return this.role;
	}
	
	public String getAddressLabel() {
		return addressLabel;
	}
	
	public Person getPersonMatch() {
		return personMatch;
	}
	
	public void setPersonMatch(Person aPerson) {
		personMatch = aPerson;
	}
	
	public void setAddressLabel(String s) {
		addressLabel = s;
	}

	public String getAddressString(boolean forDisplay) {
		if (address != null) {
			if (forDisplay)
				return address.toLowerCase();
			else
				return address.toLowerCase();
		} else {
			return null;
		}
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof Recipient))
			return false;
		
		Recipient r = (Recipient)o;
		
		// Anything that is Recipient must implement getAddressString() at the least
		// Check that first
		String s1 = getAddressString(false);
		String s2 = r.getAddressString(false);
		if (s1 != null && s2 != null) {
			if (!s1.equals(s2))
				return false;
		} else if (s1 != s2)
			return false;
		
		s1 = getAddressLabel();
		s2 = r.getAddressLabel();
		if (s1 != null && s2 != null) {
			if (!s1.equals(s2))
				return false;
		} else if (s1 != s2)
			return false;
		
		// Role is also a factor
		if (this.getRole() != r.getRole())
			return false;
		
		// All tests pass
		return true;
	}
	
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42;
	}
	
	/**
	 * Overridden to handle 'displayName' and 'kTo' fetches.
	 */	
	public Object getProperty(String propertyName) {
		if (propertyName.equals("displayName"))
			return getDisplayName();
		if (propertyName.equals("kTo"))
			// We need to return an Integer here
			return new Integer(kTo);
		return super.getProperty(propertyName);
	}
	
	// Role for sender, primary recipients, etc.
	public static final int kFrom = 0;
	public static final int kTo = 1;
	public static final int kCc = 2;
	public static final int kBcc = 3;
	public static final int kReplyTo = 4;
	
	/**
	 * Role of this contact.
	 */
	protected int role;
	
	/**
	 * Destination first name.
	 */
	protected String firstName;
	
	/**
	 * Destination last name.
	 */
	protected String lastName;
	
	/**
	 * Display name. When NULL, a display name is built from the first and last name, the label or the address.
	 */
	protected String displayName;
	
	/**
	 * Location of the recipient's picture.
	 */
	protected String pictureLocation = "";
	
	protected String addressLabel;
	
	// Destination address.
	protected String address;
	
	/**
	 * Reference back to the Message object that this Recipient belongs to.
	 */
	protected Association.One<Message> message = belongsTo(Message.class);	
    public static final Relationship<Message> messageRelationship = Relationship.belongsTo(Message.class);
    
	/**
	 * Indicates the Person that matched this recipient (if any)
	 */
	protected transient Person personMatch = null;
	
}
