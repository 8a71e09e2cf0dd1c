/*
 * Runs a sync for one account, returning a boolean or throwing on I/O, login or fatal sync
 * failure.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.pim.LoginException;

import java.io.IOException;

public interface PIMSyncEngine {

	public boolean sync(Account account) throws IOException, LoginException, FatalSyncException;
}
