package com.belraria.contacts.sim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;
import com.belraria.pim.PhoneNumber;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * External representation of the contacts stored on a user's SIM.
 * 
 * Implementation notes:
 * 
 * A suffix "/W", "/M" or "/H" at the end of the contact's name represents
 * the type of the number.
 * 
 */
public class SIMContact extends Contact {

	private static final long serialVersionUID = 1L;

	public static final String CONTACT_SIM = "simphonebook";
	public static final int INDEX_UNINITIALIZED = -1;
	
	// Uninitialized until read from a result set or set explicitly
	private int idx = INDEX_UNINITIALIZED;

	public SIMContact() {
		super(CONTACT_SIM);
		setBackupID(0);
	}

	public SIMContact(ResultSet rs) throws SQLException {
		super(rs);
		// Rows loaded through this constructor must carry an "idx" column.
		idx = rs.getInt("idx");
	}

	public int getIndex() {
		return idx;
	}
	
	public void setIndex(int index) {
		idx = index;
	}

	public void setNumber(String number) throws ActiveRecordException {
		setNumber(null, number);
	}

	
	
	static String[] simTypeSuffixes = {"/W", "/M", "/H" };
	
	
	/**
	 * Sets the telephone number for this SIM contact.  If the contact already
	 * has a number, it will reset it by deleting associated contact points,
	 * which ensures that no numbers will be left over, and
	 * then inserting a new number associated to this contact.
	 * 
	 * In order to set the label for the number, we rely on the embedded number type
	 * label (e.g. "/W", "/H", "/M") in the name.
	 * 
	 * @param b
	 * @param number
	 * @throws ActiveRecordException
	 */
	public void setNumber(Batch b, String number) throws ActiveRecordException {
		// need to clear existing numbers
		deleteAssociates(b, this.getContactPoints());
		String name = this.getFirstName();
		String lastName = this.getLastName();
		// A non-empty last name takes priority over the first name as the source of the type
		// suffix.
		if(null != lastName && !"".equalsIgnoreCase(lastName)){
				name = lastName;
		}
		this.getContactPoints().push(b, new PhoneNumber(getLabelForSimContactName(name), number));
	}
		
	private int getLabelForSuffix(String simtype) {
		if (simtype.equalsIgnoreCase(simTypeSuffixes[0])) {
			return PhoneNumber.LABEL_WORK;
		} else if (simtype.equalsIgnoreCase(simTypeSuffixes[1])) {
			return PhoneNumber.LABEL_MOBILE;
		} else if (simtype.equalsIgnoreCase(simTypeSuffixes[2])) {
			return PhoneNumber.LABEL_HOME;
		} else {
			return PhoneNumber.LABEL_SIM;
		}
	}
	
	private int getLabelForSimContactName(String name) {
		// First, do we have a name with a sim type suffix?
		if(null != name && name.length() > 1) {
			// Check for indication of type in name.
			if (name.charAt(name.length()-2) == '/') {
				String simType = name.substring(name.length()-2, name.length());
				for (int i = 0; i < simTypeSuffixes.length; i++) {
					if (simTypeSuffixes[i].equalsIgnoreCase(simType)) {
						return getLabelForSuffix(simTypeSuffixes[i]);
					}
				}
			}
		}
		// no recognized suffix: default label
		return PhoneNumber.LABEL_SIM;
	}

	@Override
	public void beforeSave() throws ActiveRecordException {
		super.beforeSave();
		
		// Throwing here stops the save before a contact without a SIM index is written.
		if (getIndex() == INDEX_UNINITIALIZED) {
			throw new ActiveRecordException(this.getClass(), new AssertionError("SIM contact is being written out with uninitialized index"));
		}
	}
}
