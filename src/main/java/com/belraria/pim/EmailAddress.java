/*
 * Stores e-mail contact points (type EMAIL) through ActiveRecord and looks them up by address.
 * Every lookup lowercases its input and compares it with lower(value), so matching ignores case.
 * The contact-finding methods run the address query, then reach each Contact through the match's
 * contact association.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailAddress extends ContactPoint {
    static final long serialVersionUID = 2L;

    public static final String CONTACTPOINT_EMAIL = "EMAIL";

    public EmailAddress() {
        super(CONTACTPOINT_EMAIL);
    }
    
	public EmailAddress(ResultSet rs)
	  throws SQLException
	{
	    super(rs);
	}
	
	@Override
    public void setFromJSONObject(JSONObject jsonObj) throws ActiveRecordException
    {
        // Only restores adjust the JSON. A missing "_version" yields -1 and changes nothing; only
        // versions below 2 lose the service name of EMAIL entries.
        if (creatingOnRestore) {
            long version = jsonObj.optLong("_version", -1L);
            if (version != -1 && version < 2) {
                // Records older than version 2 drop the service name of EMAIL entries
                try {
                    String type = jsonObj.getString("type");
                    if (type.equals("EMAIL")) {
                        serviceName =  null;    
                        // The key is removed before super.setFromJSONObject reads jsonObj, so the
                        // superclass call sees no serviceName.
                        jsonObj.remove("serviceName");
                    }
                } catch (JSONException e) {
                    // A missing "type" key lands here; it is logged and the restore still
                    // continues.
                    logger.warning("", e);
                }
            }
        }
        super.setFromJSONObject(jsonObj);
    }

    public static void handleMigration(Migration<ContactPoint> migration)
        throws ActiveRecordException 
    {
        migration.getOldVersion();
        // add migration here on a version fall through basis
    }
    
    public String format()
    {
        return value;
    }

    public static boolean isValid( String emailAddr)
    {
        boolean isValid = false;
        
        if (emailAddr == null)
            return isValid;

        // simple email validation
        if(emailAddr.contains("@") && emailAddr.lastIndexOf(".") >= Math.max(0, emailAddr.length() - 5))
            isValid = true;

        return isValid;
    }

    public static EmailAddress findMatchingEmail(String emailAddressString)
    {
        EmailAddress emailAddr = null; 
        try {
            // A null argument throws NullPointerException here, because only ActiveRecordException
            // is caught.
            emailAddressString = emailAddressString.toLowerCase();
        
            // Returns null when nothing matches or the query fails.
            emailAddr = ActiveRecord.findFirst( Sql.all( EmailAddress.class).where("lower(value) = ?", new Object[]{emailAddressString}));
        } catch (ActiveRecordException e) {
        	logger.log(Level.WARNING, "",  e);
        }

        return emailAddr;
    }

    public static List<Contact> findContactMatches(String emailAddressString)
    {
        List<Contact>contacts = new ArrayList<Contact>();
        
        List<EmailAddress> emails = null;
        
        try {
            emailAddressString = emailAddressString.toLowerCase();
            
            emails = ActiveRecord.find( Sql.all( EmailAddress.class).where("lower(value) = ?", new Object[]{emailAddressString}));
        } catch (ActiveRecordException e) {
        	logger.log(Level.WARNING, "",  e);
        }
        
        // A failed query leaves emails null, so callers get an empty list, not null.
        if (emails == null)
            return contacts;
        
        Iterator<EmailAddress> emailIt = emails.iterator();
        for (; emailIt.hasNext();) {
            EmailAddress email = emailIt.next();
            try {
                // Matches without a contact are skipped, and one failing association is logged
                // without stopping the loop. A contact linked to several matching rows is added
                // once per row.
                Contact c = email.getContactAssociation().get();
                if (c != null)
                    contacts.add( c);
            } catch (ActiveRecordException e) {
            	logger.log(Level.WARNING, "",  e);
            }
        }

        return contacts;
    }

    public static Contact findContactMatch(String emailAddressString)
    {
        Contact c = null;
        
        // Uses the same lowercased findFirst query as findMatchingEmail.
        EmailAddress emailAddress = findEmailMatch(emailAddressString);
        
        if (emailAddress != null) {
            try {
                c = emailAddress.getContactAssociation().get();
            } catch (ActiveRecordException e) {
                logger.warning(  "", e);
            }
        }

        return( c);
    }

    public static EmailAddress findEmailMatch(String emailAddressString)
    {
        EmailAddress match = null; 
                
        try {
            emailAddressString = emailAddressString.toLowerCase();
        
            match = ActiveRecord.findFirst( Sql.all( EmailAddress.class).where("lower(value) = ?", new Object[]{emailAddressString}));
        } catch (ActiveRecordException e) {
            logger.warning(  "", e);
        }
        
        return match;
    }

    public static List<EmailAddress> findEmailMatches(JSONArray emails) throws JSONException, ActiveRecordException {
        // An empty array returns null rather than an empty list.
        if (0 == emails.length()) {
            return null;
        }
        
        // WHERE lower(value) IN (emails)
        StringBuilder where = new StringBuilder();
        where.append("lower(value) IN (");
        List<String> emailParams = new ArrayList<String>();
        // One placeholder is added per entry, with parameters kept in the same order. Three
        // addresses give "lower(value) IN (?, ?, ?)", and the results are sorted by value.
        for (int i = 0; i < emails.length(); i++) {
            if (0 < i) {
                where.append(", ");
            }
            where.append("?");
            emailParams.add(emails.getString(i).toLowerCase());
        }
        where.append(")");
        
        return ActiveRecord.find(Sql.all(EmailAddress.class).where(where.toString(), emailParams.toArray()).orderBy("value"));
    }
    
}
