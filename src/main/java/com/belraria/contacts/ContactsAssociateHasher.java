/*
 * Gives each contact associate a string key built from the fields that matter for its concrete
 * type, plus an integer rating for choosing between associates whose keys match. collectAssociates
 * groups fetched associates by getHash and swaps in a newcomer only when getRating is strictly
 * higher. Only phone numbers earn a nonzero rating.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.CustomContactField;
import com.belraria.pim.FreeformLocation;
import com.belraria.pim.IMName;
import com.belraria.pim.Location;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.PhoneNumberFormatter;

abstract class ContactsAssociateHasher {
    /**
     * Generates a "hash" for the given associate by concatenating a bunch of the associate's unique data. This is 
     * primarily used to eliminate duplicate associates.
     */
    public static String getHash(ActiveRecordBase associate) {
        // Location is tested before FreeformLocation, so a freeform location is keyed on its
        // freeform text alone and ignores its structured fields.
        if (associate instanceof Location) {
            String hash = null;
            if (associate instanceof FreeformLocation) {
                String freeform = ((FreeformLocation)associate).getFreeformAddress(); 
                if (freeform != null) {
                    // When the freeform address is null, hash stays null and the method returns
                    // null rather than an empty string.
                    hash = freeform.toUpperCase();
                }
            } else {
                Location location = (Location)associate;
                // Fields are joined with no separator, so street "1 A St." and city "Reno" give "1
                // A ST.RENO", which becomes "1ASTRENO" below.
                StringBuilder sb = new StringBuilder();
                if (location.getStreetAddress() != null) {
                    sb.append(location.getStreetAddress());
                }
                if (location.getCity() != null) {
                    sb.append(location.getCity());
                }
                if (location.getState() != null) {
                    sb.append(location.getState());
                }
                if (location.getZipCode() != null) {
                    sb.append(location.getZipCode());
                }
                if (location.getCountry() != null) {
                    sb.append(location.getCountry());
                }
                    
                // This result is never null, so structured locations with every field null all
                // share the key "".
                hash = sb.toString().toUpperCase();
            }
            if (hash == null) {
                return null;
            }
            // Removing non-word characters lets addresses that differ only in spacing or
            // punctuation collapse together.
            return hash.replaceAll("\\W","");
        } else if (associate instanceof CustomContactField) {
            CustomContactField contactField = (CustomContactField)associate;
            // String concatenation turns a null name or value into the text "null", and no case
            // folding is applied.
            return contactField.getName() + contactField.getValue();
        } else if (associate instanceof ContactPoint) {
            ContactPoint contactPoint = (ContactPoint)associate;
            // IMName is matched before the generic ContactPoint branch; null parts count as empty.
            if (associate instanceof IMName) {
                IMName im = (IMName)associate;
                String serviceName = im.getServiceName();
                if (serviceName == null) {
                    serviceName = "";
                }
                String value = im.getValue();
                if (value == null) {
                    value = "";
                }
                return serviceName.toUpperCase() + value.toUpperCase();
            } else if (associate instanceof PhoneNumber) {
                return ((PhoneNumber)associate).getTrailingDigits();
            } else {
                String value = contactPoint.getValue();
                return value == null ? "" : value.toUpperCase();
            }
        } else if (associate instanceof ContactUrl) {
            ContactUrl url = (ContactUrl)associate;
            String label = url.getLabel(); 
            if (label == null) {
                label = "";
            }
            String urlValue = url.getUrl(); 
            if (urlValue == null) {
                urlValue = "";
            }
            return label.toUpperCase() + urlValue.toUpperCase();
        } else {
            // Every other type gets "", so collectAssociates keeps only the first such associate
            // it meets.
            return "";
        }
    }
        
    /**
     * This function returns a "rating" for the given associate. If 2 contact items would have been collapsed, the one
     * with the higher rating gets kept.
     */
    public static int getRating(ActiveRecordBase associate) {
        // Since collectAssociates replaces only on a strictly greater rating, ties keep the
        // earlier associate.
        if (associate instanceof PhoneNumber) {
            String value = ((PhoneNumber)associate).getValue(); 
            if (value == null) {
                return 0;
            }
            return PhoneNumberFormatter.unformat(value).length();
        } else {
            // Non-phone associates all rate 0, so a later duplicate never displaces the first.
            return 0;
        }
    }
        
}
