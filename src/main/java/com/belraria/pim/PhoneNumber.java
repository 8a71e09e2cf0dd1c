package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Phone Number data structure.
 */
@SuppressWarnings("serial")
public final class PhoneNumber extends ContactPoint implements Transferable{
	static final long serialVersionUID =7;
	
	//Phone number types
	public static final int	LABEL_HOME = 0;
	public static final int LABEL_MOBILE = 3;
	public static final int LABEL_PAGER = 4;
	public static final int LABEL_PERSONAL_FAX = 5;
	public static final int LABEL_WORK_FAX = 6;
	public static final int LABEL_MAIN = 7;
	public static final int LABEL_SIM = 8;

	/**
	 * Minimum number of digits to match when comparing two phone numbers
	 */
	public static final int MIN_DIGITS_TO_MATCH = 7;

	public static final String MIME_PHONENUMBER_TEXT = "x-PhoneNumber/text";
	public static final String MIME_PHONENUMBER_OBJECT = "x-PhoneNumber/object:class=\"com.belraria.data.contacts.PhoneNumber\"";

	public static final String CONTACTPOINT_PHONE = "PHONE";

	public PhoneNumber() {
		super(CONTACTPOINT_PHONE);
	}
	
	/** 
	 *  Base Constructor for a new PhoneNumber object.
	 *
	 *  @param label 
	 *    label categorizing the contact point.
	 *  @param value
	 *    type dependent value of the contact point.
	 */
	public PhoneNumber(int label, String value) {
		this();
		setLabel(label);
		setValue(value);
	}
	
	/**
	 * Sets the "trailingDigits" field of phone entries holding an address on migration from versions less than 6
	 */
	public static void handleMigration(Migration<ContactPoint> migration) throws ActiveRecordException {
		long oldVersion = migration.getOldVersion();
		// Runs only when upgrading from a version below 6. It applies the same '@' rule as
		// setValue to rows already stored.
		if(oldVersion < 6) {
			// Copy values containing '@' into the trailingDigits column
			String update = "UPDATE com_belraria_pim_ContactPoint SET trailingDigits = value WHERE type = '" +
			   CONTACTPOINT_PHONE + "' AND value LIKE '%@%'";
			    
			Batch b = Batch.create();
			b.sqlWrite(update);			
			b.execute();			
		}
	}

	public void setFromJSONObject(JSONObject json) throws ActiveRecordException {
		if(creatingOnRestore) {
			// Without "_version" the value is -1, and none of the version fixes run.
			long version = json.optLong("_version", -1);
			if(version != -1) {
				if(version < 6) {
					// A value with a '@' (probably a SIP address) is kept whole in 'trailingDigits'
					try {
						String type = json.getString("type");
						String value = json.getString("value");
						if(type.equals("PHONE") && value.indexOf('@') != -1) {
							json.put("trailingDigits", value);
						}
					} catch(JSONException e) {
					}
				}
				if(version < 7) {
					// Remove the serviceName field for PHONE
					// No need to check the contents
					try {
						String type = json.getString("type");
						// The key is removed as well as the field cleared, so
						// super.setFromJSONObject does not set serviceName again.
						if(type.equals("PHONE")) {
							serviceName = null;
							json.remove("serviceName");
						}
					} catch(JSONException e) {
						logger.warning("", e);
					}
				}
			}
		}
		
		super.setFromJSONObject(json);
		// If "quickDial" is absent, the existing quickDial is left unchanged.
		if (json.has("quickDial")) {
			quickDial = Contact.getStringFromJSON(json, "quickDial");
		}
	}
		
	public JSONObject toJSONObject(){
		JSONObject json = super.toJSONObject();
		try {
			json.put("trailingDigits", getTrailingDigits());
			// org.json drops a key put with a null value, so a null quickDial is left out and a
			// later restore keeps its current value.
			json.put("quickDial", getQuickDial());
		} catch (JSONException e) {
			logger.warning("", e);
		}
		return json;
	}

	/**
	 * Set the value
	 * @see com.belraria.pim.ContactPoint#setValue(java.lang.String)
	 */	
	public void setValue(String value) {
		this.value = value;
		// Keeps trailingDigits in step with value. findMatch searches only that column, so a value
		// set any other way is not found.
		this.trailingDigits = getTrailingDigitsFromNumber(value);
	}

	public String getTrailingDigits() {
		return trailingDigits;
	}

	public String getQuickDial() {
		return quickDial;
	}

	/**
	 * 
	 * @param qd - The quick dial string to set.
	 */
	public void setQuickDial(String qd) {
		quickDial = qd;
	}

	/**
	 * Given a phone number (or URL), return the trailing digits, stripping all formatting,
	 * truncated to the number of digits required for searching/matching
	 * 
	 * @param num Phone number 
	 * @return the trailing digits with formatting stripped
	 */
	public static String getTrailingDigitsFromNumber(String num) {
		if(num != null && num.indexOf('@') != -1) {
			// It's a URL - no change to phone number
			return num;
		}
		// A value containing '@' is stored whole. Otherwise letters become keypad digits,
		// formatting is removed, and the last 7 digits are kept. num must be non-null here,
		// because lettersToDigits calls toUpperCase on it.
		return getTrailingDigits(PhoneNumberFormatter.unformat(lettersToDigits(num)));
	}

	private static String phoneDigits = "22233344455566677778889999";

	private static String lettersToDigits(String phoneNumberString) {
			StringBuffer result = new StringBuffer();
			phoneNumberString = phoneNumberString.toUpperCase();
			for(int i = 0, n = phoneNumberString.length(); i < n; i++) {
				char c = phoneNumberString.charAt(i);

				if(c >= 'A' && c <= 'Z') { // ascii letter
					//return the corresponding digit
					result.append(phoneDigits.charAt(c - 'A'));
				} else {
					result.append(c);
				}
			}
			return result.toString();
		}

		/**
	     * Given an already formatted phone number string, return the trailing
	     * digit string, which is the last 7 digits by default
	     * 
	     * @param strippedNumber
	     *            A phone number string that has been stripped of formatting chars
	     *            
	     * @return The last portion of the phone number string, by default 7
	     *         digits
	     */
	    public static String getTrailingDigits(String strippedNumber)
	    {
	    	//first check to see if the length of the stripped phone number is less
	    	//than the required number of digits. If so, set the length to contain the
	    	//entire number. Otherwise, match only the last MIN_DIGITS_TO_MATCH digits.     	
	    	if (strippedNumber.length() > MIN_DIGITS_TO_MATCH) {
	    	    	// For example, "14155550123" becomes "5550123". Input of 7 digits or fewer is
	    	    	// returned unchanged.
	    	    	strippedNumber = strippedNumber.substring(strippedNumber.length() - MIN_DIGITS_TO_MATCH);
	    	}
	    	
	    	return strippedNumber;
	    }

	    /**
	     * Checks if two numbers are equal by comparing their last 7 digits without formatting.
	     * 
	     * @param num1 - The first phone number.
	     * @param num2 - The second phone number.
	     * 
	     * @return - True if the two numbers are equal, false if not.
	     */

	    public static boolean numbersAreEqual(String num1, String num2)
	    {
	    	//First unformat the numbers so that all non-digit characters are stripped
	    	num1 = PhoneNumberFormatter.unformat(num1);
	    	// Letters are not converted here, unlike in setValue. Only the last 7 digits are
	    	// compared, so "+1 415 555 0123" and "(212) 555-0123" are equal.
	    	num2 = PhoneNumberFormatter.unformat(num2);
	    	
	    	//Get only the last 7 digits from each number	    	
	    	String trailingDigits1 = getTrailingDigits(num1);
	    	String trailingDigits2 = getTrailingDigits(num2);

	    	//Check for a complete match of the last 7 digits
	    	if(trailingDigits1.equals(trailingDigits2)) {
	    		return true;
	    	} else {
	    		return false;
	    	}
	    }

	    /**
	     * Helper to find a contact match for a phone number. Uses a phone number of record (POR) search, 
	     * Refer to the findMatch function for more details.
	     * 
	     * @param phoneNumberString The phone number string to search for.
	     * 
	     * @return The contact that matches the phone number. Null if none found.
	     */
		public static Contact findContactMatch(
			String phoneNumberString)
		{
			Contact contactMatch = null;
			
			PhoneNumber match = PhoneNumber.findPhoneMatch(phoneNumberString);
			if (match != null) {
				try {
					contactMatch = match.getContactAssociation().get();
				} catch (ActiveRecordException e) {
					logger.warning("", e);
				}
			}
						
	    	return contactMatch;
		}

		/**
	     * Helper to find a phone number match for a phone number. Uses a phone number of record (POR) search.
	     * Refer to the findMatch function for more details.
	     * 
	     * @param phoneNumberString The phone number string to search for.
	     * 
	     * @return The first matching phone number that belongs to a contact. Null if none found.
	     */
		public static PhoneNumber findPhoneMatch(
			String phoneNumberString)
		{
			PhoneNumber phoneMatch = null;
			
			List<PhoneNumber> matches = PhoneNumber.findMatch(phoneNumberString);
			
			try{
				if (matches != null && matches.size() != 0) {
					for(PhoneNumber match:matches){
						// A contact id of 0 is skipped. The first record with a nonzero id wins,
						// in the order findMatch returned them.
						if(match.contact.getId()!=0) {
							//get the match to a contact
							phoneMatch=match;
							break;
						}
					}
				}
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
			return phoneMatch;
		}
	    
	    /**
	     * Helper to find the contact matches for a phone number. Uses a phone number of record (POR) search.
	     * Refer to the findMatch function for more details.
	     * 
	     * @param phoneNumber The phone number string to search for.
	     * 
	     * @return A list of contacts that match the phone number.
	     */
		public static List<Contact> findContactMatches(
			String phoneNumber)
		{
			List<Contact> contacts = new ArrayList<Contact>();
			List<PhoneNumber> matches = PhoneNumber.findMatch(phoneNumber);
			
			// A database error and no match both give an empty list here.
			if(matches == null)
				return contacts;

			Iterator<PhoneNumber> iterator = matches.iterator();
    		while(iterator.hasNext())
    		{
    			PhoneNumber n = iterator.next();    			
				// A failure on one record is logged and the remaining records are still collected.
				try {
    				Contact c = n.getContactAssociation().get();

    				if(c != null) {
    					contacts.add(c);
    				}
    			} catch (ActiveRecordException e) {
    				logger.log(Level.WARNING, "", e);
    			}
    		}
			
	    	return contacts;
	    }
	    					
		/**
		 * Does a phone number of record (POR) search on the PhoneNumber table,
		 * using its "trailingDigits" and "value" columns.
		 * 
		 * The input phone number is stripped of formatting and its last 7
		 * digits are used to find all phone numbers with the same trailing
		 * digits. The candidates are then narrowed down by findBestMatches.
		 * 
		 * @param phoneNumber - The phone number string to search for.
		 * 
		 * @return The List of PhoneNumbers matching the POR phone number.  Will be null on a database error.
		 */
		public static List<PhoneNumber> findMatch(String phoneNumber) {
			return findMatch(phoneNumber, null, PhoneNumber.class, 
				"trailingDigits", "value", null, null);
		}

		/**
		 * Helper function for determining which records are the best phone
		 * match for a phone number.
		 * 
		 * Returns the best matching record(s), or all matching records if
		 * unable to narrow down the search. The initial search is only done on
		 * the trailing digits, so a match may not mean that there is any direct
		 * relationship between the numbers except for the last 7 digits.
		 * 
		 * @param associationToSearch - OPTIONAL - An association to search, such as messages.contactPoints.
		 * @param tableToSearch - OPTIONAL - class type to be searched (PhoneNumber, TUPhoneNumber, etc).
		 * @param trailingDigitsColumnName - Name of column to be searched for just last 7 digits.
		 * @param fullPhoneNumberColumnName - Name of column holding the full phone number.
		 * @param extraWhereString - OPTIONAL - String containing additional SQL, such as "AND com_belraria_pim_Message.isIncoming = ?"
		 * @param extraParams - OPTIONAL - List of additional params for the SQL search.
		 * 
		 * @return The List of records matching the POR phone number.  Will be null on a database error.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends ActiveRecordBase> List<T> findMatch(String phoneNumber, Association.Many associationToSearch, Class<T> tableToSearch,
				String trailingDigitsColumnName, String fullPhoneNumberColumnName, String extraWhereString, List<String> extraParams)
		{
			try {
				// Strip the params digits of formatting
				String phoneNumberStripped = PhoneNumberFormatter.unformat(phoneNumber);

				String digitsToMatch = null;

				// Get last digits unless shorter
				if (phoneNumberStripped.length() < MIN_DIGITS_TO_MATCH)
					digitsToMatch = phoneNumberStripped;
				else
					digitsToMatch = phoneNumberStripped.substring(phoneNumberStripped.length() - MIN_DIGITS_TO_MATCH, phoneNumberStripped.length());

				// Search db for a match of the trailing_digits field.
				List<T> listOfMatches = null;

				StringBuilder where = new StringBuilder(128);
				where.append(trailingDigitsColumnName);
				where.append(" = ?");

				List<String> params = new ArrayList<String>();
				params.add(digitsToMatch);

				// The extra SQL is appended directly after "= ?", so it must start with its own
				// space and connective, such as " AND ...". Its placeholders follow the
				// trailing-digits one, in the order of extraParams.
				if (extraWhereString != null)
					where.append(extraWhereString);

				if (extraParams != null)
					params.addAll(extraParams);

				if(associationToSearch != null) {
					SqlFind<T> associationQueryOptions = null;
					
					if(tableToSearch != null) {
						associationQueryOptions = associationToSearch.sqlAll(tableToSearch);
					} else {
						associationQueryOptions = associationToSearch.sqlAll();
					}
					
		    		// Association search takes precedence; tableToSearch only picks the record
		    		// class within it. If both are null no query runs, listOfMatches stays null,
		    		// and null is returned just as on a database error.
		    		associationQueryOptions.where(where.toString(), params.toArray());
		    		
					listOfMatches = ActiveRecord.find(associationQueryOptions);
					
				} else if(tableToSearch != null){
					// Do direct SQL search of column provided in tableToSearch object
		    		SqlFind<T> queryOptions = Sql.all(tableToSearch)
		    			.where(where.toString(), params.toArray());
		    				    		
					listOfMatches = ActiveRecord.find(queryOptions);
				}
				
				// Find the best in the set of matches (if more than one)
				return findBestMatches(phoneNumberStripped, listOfMatches, fullPhoneNumberColumnName);
			}
			catch (ActiveRecordException e) {
				logger.log(Level.WARNING, "", e);
			} 

			return null;
		}

		/**
		 * Helper for taking a set of possible matches and whittling them down
		 * to find the best match(es) for the phone number given.
		 * 
		 * @param phoneNumberStripped - Phone number with no formatting
		 * @param listOfMatches - List of DB table objects.
		 * @param fullPhoneNumberColumnName - Name of the full phone number column in the database.
		 * 
		 * @return The original list if it has one or less elements or the number has exactly 7 digits, otherwise the objects from the list that match the highest.
		 */
		public static <T extends ActiveRecordBase> List<T> findBestMatches(String phoneNumberStripped, List<T> listOfMatches, String fullPhoneNumberColumnName) {
			// Least interesting cases are no match or match of one
			if (listOfMatches == null || listOfMatches.size() == 0)
				return listOfMatches;

			if (listOfMatches.size() == 1)
				return listOfMatches;

			// No further digits to compare
			if (phoneNumberStripped.length() == MIN_DIGITS_TO_MATCH)
				return listOfMatches;

			// More than one match found. Iterate each looking for the one with the greatest number of matching digits in a sub-set match
			List<T> bestMatches = new ArrayList<T>();
			// Every record scores at least MIN_DIGITS_TO_MATCH, so the first record always sets
			// the starting best.
			int maxDigitsMatched = 0;
			
			for (T matchedRecord : listOfMatches) {
				String matchedPhoneNumber = (String) matchedRecord.getProperty(fullPhoneNumberColumnName);
				// digits are compared with digits: the stored number is stripped as the given one was
				matchedPhoneNumber = matchedPhoneNumber == null ? "" : PhoneNumberFormatter.unformat(matchedPhoneNumber);
				
				//The trailing digits match satisfied the initial search.  For this post pass we count the
				//further matching digits, going backwards from the end of both numbers.

				int digitsMatched = MIN_DIGITS_TO_MATCH;

				// digitsMatched starts at 7 because the query already matched the last 7 digits.
				// Positions are counted from the end, beginning at the 8th, until either number
				// runs out. A mismatch does not stop the count. For example, "14155550123" against
				// stored "4155550123" compares positions 8 to 10, all equal, giving 10.
				for (int i = MIN_DIGITS_TO_MATCH + 1; i <= phoneNumberStripped.length() && i <= matchedPhoneNumber.length(); ++i) {
					if (phoneNumberStripped.charAt(phoneNumberStripped.length() - i) == matchedPhoneNumber.charAt(matchedPhoneNumber.length() - i))
						++digitsMatched;
				}

				if (digitsMatched > maxDigitsMatched) {
					// Greatest match so far, start over with this as the only object
					bestMatches = new ArrayList<T>();
					bestMatches.add(matchedRecord);
					maxDigitsMatched = digitsMatched;
				} else if (digitsMatched == maxDigitsMatched) {
					// Another greatest match - just add this to the list
					bestMatches.add(matchedRecord);
				}
			}

			return bestMatches;
		}
		
		/**
		 * Utility for checking whether a String is a valid phone number.
		 * 
		 * @param number - the input String
		 * 
		 * @return true if the string could represent phone number digits (including +, spaces, etc), false otherwise
		 */
		public static boolean isValid(String number) {
			if(number == null)
				return false;
			
			int length = number.length();
			int numDigits = 0;
			for(int i = 0; i < length; i++) {
				char c = number.charAt(i);
				
				// Letters fail this check, although setValue would convert them to digits.
				if("0123456789+*#()-. ".indexOf(c) == -1) {
					// Invalid
					return false;
				}
				
				if(Character.isDigit(c)) {
					numDigits++;
				}
			}
			
			// Strings made only of symbols or spaces, such as "(+)", are rejected; "555-0123"
			// passes.
			if(numDigits < 1) {
				// No actual digits
				return false;
			}
			
			return true;
		}

	public List<String> getMimeTypes() {
		List<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add(MIME_PHONENUMBER_OBJECT);
		mimeTypes.add(MIME_PHONENUMBER_TEXT);
		return mimeTypes;
	}

	public Object getTransferData(String mimeType) {
		// mimeType must be non-null. Unsupported types return null.
		if ( mimeType.equals(MIME_PHONENUMBER_TEXT) ) {
			return getValue();
		}
		else if ( mimeType.equals(MIME_PHONENUMBER_OBJECT) ) {
			// Returns this instance itself, not a copy.
			return this;
		}
		return null;
	}

	public boolean isMimeTypeSupported(String mimeType) {
		List<String> supportedTypes = getMimeTypes();
		for ( int i = 0; i < supportedTypes.size(); i++ ) {
			if ( supportedTypes.get(i).equals(mimeType) ) {
				return true;
			}
		}
		return false;
	}

}
