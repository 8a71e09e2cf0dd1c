/*
 * Runs the contacts default-data setup twice after TestBus.open() and expects the account tagged
 * local to hold exactly one folder and to be the default account in the contact prefs.
 */
package com.belraria.contacts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.belraria.TestBus;
import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.pim.ContactsPrefs;

public class SetupDefaultDataTest {
	@Test
	public void setsUpTheLocalAccountOnAnEmptyDatabase() throws Exception {
		TestBus.open();
		ContactsService.setupDefaultData();
		// The second call must change nothing: the folder count checked below is still 1.
		ContactsService.setupDefaultData();
		Account local = AccountManager.findAccountByTagAndService("local", "CONTACTS");
		assertEquals(1, local.getFolder().getCount());
		assertEquals(local.getId(), ContactsPrefs.getInstance().getDefaultAccountId());
	}
}
