/*
 * Stand-in for the accounts store (com.belraria.accounts), which is not in this repository.
 * Credentials: the sign-in data of an account (none is kept here, only its backup id).
 */
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

public class Credentials extends ActiveRecordBase {
	private static final long serialVersionUID = 1L;

	static final Relationship<Account> accountRelationship = Relationship.belongsTo(Account.class);
	private Association.One<Account> account = belongsTo(Account.class);
	private long backupID;

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupID) {
		this.backupID = backupID;
	}
}
