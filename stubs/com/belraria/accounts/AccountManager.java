/*
 * Stand-in for the accounts store (com.belraria.accounts), which is not in this repository.
 * AccountManager: finds accounts by tag, and the sync-service class of an account's type, which the
 * resource account-types.properties names (<domain>.<service>=<class>); accounts that an app owns are
 * CRUD services.
 */
package com.belraria.accounts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;

public final class AccountManager {
	private static final Properties types = new Properties();

	static {
		try (InputStream in = AccountManager.class.getResourceAsStream("account-types.properties")) {
			types.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("account-types.properties is missing", e);
		}
	}

	private AccountManager() {
	}

	public static Account findAccountByTagAndService(String tag, String service) throws ActiveRecordException {
		return ActiveRecord.findFirst(Sql.all(Account.class).where("accountTag = ?", tag));
	}

	public static AccountTypeService findAccountService(Account acct, String service, boolean enabledOnly)
			throws ActiveRecordException {
		String name = types.getProperty(acct.getAccountDomain() + "." + service);
		if (name != null) {
			try {
				return new AccountTypeService(Class.forName(name), false);
			} catch (ClassNotFoundException e) {
				throw new ActiveRecordException(e);
			}
		}
		return acct.getAppID() != null ? new AccountTypeService(null, true) : null;
	}

	/** makes an account, as the accounts service does for an app */
	public static Account createAccount(String tag, String appID, String domain, String name, boolean dataIsReadOnly)
			throws ActiveRecordException {
		Account a = new Account(tag, appID, domain, name, dataIsReadOnly);
		a.save();
		return a;
	}
}
