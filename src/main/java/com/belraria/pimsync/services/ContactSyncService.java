/*
 * Contact sync engine that names its Contact subclass and links an account to a contact within a
 * batch.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;

public interface ContactSyncService extends PIMSyncEngine {

	public boolean associateAccountWithContact(Batch b, Account account, Contact c);
	
	public Class<? extends Contact> getContactClass();
}
