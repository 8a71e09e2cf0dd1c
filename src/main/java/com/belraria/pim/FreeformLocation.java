/*
 * Treats a location stored as one freeform address string as if it had city, state, ZIP code,
 * country and street fields. The first structured getter call matches the whole string against a
 * US-style "City, ST 12345[-6789] [Country]" pattern and caches the matcher, so later getters read
 * its groups without matching again. setFreeformAddress clears that cache. The structured setters
 * refuse to write. JSON input either goes through reflection during a restore or updates only the
 * label and the freeform text.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locations which are stored as freeform data but which can act like they have structured fields.
 */
public class FreeformLocation extends Location {
    static final long serialVersionUID = 2L;

    /** Regex to parse the freeform note address field. */
    private final static String cityStateZipCountryRE_US = ".*?([A-Za-z \\.]+),\\s+([A-Z]{2})\\s+([0-9]{5}(-[0-9]{4})?)(\\s+[A-Za-z \\.]+)?.*";

    /** Adaptor for parsing the freeform text. */
    private transient Pattern freeformPattern = null;
    private transient Matcher freeformMatcher = null;
    private transient boolean freeformIsParsable = false;

    public FreeformLocation() {
        super();
    }

    public FreeformLocation(String noteAddr) {
        super();
        this.freeformAddress = noteAddr;
    }

    public String getFreeformAddress() {
        return freeformAddress;
    }

    /**
     * @param noteAddr
     *            e.g.<br />
     *            123 Main st<br />
     *            Sunnyvale,CA USA
     */
    public void setFreeformAddress(String noteAddr) {
        this.freeformAddress = noteAddr;
        // Nulling the pattern makes the next getter call parseFreeform again instead of returning
        // groups from the old text.
        this.freeformPattern = null;
        this.freeformIsParsable = false;
    }

    /**
     * A non-null pattern marks the parse as done, so this returns the cached verdict;
     * freeformMatcher holds the groups that the getters read.
     */
    private boolean parseFreeform() {
        if (freeformPattern != null) {
            return freeformIsParsable;
        }

        // DOTALL lets the surrounding ".*" parts cross newlines, so a street on an earlier line
        // does not stop the match.
        freeformPattern = Pattern.compile(cityStateZipCountryRE_US, Pattern.DOTALL);
        freeformMatcher = freeformPattern.matcher(freeformAddress);
        freeformIsParsable = freeformMatcher.matches();
        if (freeformIsParsable) {
            logger.log("for input=\"{0}\"", new Object[] { freeformAddress });
            // The loop starts at group 0, the whole match, and logs every capture group.
            for (int i = 0; i <= freeformMatcher.groupCount(); i++) {
                logger.log("paren {0}=\"{1}\"", new Object[] { i, freeformMatcher.group(i) });
            }
        } else {
            logger.log("unable to parse input=\"{0}\"", new Object[] { freeformAddress });
        }

        return freeformIsParsable;
    }

    public String getCity() {
        if (freeformAddress == null) { 
            return null;
        }
        
        // For "123 Main st\nSunnyvale, CA 94086 USA" the city group cannot span the newline, so
        // matching starts after it and group 1 is "Sunnyvale".
        if (parseFreeform()) {
            return freeformMatcher.group(1);
        } else {
            return null;
        }
    }

    public String getCountry() {
        if (freeformAddress == null) { 
            return null;
        }        

        if (parseFreeform()) {
            // Group 5 is null when no country follows the ZIP; otherwise it begins with the
            // separating whitespace, which trim removes, so " USA" becomes "USA".
            String r = freeformMatcher.group(5);
            if (r != null) {
                r = r.trim();
            }
            return r;
        } else {
            return null;
        }
    }

    public String getState() {
        if (freeformAddress == null) { 
            return null;
        }
        
        if (parseFreeform()) {
            return freeformMatcher.group(2);
        } else {
            return null;
        }
    }

    public String getStreetAddress() {
        if ((freeformAddress != null) && parseFreeform()) {
            // The street is everything before the city's start. In the example above that is "123
            // Main st\n", trimmed to "123 Main st"; a blank result becomes null.
            String r = freeformAddress.substring(0, freeformMatcher.start(1));
            if (r != null) {
                r = r.trim();
                if (r.length() == 0) {
                    r = null;
                }
            }
            return r;
        } else {
            return null;
        }
    }

    public String getZipCode() {
        if (freeformAddress == null) { 
            return null;
        }
        
        if (parseFreeform()) {
            return freeformMatcher.group(3);
        } else {
            return null;
        }
    }

    public void setCity(String city) {
        // The structured values are derived from the freeform text, so every setter throws rather
        // than store a value.
        throw new UnsupportedOperationException("Unable to set structured field on a FreeformLocation");
    }

    public void setCountry(String country) {
        throw new UnsupportedOperationException("Unable to set structured field on a FreeformLocation");
    }

    public void setState(String state) {
        throw new UnsupportedOperationException("Unable to set structured field on a FreeformLocation");
    }

    public void setStreetAddress(String streetAddress) {
        throw new UnsupportedOperationException("Unable to set structured field on a FreeformLocation");
    }

    public void setZipCode(String zipCode) {
        throw new UnsupportedOperationException("Unable to set structured field on a FreeformLocation");
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        if (jsonObject == null)
            return;

        // On restore, reflection copies the JSON fields. Otherwise only the label pair and the
        // freeform address are applied.
        if (creatingOnRestore) {
            ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
        } else {
            // This isn't a straight-ahead use of reflection, and so some special cases are handled.
            try {
                if (!jsonObject.isNull("label")) {
                    // If "label" is present but not an int, optInt falls back to type 2;
                    // "customLabel" defaults to null.
                    setType(
                            jsonObject.optInt("label", 2),
                            jsonObject.optString("customLabel", null));
                }
                if (!jsonObject.isNull("freeformAddress")) {
                    setFreeformAddress(jsonObject.getString("freeformAddress"));
                }
            } catch (JSONException e) {
                logger.warning("", e);
            }
        }
    }
}
