/*
 * Stand-in for the accounts store (com.belraria.accounts), which is not in this repository.
 * Account: an account, stored as a record; its folders (ContactSets) belong to it.
 */
package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Sql;

public class Account extends ActiveRecordBase {
	private static final long serialVersionUID = 1L;

	private String name;
	private String accountDomain;
	private String accountSpecificIcons;
	private String appID;
	private String accountTag;
	private boolean dataIsReadOnly;
	private long backupID;
	private Association.Many<ActiveRecordFolder> folders = hasMany(ActiveRecordFolder.class);

	public Account() {
	}

	Account(String accountTag, String appID, String accountDomain, String name, boolean dataIsReadOnly) {
		this.accountTag = accountTag;
		this.appID = appID;
		this.accountDomain = accountDomain;
		this.name = name;
		this.dataIsReadOnly = dataIsReadOnly;
	}

	public String getName() {
		return name;
	}

	public String getAccountDomain() {
		return accountDomain;
	}

	public String getAppID() {
		return appID;
	}

	public String getAccountTag() {
		return accountTag;
	}

	public boolean isDataIsReadOnly() {
		return dataIsReadOnly;
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupID) {
		this.backupID = backupID;
	}

	public Credentials getCredentials() throws ActiveRecordException {
		return ActiveRecord.findFirst(Sql.all(Credentials.class).where(Sql.whereIs(Credentials.accountRelationship, getId())));
	}

	public Association.Many<ActiveRecordFolder> getFolder() {
		return folders;
	}
}
