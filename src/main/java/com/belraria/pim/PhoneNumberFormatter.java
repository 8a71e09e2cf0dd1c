package com.belraria.pim;

/**
 * Utility class for phone number formatting.
 */
public abstract class PhoneNumberFormatter {

	/**
	 * Characters that may be entered, and the "storable" characters
	 * that remain after unformatting; all other characters are dropped.
	 */
	public static final String enterableChars = "0123456789+*#()-. ";
	public static final String storableChars = "0123456789+*#";

	/**
	 *  Formats the given phone number in the North American style.
	 *
	 *  @param numberString
	 *    phone number to format.
	 *
	 *  @return a formatted phone number.
	 */
	@Deprecated
	public static String format(String numberString){
		if(numberString==null)
			return null;
		
		int len = numberString.length();
		
		if (len == 12 && numberString.startsWith("+1")) {
			StringBuilder formattedNumString = new StringBuilder(numberString);
			formattedNumString.insert(2, '(');
			formattedNumString.insert(6, ')');
			formattedNumString.insert(10, '-');
			return formattedNumString.toString();
		} else if (len == 11 && numberString.startsWith("1")) {
			StringBuilder formattedNumString = new StringBuilder(numberString);
			formattedNumString.insert(1, '(');
			formattedNumString.insert(5, ')');
			formattedNumString.insert(9, '-');
			return formattedNumString.toString();
		} else if (len <= 10 && len > 7) {
			StringBuilder formattedNumString = new StringBuilder(numberString);
			formattedNumString.insert(0, '(');
			formattedNumString.insert(len - 6, ')');
			formattedNumString.insert(len - 2, '-');
			return formattedNumString.toString();
		} else if (len <= 7 && len > 4) {
			StringBuilder formattedNumString = new StringBuilder(numberString);
			formattedNumString.insert(len - 4, '-');
			return formattedNumString.toString();
		}else{
			return numberString;
		}
	}
	
	/**
	 * Formats the given phone number string into a clean numeric string
	 *
	 * @param formattedPhoneNum an UNCLEAN phone number string that may contain formatting chars
	 * @return Clean phone number string with formatting chars removed, only storable chars remain
	 */	
	public static String unformat(String formattedPhoneNum) {		
		StringBuilder cleanNumber = new StringBuilder();
		for(int i = 0; i < formattedPhoneNum.length(); i++) {
			char c = formattedPhoneNum.charAt(i);
			if(storableChars.indexOf(c) != -1) {
				// Only valid (storable) characters.
				cleanNumber.append(c);
			}
		}
		return cleanNumber.toString();
	}

	/**
	 * Format the given PhoneNumber into a human-readable string.
	 *
	 * @param pn
	 *   PhoneNumber object to format
	 *
	 * @return formatted text of the number
	 */	
	public static String formatPhoneNumber(PhoneNumber pn) {
		if (pn == null)
			return null;
		
		String addr = pn.getValue();
		
		if (addr == null)
			return null;
	   
		return format(pn.getValue());
	}
}
