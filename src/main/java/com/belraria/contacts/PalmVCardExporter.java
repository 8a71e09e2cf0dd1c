/*
 * Writes vCard text for stored people, either one card for a given id or every person in pages of
 * 500 ordered by sortKeyIntl. export and exportAll wrap the stream in a buffered writer for the
 * configured charset and call exportVCard per person id. exportVCard loads that person's Contact
 * profiles, gathers deduplicated phones, emails, locations, URLs and IM names, and writes the card
 * lines in a fixed order from BEGIN to END. The forOPP flag cuts a card down to N, FN and TEL
 * lines, strips phone formatting, and skips people with no phone. The version and charset fixed at
 * construction decide the parameter syntax: 2.1 writes bare type names joined by semicolons plus a
 * CHARSET parameter under UTF-8, while 3.0 writes TYPE= with commas.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.FreeformLocation;
import com.belraria.pim.IMName;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.LocationFormatter;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.PhoneNumberFormatter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

public class PalmVCardExporter {
	
	private static final ServiceLogger logger = new ServiceLogger(PalmVCardExporter.class.getName());
	/**
	 * Page size for exportAll, so each query returns at most this many person slices.
	 */
	private static final int WINDOW_SIZE = 500;
	
	public static enum VCardVersion {TwoPointOne, Three};
	public static enum Charset {ASCII, UTF8};
	
	private VCardVersion version;
	private Charset charset;
	
	public PalmVCardExporter(VCardVersion ver, Charset set) {
		this.version = ver;
		this.charset = set;
	}
	
	/**
	 * Maps the charset enum to a Java charset name for OutputStreamWriter, and returns null only
	 * when set is null.
	 */
	private static final String getCharsetStr(Charset set) {
		if (set == Charset.ASCII) { return "US-ASCII"; }
		else if (set == Charset.UTF8) { return "UTF-8"; }
		return null;
	}
	
	/**
	 * Writes at most one card, for the id parsed by ActiveRecord.getIdAsLong. The finally block
	 * closes the buffered writer, which flushes the card and also closes dest.
	 */
	public void export(String personIdStr, OutputStream dest, boolean forOPP) 
	throws ActiveRecordException, 
	       UnsupportedEncodingException, IOException {
		Writer writer = null;
		try {
		    writer = new BufferedWriter(new OutputStreamWriter(dest, getCharsetStr(charset)));
		    long id = ActiveRecord.getIdAsLong(personIdStr);
			exportVCard(id, writer, forOPP);
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Pages through all persons by offset until a query returns null or an empty list. The offset
	 * grows by the number of rows actually returned, and persons that produce no card still
	 * advance it. An IOException on one card is logged and rethrown, which ends the whole batch.
	 */
	public void exportAll(OutputStream dest, boolean forOPP) throws ActiveRecordException, 
																	UnsupportedEncodingException, IOException {
		Writer writer = null;
		try {
		    writer = new BufferedWriter(new OutputStreamWriter(dest, getCharsetStr(charset)));
		    SqlFind<ActiveRecordSlice> baseQuery = Sql.all(Person.class).orderBy("sortKeyIntl").slices();
			int offset = 0;		    
			List<ActiveRecordSlice> window = ActiveRecord.find(baseQuery.limit(offset, WINDOW_SIZE));
			while (window != null && !window.isEmpty()) {
				for (ActiveRecordSlice personSlice : window) {
					try {
						exportVCard(personSlice.getId(), writer, forOPP);
					}
					catch (IOException e) {
						logger.warning("IOEx on one vcard in a batch", e);
						throw e;
					}
				}
			    offset += window.size();
			    window = ActiveRecord.find(baseQuery.limit(offset, WINDOW_SIZE));
		    }
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}		
	}
	
	private void exportVCard(long personId, Writer dest, boolean forOPP) throws ActiveRecordException, IOException {
		Person p = ActiveRecord.findById(Person.class, personId);
		// Profiles are sorted isPrimary DESC, so profiles.get(0) supplies the job title and the
		// birthday and note searches reach the primary profile first.
		List<Contact> profiles = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, personId)).orderBy("isPrimary DESC"));
		// A person with no Contact rows produces no output at all, not even BEGIN.
		if (profiles == null || profiles.isEmpty()) {
			return;
		}
		
		Collection<PhoneNumber> phones = ContactDeDupingUtils.collectAssociates(profiles, PhoneNumber.class, ContactPoint.contactRelationship, false);
		Collection<EmailAddress> emails = null;
		Collection<Location> locations = null;
		Collection<ContactUrl> urls = null;
		Collection<IMName> ims = null;
		

		// Emails, locations and URLs stay null in OPP mode. Their loops below sit under the same
		// !forOPP test, and that test must stay in step with this one.
		if (!forOPP) {
			emails = ContactDeDupingUtils.collectAssociates(profiles, EmailAddress.class, ContactPoint.contactRelationship, false);
			locations = ContactDeDupingUtils.collectAssociates(profiles, Location.class, Location.contactRelationship, false);
			urls = ContactDeDupingUtils.collectAssociates(profiles, ContactUrl.class, ContactUrl.contactRelationship, false);
		} 
		ims = ContactDeDupingUtils.collectAssociates(profiles, IMName.class, ContactPoint.contactRelationship, false);
		
		// The check runs after collection, so an OPP card is dropped only when no phone exists
		// across all profiles.
		if (forOPP && phones.size() < 1) {
			return;
		}
		
		String firstName = p.getFirstName();
		String lastName = p.getLastName();
		String companyName = p.getCompanyName();
		String jobTitle = profiles.get(0).getJobTitle();
		
		// BEGIN
		
		if(isStringEmpty(firstName) && isStringEmpty(lastName)) {
			// With no first or last name, the company and then the display text become the family
			// name, so N is not blank. For example, no names with company "Acme" gives N:Acme;;;;.
			lastName = companyName;
			if(isStringEmpty(firstName) && isStringEmpty(lastName)) {
				lastName = p.getDisplayText();
			}
		}
			
		// Every line ends in CRLF. A VERSION line is written only when version matches one of the
		// two enum values.
		dest.write("BEGIN:VCARD\r\n");
		if(version==VCardVersion.TwoPointOne){
			dest.write("VERSION:2.1\r\n");
		} else if(version==VCardVersion.Three){
			dest.write("VERSION:3.0\r\n");
		}
			
		// N
		
		dest.write("N");
		// The CHARSET parameter is added only for 2.1 under UTF-8, and the same rule is repeated
		// for FN and TEL.
		if (charset==Charset.UTF8 && version==VCardVersion.TwoPointOne){
			dest.write(";CHARSET=UTF-8");
		}		
		dest.write(':');
		// each component keeps its place: family;given;middle;prefix;suffix
		if(!isStringEmpty(lastName)) { dest.write(lastName); }
		dest.write(';');
		if(!isStringEmpty(firstName)) {
			dest.write(firstName);
		}
		dest.write(';');
		if(!isStringEmpty(p.getMiddleName())) {
			dest.write(p.getMiddleName());
		}
		dest.write(';');
		if(!isStringEmpty(p.getPrefix())) {
			dest.write(p.getPrefix());
		}
		dest.write(';');
		if(!isStringEmpty(p.getSuffix())) {
			dest.write(p.getSuffix());
		}
		dest.write("\r\n");
	    
		// FN
		
		dest.write("FN");
		if(charset==Charset.UTF8 && version==VCardVersion.TwoPointOne){
			dest.write(";CHARSET=UTF-8");
		}
		dest.write(':');
		// FN tries the display text, then the name built by generateFullName, then the company.
		// When the company is used as FN, ORG is left out below so the name does not appear twice.
		boolean companyIsName = false;
		if(!isStringEmpty(p.getDisplayText())) {
			dest.write(p.getDisplayText());
		} else {
			String fullName = generateFullName(p);
			if(!isStringEmpty(fullName)) {
				dest.write(fullName);
			} else if(!isStringEmpty(companyName)) {
				dest.write(companyName);
				companyIsName = true;
			}
		}
		dest.write("\r\n");
		
		
		if(!forOPP){
			if (!companyIsName && !isStringEmpty(companyName)) {
				dest.write("ORG:");
				dest.write(companyName);
				// The company is written as the first ORG component, followed by a semicolon.
				dest.write(";\r\n");
			}
				
			if(!isStringEmpty(jobTitle)) {
				dest.write("TITLE:");
				dest.write(jobTitle);
				dest.write("\r\n");
			}
				
			String nickname = p.getNickname();
			if(!isStringEmpty(nickname)) {
				dest.write("NICKNAME:");
				dest.write(nickname);
				dest.write("\r\n");
			}
		}
		
		// TEL
		
		for(PhoneNumber phone : phones) {
			writePhoneNumberToCard(phone, dest, forOPP);
		}
		
		if(!forOPP){
			
			// EMAIL
			
			for(EmailAddress email : emails) {
				writeEmailToCard(email, dest);		
			}
			
			// ADR
			
			for(Location loc : locations) {
				writeLocationToCard(loc, dest);			
			}
			
			// URL
			
			for(ContactUrl url : urls) {
				writeURLToCard(url, dest);		
			}
			
			// IM
			
			for(IMName im : ims) {
				writeIMToCard(im, dest);
			}
			
			// BDAY
			
			maybeWriteBirthday(profiles, dest);
			
			// NOTE
			
			maybeWriteNotes(profiles, dest);
		}
		
		// END
		
		dest.write("END:VCARD\r\n\r\n");
		
	}
	
	/**
	 * Takes the first non-null note in primary-first order. An empty note still writes a bare
	 * NOTE: line.
	 */
	private void maybeWriteNotes(List<Contact> profiles, Writer dest) throws IOException {
		String note = null;
		for (Contact c : profiles) {
			note = c.getNotes();
			if (note != null) { break; }
		}
		if (note != null) {
			// Line breaks become the two characters backslash-n or backslash-r, so the whole note
			// stays on one card line. For example, "a" CR LF "b" is written as a\r\nb.
			note = note.replace("\n", "\\n");
			note = note.replace("\r", "\\r");
			dest.write("NOTE:");
			dest.write(note);
			dest.write("\r\n");
		}
	}
	
	/**
	 * Uses the first non-null birthday and formats it as year-month-day with the month and day
	 * padded to two digits. For example, year 1975, month 3, day 7 gives 1975-03-07, and the year
	 * is not padded.
	 */
	private void maybeWriteBirthday(List<Contact> profiles, Writer dest) throws IOException {
		LocalDate bday = null;
		for(Contact c : profiles) {
			bday = c.getBirthday();
			if(bday != null) { break; }
		}
		if(bday != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(bday.getYear());
			sb.append('-');
			if(bday.getMonth() < 10) {
				sb.append('0');
			}
			sb.append(bday.getMonth());
			sb.append('-');
			if(bday.getDay() < 10) {
				sb.append('0');
			}
			sb.append(bday.getDay());
			dest.write("BDAY:");
			dest.write(sb.toString());
			dest.write("\r\n");
		}
	}
	
	//e.g. X-AIM:myscreenname 
	private void writeIMToCard(IMName im, Writer dest) throws IOException {
		// The property name comes from the service name and the screen name is written unchanged
		// as the value.
		String sn = im.getValue();
		String label = getIMLabel(im.getServiceName());
		dest.write(label);
		dest.write(":");
		dest.write(sn);
		dest.write("\r\n");
	}
	
	/**
	 * Compares the service name case-sensitively, so the name must be non-null. Any service not
	 * listed here gets X-IM.
	 */
	private String getIMLabel(String serviceName) {
		if (serviceName.equals("aol")) {
			return "X-AIM";
		} else if (serviceName.equals("gmail")) {
			return "X-GTALK";
		} else if (serviceName.equals("jabber")) {
			return "X-JABBER";
		} else if (serviceName.equals("msn")) {
			return "X-MSN";
		} else if (serviceName.equals("icq")) {
			return "X-ICQ";
		} else if (serviceName.equals("qq")) {
			return "X-QQ";
		} else if (serviceName.equals("skype")) {
			return "X-SKYPE";
		} else if (serviceName.equals("yahoo")) {
			return "X-YAHOO";
		}
		return "X-IM";
	}
	
	private void writeURLToCard(ContactUrl urlObj, Writer dest) throws IOException {
		if(urlObj == null){
			return;
		}
		String url = urlObj.getUrl();
		if(null == url) {
			return;
		}
		// Every URL is typed WORK, written as a bare parameter in 2.1 and as TYPE=WORK in 3.0.
		if(version==VCardVersion.TwoPointOne){
			dest.write("URL;WORK:");
		} else {
			dest.write("URL;TYPE=WORK:");			
		}
		dest.write(url);
		dest.write("\r\n");
	}
	
	private void writeLocationToCard(Location loc, Writer dest) throws IOException {
		if(loc == null){
			return;
		}
		// The one-line view serves only to reject empty addresses. The value actually written
		// comes from formatAddress.
		String addr = LocationFormatter.getOneLineView(loc);
		if (addr == null || addr.length()<1) {
			logger.warning("bad physical address: start" + addr + "end");
			return;
		}
		int label = loc.getType();
		String customLabel = loc.getName();
		dest.write("ADR;");
		if(version==VCardVersion.TwoPointOne){
			dest.write(getLabelForAddressType(label, customLabel));
			// The two empty components fill the PO box and extended address slots, so the street
			// lands in the third place. For example: ADR;HOME:;;1 Main St;Springfield;IL;62701;US.
			dest.write(":;;");
		}						
		else{
			dest.write("TYPE=");
			dest.write(getLabelForAddressType(label, customLabel));
			dest.write(":;;");
		}
		dest.write(formatAddress(loc));
		dest.write("\r\n");
	}
	
	/**
	 * A freeform address goes whole into the street slot, with newlines turned into spaces. A
	 * structured address becomes street;city;state;zip;country, and a missing field stays as an
	 * empty component so the positions do not shift.
	 */
	private String formatAddress(Location loc) {
		if(loc instanceof FreeformLocation){
			return loc.getFreeformAddress().replace("\n", " ");			
		}
		StringBuilder sb = new StringBuilder();
		if(loc.getStreetAddress() != null) {
			sb.append(loc.getStreetAddress());
		}
		sb.append(';');
		if(loc.getCity() != null) {
			sb.append(loc.getCity());
		}
		sb.append(';');
		if(loc.getState() != null) {
			sb.append(loc.getState());
		}
		sb.append(';');
		if(loc.getZipCode() != null) {
			sb.append(loc.getZipCode());
		}
		sb.append(';');
		if(loc.getCountry() != null) {
			sb.append(loc.getCountry());
		}
		return sb.toString();
	}
	
	/**
	 * A custom name is used only with LABEL_OTHER, as X- plus the sanitized name. Any other code,
	 * or OTHER without a name, gives OTHER.
	 */
	private String getLabelForAddressType(int label, String customLabel) {
		if (label == Location.LABEL_HOME) {
			return "HOME";
		} else if (label == Location.LABEL_WORK) {
			return "WORK";
		} else if (label == Location.LABEL_OTHER && !isStringEmpty(customLabel)) {
			return "X-" + sanitizeCustomLabel(customLabel);
		} else {
			return "OTHER";
		}
	}
	
	private void writeEmailToCard(EmailAddress email, Writer dest) throws IOException {
		if (email == null) { return; }
		String addr = email.getValue();
		if (addr == null || addr.length()<1) {
			logger.warning("bad email address: " + addr);
			return;
		}
		// getEmailLabels never returns null or an empty array, so the separator after EMAIL is
		// always followed by at least INTERNET.
		dest.write("EMAIL;");
		if(version==VCardVersion.TwoPointOne){
			dest.write(buildLabels21(getEmailLabels(email.getLabel(), email.getCustomLabel())));					
		}						
		else{
			dest.write(buildLabels30(getEmailLabels(email.getLabel(), email.getCustomLabel())));
		}
		dest.write(':');
		dest.write(addr);
		dest.write("\r\n");
	}
	
	private void writePhoneNumberToCard(PhoneNumber ph, Writer dest, boolean strip) throws IOException {
		String num = ph.getValue();
		if (strip) {
			// In OPP mode the number is passed through PhoneNumberFormatter.unformat before the
			// null check, so a number it turns into null is skipped with a warning.
			num = PhoneNumberFormatter.unformat(num);
		}
		int label = ph.getLabel();
		String customLabel = ph.getCustomLabel();
		if (num == null) {
			logger.warning("bad phone number: num=" + num + " label=" + label);
			return;
		}
		dest.write("TEL");
		if (charset==Charset.UTF8 && version==VCardVersion.TwoPointOne){
			dest.write(";CHARSET=UTF-8");
		}
		String labels = "";
		if (version==VCardVersion.TwoPointOne){
			labels = buildLabels21(getPhoneLabels(label, customLabel));			
		}
		else if (version==VCardVersion.Three){
			labels = buildLabels30(getPhoneLabels(label, customLabel));
		}
		// In 2.1 a phone with a null label type yields an empty label string, and then no
		// separator is written before the colon.
		if (labels.length()>0){
			dest.write(';');
			dest.write(labels);
		}
		dest.write(':');
		dest.write(num);
		dest.write("\r\n");
	}
	
	private static final boolean isStringEmpty(String s) {
		return (s == null || s.length() == 0);
	}
	
	/**
	 * Joins prefix, first, middle and last names with single spaces, trims, then appends the
	 * suffix after a space. For example, Dr, Ann, Lee and Jr give "Dr Ann Lee Jr".
	 */
	private static String generateFullName(Person p) {
		String prefix = p.getPrefix();
		String firstName = p.getFirstName();
		String middleName = p.getMiddleName();
		String lastName = p.getLastName();
		String suffix = p.getSuffix();
		StringBuilder sb = new StringBuilder();
		if(!isStringEmpty(prefix)){ sb.append(prefix); sb.append(' ');}
		if(!isStringEmpty(firstName)){ sb.append(firstName); sb.append(' ');}
		if(!isStringEmpty(middleName)){ sb.append(middleName); sb.append(' ');}
		if(!isStringEmpty(lastName)){ sb.append(lastName); sb.append(' ');}
		sb = new StringBuilder(sb.toString().trim());
		if(!isStringEmpty(suffix)){ sb.append(" "); sb.append(suffix);}
		return sb.toString();
	}
	
	/**
	 * Gives 2.1 bare parameters, for example {HOME, VOICE} becomes HOME;VOICE, which produces
	 * TEL;HOME;VOICE:number.
	 */
	private static String buildLabels21(String[] labels){
		if (labels == null){
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			b.append(labels[i]);
		    if (i < labels.length - 1) {
		      b.append(';');
		    }
		}
		return b.toString();
	}
	
	/**
	 * Gives 3.0 syntax, for example {HOME, VOICE} becomes TYPE=HOME,VOICE.
	 */
	private static String buildLabels30(String[] labels){
		if (labels == null){
			return null;
		}
		StringBuilder b = new StringBuilder("TYPE=");
		for (int i = 0; i < labels.length; i++) {
			b.append(labels[i]);
		    if (i < labels.length - 1) {
		      b.append(',');
		    }
		}
		return b.toString();
	}
	
	private static final String[] PERSONAL_EMAIL_LABELS = { "HOME", "INTERNET"};
	private static final String[] WORK_EMAIL_LABELS = { "WORK", "INTERNET"};
	private static final String[] OTHER_EMAIL_LABELS = { "INTERNET"};
	
	/**
	 * A null type gets INTERNET only. LABEL_OTHER without a custom name falls through to the
	 * default. The shared arrays are returned directly, so callers must not change them.
	 */
	private static final String[] getEmailLabels(Integer type, String typeName){
		if(type == null){
			return OTHER_EMAIL_LABELS;
		}
		switch(type){
		case ContactPoint.LABEL_PERSONAL:
			return PERSONAL_EMAIL_LABELS;
		case ContactPoint.LABEL_WORK:
			return WORK_EMAIL_LABELS;
		case ContactPoint.LABEL_OTHER:
			if(!isStringEmpty(typeName)){
				return new String[]{ "X-" + sanitizeCustomLabel(typeName), "INTERNET"};
			}
		default: return OTHER_EMAIL_LABELS;
		}
	}
	
	private static final String[] HOME_PHONE_LABELS = { "HOME", "VOICE"};
	private static final String[] WORK_PHONE_LABELS = { "WORK", "VOICE"};
	private static final String[] CELL_PHONE_LABELS = { "CELL", "VOICE"};
	private static final String[] PAGER_PHONE_LABELS = { "PAGER" };
	private static final String[] HOME_FAX_PHONE_LABELS = { "HOME", "FAX"};
	private static final String[] WORK_FAX_PHONE_LABELS = { "WORK", "FAX"};
	private static final String[] OTHER_PHONE_LABELS = { "OTHER"};
	
	/**
	 * A null type gets an empty array. LABEL_OTHER with a custom name gets only the X- label, with
	 * no VOICE, and without a name it falls through to OTHER.
	 */
	private static final String[] getPhoneLabels(Integer type, String typeName){
		if(type == null){
			return new String[0];
		}
		switch(type){
		case PhoneNumber.LABEL_HOME:
			return HOME_PHONE_LABELS;
		case PhoneNumber.LABEL_WORK:
			return WORK_PHONE_LABELS;
		case PhoneNumber.LABEL_MOBILE:
			return CELL_PHONE_LABELS;
		case PhoneNumber.LABEL_PAGER:
			return PAGER_PHONE_LABELS;
		case PhoneNumber.LABEL_PERSONAL_FAX:
			return HOME_FAX_PHONE_LABELS;
		case PhoneNumber.LABEL_WORK_FAX:
			return WORK_FAX_PHONE_LABELS;
		case PhoneNumber.LABEL_OTHER:
			if(!isStringEmpty(typeName)){
				return new String[]{ "X-" + sanitizeCustomLabel(typeName)};
			}
		default: return OTHER_PHONE_LABELS;
		}
	}
	
	/**
	 * Keeps letters, digits and hyphens, so "Summer House!" becomes "SummerHouse". A label made
	 * only of punctuation leaves a bare X- prefix in the caller.
	 */
	private static final String sanitizeCustomLabel(String label){
		StringBuilder b = new StringBuilder();
		for(char c : label.toCharArray()){
			if(Character.isLetterOrDigit(c) || c == '-'){
				b.append(c);
			}
		}
		return b.toString();
	}
	
}
