/*
 * Holds a contact of kind "facebook" with a status and two picture URLs, loaded from a database
 * row. Each picture setter keeps the URL it replaces, so callers can compare old and new values to
 * tell whether a picture changed since loading or the last set.
 */
package com.belraria.pim;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FacebookContact extends RemoteContact {
    private static final long serialVersionUID = 3L;

    public static final String CONTACT_FACEBOOK = "facebook";
        
    private String picSquareUrl;
    private String picBigUrl;
    public String status;
    
    /**
     * These are transient, so they are null after deserialization even when the current URLs are
     * set.
     */
    private transient String prevPicSquareUrl;
    private transient String prevPicBigUrl;

    public FacebookContact() {
        super(CONTACT_FACEBOOK);
    }
    
    public FacebookContact (ResultSet rs) throws SQLException {
        super(rs);

        picSquareUrl = rs.getString("picSquareUrl");
        picBigUrl = rs.getString("picBigUrl");
        status = rs.getString("status");
        
        // They start equal to the loaded values, so no picture change shows until a setter runs.
        prevPicSquareUrl = picSquareUrl;
        prevPicBigUrl = picBigUrl;

    }
    
    public String getStatus()  {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getPicSquareUrl()  {
        return picSquareUrl;
    }

    public void setPicSquareUrl(String url) {
        this.prevPicSquareUrl = this.picSquareUrl;
        this.picSquareUrl = url;
    }
    
    public String getPicBigUrl()  {
        return picBigUrl;
    }

    public void setPicBigUrl(String picBigUrl) {
        this.prevPicBigUrl = this.picBigUrl;
        this.picBigUrl = picBigUrl;
    }
    
    public String getPrevPicBigUrl() {
        return this.prevPicBigUrl;
    }
    
    public String getPrevPicSquareUrl() {
        return this.prevPicSquareUrl;
    }
}
