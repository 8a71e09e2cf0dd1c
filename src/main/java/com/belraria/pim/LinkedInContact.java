package com.belraria.pim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class LinkedInContact extends RemoteContact
{
	private static final long serialVersionUID = 1L;
	
	public static final String CONTACT_LINKEDIN = "linkedin";
	
	private String picSquareUrl;

	public String status;    

	// Queued contact points, kept only in memory
	private transient List<ContactPoint> queuedContactPoints = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the current LinkedIn user's picSquareUrl suitable for fetching
	 */
	public String getPicSquareUrl() {
		return picSquareUrl;
	}

	/**
	 * Sets the current LinkedIn user's picSquareUrl, remembering the previous one.
	 */
	public void setPicSquareUrl(String url) {
		prevPicSquareUrl = picSquareUrl;
		picSquareUrl = url;
	}
	
	public String getPrevPicSquareUrl() {
		return prevPicSquareUrl;
	}
	// Previous picSquareUrl, so a changed avatar URL can be detected
	private transient String prevPicSquareUrl;
	
	public List<ContactPoint> getQueuedContactPoints() {
		return queuedContactPoints;
	}

	public void setQueuedContactPoints(List<ContactPoint> queuedContactPoints) {
		this.queuedContactPoints = queuedContactPoints;
	}

	public LinkedInContact()
	{
		super(CONTACT_LINKEDIN);
	}

	public LinkedInContact(ResultSet rs) throws SQLException
	{
		super(rs);
		picSquareUrl = rs.getString("picSquareUrl");
		prevPicSquareUrl = picSquareUrl;
	}

}
