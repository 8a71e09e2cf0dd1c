/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * SyncService: a named change tracker, whose state is kept in the database.
 */
package com.belraria.oasis.activerecord;

public class SyncService {
	final Database db;
	final String name;

	private SyncService(Database db, String name) {
		this.db = db;
		this.name = name;
	}

	public static SyncService getSyncService(Database db, String name) throws ActiveRecordException {
		return new SyncService(db, name);
	}
}
