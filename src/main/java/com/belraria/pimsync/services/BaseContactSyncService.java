/*
 * Links a contact to an account by pushing it onto the association of the account's default
 * contact set, creating that set in the account's folder first if none exists. The base sync does
 * nothing and returns false.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.LoginException;

import java.io.IOException;

public class BaseContactSyncService implements ContactSyncService {
	static final DebugLogger logger = new DebugLogger(BaseContactSyncService.class);

	public boolean associateAccountWithContact(Batch batch, Account account, Contact contact)
	{
		return associate(batch, account, contact);
	}
	
	static public boolean associate(Batch batch, Account account, Contact contact)
	{
		boolean result = false;

		try {
			// Record errors from finding, creating or pushing are logged as warnings and turn into
			// a false result instead of propagating.
			ContactSet set = generateDefaultSet(batch, account);
			set.getAssociation().push(batch, contact);
			result = true;			
		} catch (ActiveRecordException e) {
			logger.warning(e.getMessage());
		}
		return result;
	}
	
	static public ContactSet generateDefaultSet(Batch batch, Account account) throws ActiveRecordException
	{
		// The first ContactSet found in the folder counts as the default; if there is none, a new
		// one is pushed in the same batch.
		ContactSet set = ActiveRecord.findFirst(account.getFolder().sqlAll(ContactSet.class));
		if (null == set)
		{
			set = new ContactSet();
			account.getFolder().push(batch, set);
		}
		return set;
	}
	
	public boolean sync(Account savedAccount) throws IOException, FatalSyncException, LoginException {
		
		// Always reports false.
		return false;
	}

	public Class<? extends Contact> getContactClass() {
		
		return Contact.class;
	}

}
