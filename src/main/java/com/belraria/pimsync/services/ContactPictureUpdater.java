/*
 * Single-method callback that makes a service call for one contact id.
 */
package com.belraria.pimsync.services;

public interface ContactPictureUpdater {
	public abstract void makeServiceCall(long contactId);


}
