/*
 * Stand-in for the accounts store (com.belraria.accounts), which is not in this repository.
 * ActiveRecordFolder: a folder of an account (the table root of ContactSet).
 */
package com.belraria.accounts;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

public class ActiveRecordFolder extends ActiveRecordBase {
	private static final long serialVersionUID = 1L;

	public static final Relationship<Account> accountRelationship = Relationship.belongsTo(Account.class);
	public Association.One<Account> account = belongsTo(accountRelationship);
	protected String dataType;
	protected String name;
	public boolean isReadOnly;
	protected String syncKey;
	private long backupID;

	public ActiveRecordFolder() {
	}

	public ActiveRecordFolder(ResultSet rs) throws SQLException {
		dataType = rs.getString("dataType");
		name = rs.getString("name");
		isReadOnly = rs.getBoolean("isReadOnly");
		syncKey = rs.getString("syncKey");
		backupID = rs.getLong("backupID");
	}

	public Account getAccount() throws ActiveRecordException {
		return account.get();
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupID) {
		this.backupID = backupID;
	}
}
