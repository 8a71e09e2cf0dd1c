/*
 * Extends the base contact sync service and reports SIMContact as its contact class.
 */
package com.belraria.contacts.sim;

import com.belraria.pim.Contact;
import com.belraria.pimsync.services.BaseContactSyncService;

public class SIMContactSaver extends BaseContactSyncService {

	public Class <? extends Contact> getContactClass(){
		return SIMContact.class;
	}

}
