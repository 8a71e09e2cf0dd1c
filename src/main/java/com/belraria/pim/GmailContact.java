/*
 * Models a contact from the "gmail" source on top of RemoteContact, adding edit, self and photo
 * links, a photo-invalid flag and etag values that are loaded from a database row or set through
 * accessors. Before a save, it fills in display text when the contact would otherwise have no
 * visible name. The editLink, selfLink and etag fields each have a static Annotation._Sync
 * companion.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class GmailContact extends RemoteContact {
    
    private static final long serialVersionUID = 4L;
    
    private String editLink;
    static Annotation._Sync _sync_editLink;
    private String selfLink;
    static Annotation._Sync _sync_selfLink;
    private String photoLink;
    private boolean photoInvalid;
    
    private String etag;
    static Annotation._Sync _sync_etag;
    private String photoEtag;

    public GmailContact() {
        super(GmailContact.CONTACT_GMAIL);
    }
    
    /**
     * Creates an object from a DB row.
     */
    public GmailContact(ResultSet r) throws SQLException {
        // The superclass reads its own columns first, and getBoolean yields false when the
        // photoInvalid column is NULL.
        super(r);
        this.editLink = r.getString("editLink");
        this.selfLink = r.getString("selfLink");
        this.photoLink = r.getString("photoLink");
        this.photoInvalid = r.getBoolean("photoInvalid");
        this.etag = r.getString("etag");
        this.photoEtag = r.getString("photoEtag");
    }

    public static final String CONTACT_GMAIL = "gmail";

    public String getEditLink() {
        return editLink;
    }

    public void setEditLink(String editLink) {
        this.editLink = editLink;
    }
    
    /**
     * Whitespace-only text such as "  " counts as blank, as does null.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
    
    public void beforeSave() throws ActiveRecordException {        
        super.beforeSave();
        
        // Any one non-blank first name, last name, company name or display text is enough to keep
        // the current display text.
        if (!isBlank(getFirstName()) || !isBlank(getLastName()) || !isBlank(getCompanyName()) || !isBlank(getDisplayText())) {
            return; // don't bother setting it if it isn't going to be needed.
        }

        // The first email address wins; otherwise the first contact point of any kind is used. For
        // points [phone 555, email a@b] the display text becomes a@b, for [phone 555] it becomes
        // 555, and an empty list leaves it unset.
        List<ContactPoint> cps = getContactPoints().getAll();
        if (cps != null) {
            boolean wasSet = false;
            for (ContactPoint cp : cps) {
                if (cp instanceof EmailAddress) {
                    wasSet = true;
                    setDisplayText(cp.getValue());
                    break;
                }
            }
            
            if (!wasSet && 0 < cps.size()) {
                setDisplayText(cps.get(0).getValue());
            }
        }
    }

    public String getPhotoLink() {
        return photoLink;
    }

    public void setPhotoLink(String photoLink) {
        this.photoLink = photoLink;
    }

    public boolean isPhotoInvalid() {
        return photoInvalid;
    }

    public void setPhotoInvalid(boolean photoInvalid) {
        this.photoInvalid = photoInvalid;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getPhotoEtag() {
        return photoEtag;
    }

    public void setPhotoEtag(String photoEtag) {
        this.photoEtag = photoEtag;
    }
    
    public void setLookupOnly(boolean value) {
        super.setLookupOnly(value);
    }

	public String getSelfLink() {
		return selfLink;
	}

	public void setSelfLink(String selfLink) {
		this.selfLink = selfLink;
	}
	
	@Override
	public Class<? extends Location> getPreferredAddressFormat() {
	    return FreeformLocation.class;
	}
}
