/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Migration: handed to a class's static handleMigration when its stored version is older.
 */
package com.belraria.oasis.activerecord;

public class Migration<T> {
	private final Database db;
	final Class<?> recordClass;
	private final long oldVersion;

	Migration(Database db, Class<?> recordClass, long oldVersion) {
		this.db = db;
		this.recordClass = recordClass;
		this.oldVersion = oldVersion;
	}

	public long getOldVersion() {
		return oldVersion;
	}

	public Database getDatabase() {
		return db;
	}
}
