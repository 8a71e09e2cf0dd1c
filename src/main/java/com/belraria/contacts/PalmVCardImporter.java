package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactFactory;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.ContactsPrefs;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.FreeformLocation;
import com.belraria.pim.IMName;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.LocationFormatter;
import com.belraria.pim.PhoneNumber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PalmVCardImporter class imports vcard format contacts and inserts them into our ActiveRecord database.
 * 
 * Usage: insert the filepath to the location of your vcard in contactsFile. If choosing to manually parse
 * through the entire contacts file, create a new PalmVCardImporter (note that the default AccountId will
 * always be ContactsPrefs.getInstance().getDefaultAccountId()). Then, use countContacts(contactsFile) to
 * determine the number of contacts to be read. Finally, set a boolean flag such as finishedParsing=false
 * and while(!finishedParsing), call readContact(buffReader, buffReaderISO) to write the a contact from 
 * their file to the ActiveRecord database.
 */
public class PalmVCardImporter {
    private final static ServiceLogger logger = new ServiceLogger(PalmVCardImporter.class.getName());
    private static final String NICKNAME = "NICKNAME";
    private static final String NAME = "N";
    private static final String COMPANY = "ORG";
    private static final String JOBTITLE = "TITLE";
    private static final String PHONE = "TEL";
    private static final String EMAIL = "EMAIL";
    private static final String ADDRESS = "ADR";
    private static final String BIRTHDAY = "BDAY";
    private static final String URL = "URL";
    private static final String[] IMTYPES = {"X-GTALK", "X-AIM", "X-MSN", "X-YAHOO", "X-JABBER", "X-QQ", "X-ICQ"};
    private static final String RELATED = "X-ABRELATEDNAMES";
    
    // A vCard line is a CRLF-delimited set of content lines.
    // A content line starts with an optional 'group' prefix, followed by a '.' and then a property (attribute) name.  
    // Our regex separates the property name from key details that might be encoded in the group prefix, attribute modifiers,
    // and value (often urls or spouse names)
    private static final String PREFIX_REGEX = "^(item[0-9]*?.)?([A-Z-]+)[;|:].*";
    
    public static enum ImporterType {
        JSON, ActiveRecord
    }

    private interface ContactWriter {
    
        public void writeEmailAddress(EmailAddress e);

        public void writeIMAddress(IMName im);

        public void writeLocation(Location l);

        public void writePhoneNumber(PhoneNumber p);

        public void writeURL(ContactUrl u);
    
        public void setBirthday(LocalDate localDate);

        public void setCompanyName(String companyName);

        public void setFirstName(String firstName);

        public void setJobTitle(String jobTitle);

        public void setLastName(String lastName);

        public void setMiddleName(String middleName);

        public void setNickname(String nickname);

        public void setPrefix(String prefix);

        public void setSuffix(String suffix);

        public void addChild(String child);

        public void addSpouse(String spouse);

        public void resetChildren();
        
        public void resetSpouse();

        public Object getContact();
    }

    private class ARContactWriter implements ContactWriter {
        private Contact c;
        Batch b = new Batch();

        public ARContactWriter() {
            b.autoExecute(true);
            try {
                c = ContactFactory.createContact(b, defaultAccountId, logger);
            } catch (ActiveRecordException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void writePhoneNumber(PhoneNumber p) {
            c.addContactPointIfNotExists(b, p);
        }
        @Override
        public void writeEmailAddress(EmailAddress e) {
            c.addContactPointIfNotExists(b, e);
        }
        @Override
        public void writeURL(ContactUrl u) {
            try {
                c.getUrls().push(b, u);
            } catch (ActiveRecordException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void writeIMAddress(IMName i) {
            c.addContactPointIfNotExists(b, i);
        }
        @Override
        public void writeLocation(Location location) {
            // Only Location and FreeformLocation are handled. For any other preferred format
            // class, the address is not stored.
            Class<? extends Location> clazz = c.getPreferredAddressFormat();
            if (clazz == Location.class) {
                c.addLocationIfNotExists(b, location);
            } else if (clazz == FreeformLocation.class) {
                FreeformLocation l = new FreeformLocation();
                // The structured fields are flattened into one address string for contacts that
                // prefer freeform addresses.
                l.setFreeformAddress(LocationFormatter.getFullAddress(location));
                c.addLocationIfNotExists(b, l);
            }
        }
        @Override
        public void setBirthday(LocalDate birthday) {
            c.setBirthday(birthday);
        }
        @Override
        public void setNickname(String nickname) {
            c.setNickname(nickname);
        }
        @Override
        public void setCompanyName(String companyName) {
            c.setCompanyName(companyName);
        }
        @Override
        public void setFirstName(String firstName) {
            c.setFirstName(firstName);
        }
        @Override
        public void setJobTitle(String jobTitle) {
            c.setJobTitle(jobTitle);
        }
        @Override
        public void setLastName(String lastName) {
            c.setLastName(lastName);
        }
        @Override
        public void setMiddleName(String middleName) {
            c.setMiddleName(middleName);
        }
        @Override
        public void setPrefix(String prefix) {
            c.setPrefix(prefix);
        }
        @Override
        public void setSuffix(String suffix) {
            c.setSuffix(suffix);
        }
        @Override
        public Object getContact() {
            try {
                // The contact is saved into the batch and then executed. On failure this returns
                // null, which a readContact caller cannot tell apart from end of file.
                c.save(b);
                b.execute();
            } catch (ActiveRecordException e) {
                e.printStackTrace();
                return null;
            }
            return c;
        }
        @Override
        public void addChild(String child) {
            // Null and empty are both treated as "no children yet"; later names are appended with
            // ", ". For example, "Ann" then "Bob" gives "Ann, Bob".
            String tempChild = c.getChildren();
            if(tempChild == null)
                tempChild = child;
            else if(tempChild.length() > 0)
                tempChild = tempChild + ", " + child;
            else
                tempChild = child;
            
            c.setChildren(tempChild);
        }
        @Override
        public void addSpouse(String spouse) {
            String tempSpouse = c.getSpouse();
            if(tempSpouse == null){
                tempSpouse = spouse;
            } else if(tempSpouse.length() > 0){
                tempSpouse = tempSpouse + ", " + spouse;
            } else {
                tempSpouse = spouse;
            }
            c.setSpouse(tempSpouse);
        }
        @Override
        public void resetChildren() {
            c.setChildren("");
        }
        @Override
        public void resetSpouse() {
            c.setSpouse("");
        }
    }
    private class JSONContactWriter implements ContactWriter {
        private JSONObject c = new JSONObject();
        private List<JSONObject> phoneNumbers = null;
        private List<JSONObject> emailAddresses = null;
        private List<JSONObject> locations = null;
        private List<JSONObject> imAddresses = null;
        private List<JSONObject> urls = null;
        private String spouse = null;
        private String children = null;
        public JSONContactWriter() {
            phoneNumbers = new ArrayList<JSONObject>();
            emailAddresses = new ArrayList<JSONObject>();
            locations = new ArrayList<JSONObject>();
            imAddresses = new ArrayList<JSONObject>();
            urls = new ArrayList<JSONObject>();
            spouse = "";
            children ="";
        }
        @Override
        public void writeEmailAddress(EmailAddress e) {
            emailAddresses.add(e.toJSONObject());
        }
        @Override
        public void writeIMAddress(IMName i) {
            imAddresses.add(i.toJSONObject());
        }
        @Override
        public void writeLocation(Location l) {
            locations.add(l.toJSONObject());
        }
        @Override
        public void writePhoneNumber(PhoneNumber p) {
            phoneNumbers.add(p.toJSONObject());
        }
        @Override
        public void writeURL(ContactUrl u) {
            urls.add(u.toJSONObject());
        }
        @Override
        public void setBirthday(LocalDate localDate) {
            try {
                c.put("birthday", localDate.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setNickname(String nickname) {
            try {
                c.put("nickname", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * The lists and the related-name strings are written only here. spouse and children are
         * therefore always present, as "" when none were found.
         */
        @Override
        public Object getContact() {
            try {
                c.put("phoneNumbers", phoneNumbers);
                c.put("emailAddresses", emailAddresses);
                c.put("addresses", locations);
                c.put("imNames", imAddresses);
                c.put("urls", urls);
                c.put("spouse", spouse);
                c.put("children", children);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return c;
        }
        @Override
        public void setCompanyName(String companyName) {
            try {
                c.put("companyName", companyName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setFirstName(String firstName) {
            try {
                c.put("firstName", firstName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setJobTitle(String jobTitle) {
            try {
                c.put("jobTitle", jobTitle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setLastName(String lastName) {
            try {
                c.put("lastName", lastName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setMiddleName(String middleName) {
            try {
                c.put("middleName", middleName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setPrefix(String prefix) {
            try {
                c.put("prefix", prefix);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void setSuffix(String suffix) {
            try {
                c.put("suffix", suffix);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void addChild(String child) {
            if(children.length() > 0)
                children = children + ", " + child;
            else
                children = child;
        }
        @Override
        public void addSpouse(String spouse) {
            if(this.spouse.length() > 0){
                this.spouse = this.spouse + ", " + spouse;
            } else {
                this.spouse = spouse;
            }
        }
        @Override
        public void resetChildren() {
            children = "";
        }
        @Override
        public void resetSpouse() {
            spouse = "";
        }
    }
    
    private Pattern pattern;
    private ImporterType importerType;
    private ContactWriter contactWriter;
    private String defaultAccountId;

    public PalmVCardImporter() {
        this(ImporterType.ActiveRecord);
    }
    
    public PalmVCardImporter(ImporterType type) {
        this.importerType = type;
        try {
            defaultAccountId = String.valueOf(ContactsPrefs.getInstance().getDefaultAccountId());
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        pattern = Pattern.compile(PREFIX_REGEX);
    }

    /**
     * Converts all vCards in the file at filePath into a JSONObject holding
     * a "contacts" array.
     * 
     * @param filePath
     * @return the converted contacts, or null if there is no file at filePath
     * @throws JSONException 
     */
    public JSONObject convertVCardToJSON(String filePath) throws IOException, JSONException {
        // This permanently switches the instance to JSON output, so later readContact calls on it
        // also return JSONObjects.
        importerType = ImporterType.JSON;
        
        File file = openFile(filePath);
        if (file == null) {
            return null;
        }
        BufferedReader reader = null;
        BufferedReader readerISO = null;
        try {
            FileInputStream tempFileStream = new FileInputStream(file);
            FileInputStream tempFileStreamISO = new FileInputStream(file);
            InputStreamReader tempInputStreamReader = new InputStreamReader(tempFileStream, "UTF8");
            InputStreamReader tempInputStreamReaderISO = new InputStreamReader(tempFileStreamISO, "ISO-8859-1");
            reader = new BufferedReader(tempInputStreamReader);
            readerISO = new BufferedReader(tempInputStreamReaderISO);
        } catch (FileNotFoundException e) {
            logger.warning("There is no file in " + filePath);
            return null;
        }
        
        JSONArray arr = new JSONArray();
        // readContact returns null at end of file, which ends the loop. Any lines after the last
        // END:VCARD are read and discarded.
        JSONObject c = (JSONObject) readContact(reader, readerISO);
        while(c != null) {
            arr.put(c);
            c = (JSONObject) readContact(reader, readerISO);
        }
        reader.close();
        readerISO.close();
        
        JSONObject obj = new JSONObject();
        obj.put("contacts", arr);
        return obj;

    }
    
    /**
     * Returns the number of contacts found at filePath (note: this is
     * obtained by counting the lines that start with "BEGIN:VCARD"
     * in the given file).
     * 
     * @param filePath
     * @return the contact count, or -1 if there is no file at filePath
     * @throws IOException
     */
    public int countContacts(String filePath) throws IOException {
        int contactCount = 0; 

        File file = openFile(filePath);
        if (file == null) {
            return -1;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            logger.warning("There is no file in " + filePath);
            return -1;
        }

        String line = reader.readLine();

        while (line != null) {
            // Only lines that begin with exactly "BEGIN:VCARD" are counted, and the match is
            // case-sensitive. A return of -1 distinguishes a missing file from a file with zero
            // cards.
            if (line.indexOf("BEGIN:VCARD") == 0) { contactCount++;}

            line = reader.readLine();
        }
        reader.close();
        return contactCount;
    }
    
    /**
     * Reads a contact from vCard file, assumes first line in BufferedReader is a
     * vCard line. Stops reading file after a vCard line "END:VCARD".
     * 
     * @param 	r
     * @param 	rISO the same file read as ISO-8859-1
     * @return 	a Contact or a JSONObject, as returned by this contactWriter's
     * 		  	getContact(), or null when the file has no more lines
     * 		  	or the contact could not be saved
     * @throws 	IOException
     */
    public Object readContact(BufferedReader r, BufferedReader rISO) throws IOException {
        // A fresh writer is created for each card, so values from one contact never carry over
        // into the next.
        if(importerType == ImporterType.JSON){
            contactWriter = new JSONContactWriter();
        } else {
            contactWriter = new ARContactWriter();
        }
        
        // Both readers read the same file and must stay in lockstep: every readLine on r needs a
        // matching readLine on rISO. CR and LF are single bytes in both UTF-8 and ISO-8859-1, so
        // both readers split the file into the same lines.
        String line = r.readLine();
        String lineISO = rISO.readLine();
        String line2 = "";
        String line2ISO = "";
        while (line!=null) {
            //If line contains invalid characters (for example: city="S?o Paulo" instead of correct "S&#227;o")
            //This fallback of reading same line without encoding from UTF8, parsing it as ISO-8859-1 should handle this correctly.
            if(containsInvalidCharCodes(line))
                line = lineISO;
            // Only an X-ABRELATEDNAMES line returns false. The following line is then consumed
            // here as its partner, so it never goes through handleLine itself.
            if (!handleLine(line)) {
                // parsed a multi-line entry:
                line2 = r.readLine(); //next line
                line2ISO = rISO.readLine();
                if(containsInvalidCharCodes(line2))
                    line2 = line2ISO;
                // in case of unexpected input, if we reach end of card, stop parsing:
                if (line2.indexOf("END:VCARD") > -1) {
                    // The contact is finished without calling handleMultiLine, so the pending
                    // related name is dropped.
                    return contactWriter.getContact();
                }
                handleMultiLine(line, line2);
            }
            if (line.indexOf("END:VCARD") > -1) {
                // fully parsed a contact
                return contactWriter.getContact();
            }
            line = r.readLine();
            lineISO = rISO.readLine();
        } // ran out of lines in the file
        return null;
    }
    
    private boolean containsInvalidCharCodes(String line) {
        for(int i = 0; i < line.length(); i++){
            // 65533 is U+FFFD, the replacement character the UTF-8 decoder substitutes for byte
            // sequences it cannot decode.
            if(line.codePointAt(i) == 65533)
                return true;
        }
        return false;
    }

    public static String cleanFilePath(String filePath) {
        if (filePath.indexOf("file://") == 0) {
            filePath = filePath.substring(7);
        }
        return filePath;
    }

    private File openFile(String path) {
        String filePath = cleanFilePath(path);

        File file = new File(filePath);
        if (file.exists() == false) {
            logger.warning("There is no file in " + filePath);
            return null;
        }
        return file;
    }

    /**
     * Handles one line of the vCard format
     * @param line
     * @return false if next line should be parsed as well
     */
    private boolean handleLine(String line) {
        Matcher m = pattern.matcher(line);
        // matches() re-runs the match over the whole line, and group(2) is taken from that full
        // match.
        m.find();
        if (!m.matches()) {
            return true;
        }
        String prefix = m.group(2);
        if (prefix.equals(NAME)) {
            handleName(line);
        } else if (prefix.equals(COMPANY)) {
            handleCompany(line);
        } else if (prefix.equals(PHONE)) {
            handlePhone(line);
        } else if (prefix.equals(JOBTITLE)) {
            handleJobTitle(line);
        } else if (prefix.equals(EMAIL)) {
            handleEmail(line);
        } else if (prefix.equals(ADDRESS)) {
            handleAddress(line);
        } else if (prefix.equals(BIRTHDAY)) {
            handleBirthday(line);
        } else if (prefix.equals(NICKNAME)) {
            handleNickname(line);
        } else if (prefix.equals(URL)) {
            handleUrl(line);
        } else if (prefix.equals(RELATED)) {
            // we know this has a TYPE param on the following line, so stop parsing:
            return false;
        }

        for (String type : IMTYPES) {
            if (prefix.equals(type)) {
                handleIM(type, line);
            }
        }
        return true;
    }
    
    /**
     * Handles a vCard entry that spans two lines
     * @param line1
     * @param line2
     */
    private void handleMultiLine(String line1, String line2) {
        Matcher m = pattern.matcher(line1);
        m.find();
        if (!m.matches()) {
            return;
        }
        String prefix = m.group(2);
        if (prefix.equals(RELATED)) {
            handleRelated(line1, line2);
        }
    }

    private void handleNickname(String line) {
        contactWriter.setNickname(getLineValue(line));
    }

    private void handleBirthday(String line) {
        // Split the birthday into year, month and day strings
        // Order: 0-3: year, 4-5: month, 6-7: day
        String bday = getLineValue(line);
        // This length check runs before the dashes are removed, so the second check below is still
        // needed. For example, "1990-1-5" passes here but becomes "199015", which is 6 characters.
        if(bday.length()<8) {
            logger.warning("Birthday is too short to parse");
            return;
        }
        //Parse out dashes since we don't know how people format it
        bday = bday.replaceAll("-","");
        System.out.println("birthday: " + bday);
        String bdayparts[] = new String[3];
        if(bday.length() < 8){
            logger.warning("Birthday is of the wrong format " + bday);
            return;
        }
        // The value is read as yyyyMMdd after the dashes are stripped, and any characters past the
        // eighth are ignored. A non-digit in the first eight characters makes Integer.parseInt
        // throw NumberFormatException out of readContact.
        bdayparts[0] = bday.substring(0,4);
        bdayparts[1] = bday.substring(4,6);
        bdayparts[2] = bday.substring(6,8);

        contactWriter.setBirthday(new LocalDate(Integer.parseInt(bdayparts[0]),Integer.parseInt(bdayparts[1]),Integer.parseInt(bdayparts[2])));
    }

    private void handleUrl(String line) {
        ContactUrl url = new ContactUrl();
        String urlString = getLineValue(line);
        //vCard escapes commas, semicolons and backslashes with a backslash; this regex removes that escaping.
        urlString = urlString.replaceAll("\\\\(.{1})","$1"); 
        url.setUrl(urlString);
        contactWriter.writeURL(url);
    }

    private void handleIM(String type, String line) {
        IMName im = new IMName();
        if (type.equals("X-GTALK"))
            im.setServiceName("gmail");
        else if(type.equals("X-AIM"))
            im.setServiceName("aol");
        else if(type.equals("X-MSN"))
            im.setServiceName("msn");
        else if(type.equals("X-JABBER"))
            im.setServiceName("jabber");
        else if(type.equals("X-YAHOO"))
            im.setServiceName("yahoo");
        else if(type.equals("X-ICQ"))
            im.setServiceName("icq");
        else if(type.equals("X-QQ"))
            im.setServiceName("qq");
        else if(type.equals("X-SKYPE"))
            im.setServiceName("skype");
        
        im.setValue(getLineValue(line));
        contactWriter.writeIMAddress(im);
    }

    private void handleName(String line) {
        // This has the all the name pieces
        // Parse into first, middle, last, prefix, and suffix names
        // Cleverly discard any further pieces

        String name = getLineValue(line);

        // N fields are last;first;middle;prefix;suffix, and anything after the fifth field is
        // ignored. String.split drops trailing empty fields, so "Doe;John;;;" sets only the last
        // and first names. An interior empty field, as in "Doe;;Q", sets the first name to "".
        String[] namePieces = name.split(";");
        int i = 0;

        for (String s : namePieces) {
            switch (i) {
            case 0:
                contactWriter.setLastName(s);
                break;
            case 1:
                contactWriter.setFirstName(s);
                break;
            case 2:
                contactWriter.setMiddleName(s);
                break;
            case 3:
                contactWriter.setPrefix(s);
                break;
            case 4:
                contactWriter.setSuffix(s);
                break;
            }
            i++;
        }
    }

    private void handleCompany(String line) {
        // This has all the company pieces
        // Get from first segment
        String companyMerge = getLineValue(line);
        // The value "".split(";") still returns one element, so index 0 exists even when the value
        // is empty.
        contactWriter.setCompanyName(companyMerge.split(";")[0]);
    }

    private void handleJobTitle(String line) {
        contactWriter.setJobTitle(getLineValue(line));
    }

    private void handlePhone(String line) {
        PhoneNumber p = new PhoneNumber();
        p.setValue(getLineValue(line));
        p.setLabel(extractLabel(line));
        contactWriter.writePhoneNumber(p);
    }

    private void handleEmail(String line) {
        EmailAddress p = new EmailAddress();
        p.setValue(getLineValue(line));
        p.setLabel(extractLabel(line));
        contactWriter.writeEmailAddress(p);
    }

    private void handleAddress(String line) {
        Location l = new Location();
        String address = getLineValue(line);
        String[] addressParts = address.split(";");
        int i = 0;
        // ADR fields are 0 PO box (ignored), 1 extended address, 2 street, 3 city, 4 region, 5
        // postal code and 6 country. Only fields 1 and 2 are unescaped.
        for (String s : addressParts) {
            switch (i) {
            case 1:
                //The standard encoding for formatting in vCard is by using the character sequence '\n' (for newline) and '\,' (for comma).
                String strippedAddress = s.replace("\\n","\n");
                strippedAddress = strippedAddress.replace("\\,",",");
                // The extended address is stored here temporarily so that case 2 can append it
                // below the street. For example, ";Apt 4;12 Main St" gives "12 Main St\nApt 4".
                l.setStreetAddress(strippedAddress);
                break;
            case 2:
                // the street, with the extended address (field 1) on its own line after it
                String street = s.replace("\\n","\n").replace("\\,",",");
                if (l.getStreetAddress() != null && l.getStreetAddress().length() > 0) {
                    street = street.length() > 0 ? street + "\n" + l.getStreetAddress() : l.getStreetAddress();
                }
                l.setStreetAddress(street);
                break;
            case 3:
                l.setCity(s);
                break;
            case 4:
                l.setState(s);
                break;
            case 5:
                l.setZipCode(s);
                break;
            case 6:
                l.setCountry(s);
                break;
            }
            i++;
        }
        // Addresses take their type from the phone label constants in extractLabel.
        l.setType(extractLabel(line));
        contactWriter.writeLocation(l);
    }
    
    private void handleRelated(String line1, String line2) {
        // This is currently the only logic for handling RELATEDNAMES entries, 
        // everything else is ignored. 
        String relatedName = getLineValue(line1);
        String relatedNameType = "";
        String typeToBeParsed = getLineValue(line2);
        // The relation type sits between the markers "_$!<" and ">!$_", so the +4 below skips the
        // opening marker. For example, "_$!<Spouse>!$_" gives "Spouse". Types other than spouse
        // and child, and lines without both markers, are ignored.
        int startTypeStringIndex = typeToBeParsed.indexOf("_$!<");
        int endTypeStringIndex = typeToBeParsed.indexOf(">!$_");
        if(startTypeStringIndex > -1 && endTypeStringIndex > -1){
            relatedNameType = typeToBeParsed.substring(startTypeStringIndex + 4, endTypeStringIndex);
            if(relatedNameType.equalsIgnoreCase("spouse")){
                contactWriter.addSpouse(relatedName);
            } else if(relatedNameType.equalsIgnoreCase("child")){
                contactWriter.addChild(relatedName);
            }
        }
    }

    private String getLineValue(String line) {
        // Returns everything after the first colon, so colons inside the value are kept. A line
        // with no colon is returned whole, because indexOf gives -1 and adding 1 makes 0.
        return line.substring(line.indexOf(':') + 1);
    }

    // returns a ContactPoint.Label value
    private int extractLabel(String line) {
        String begin = line.substring(0, line.indexOf(':'));
        // FAX is tested first, so "TEL;WORK;FAX" gives LABEL_WORK_FAX rather than LABEL_WORK. The
        // remaining tests run in order, so "TEL;HOME;CELL" gives LABEL_HOME.
        if (begin.indexOf("FAX") != -1) {
            // A fax marked HOME is a home fax, any other fax a work fax
            if (begin.indexOf("HOME") != -1)
                return PhoneNumber.LABEL_PERSONAL_FAX;
            else
                return PhoneNumber.LABEL_WORK_FAX;
        }
        if (begin.indexOf("WORK") != -1) { return PhoneNumber.LABEL_WORK; }
        if (begin.indexOf("HOME") != -1) { return PhoneNumber.LABEL_HOME; }
        if (begin.indexOf("CELL") != -1) { return PhoneNumber.LABEL_MOBILE; }
        if (begin.indexOf("PAGER") != -1) { return PhoneNumber.LABEL_PAGER; }
        if (begin.indexOf("MAIN") != -1) { return PhoneNumber.LABEL_MAIN; }

        return PhoneNumber.LABEL_OTHER;
    }
}
