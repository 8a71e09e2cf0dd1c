/*
 * Stand-in for the accounts store (com.belraria.accounts), which is not in this repository.
 * SingletonAccount: the device's one account of a domain, found by its tag (the domain) or made.
 */
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordException;

public final class SingletonAccount {
	private SingletonAccount() {
	}

	public static Account get(String service, String domain) throws ActiveRecordException {
		Account a = AccountManager.findAccountByTagAndService(domain, service);
		return a != null ? a : AccountManager.createAccount(domain, null, domain, domain, false);
	}
}
