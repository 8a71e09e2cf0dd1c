/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Annotation: the marker types of static fields named _sync_<field>, _readOnly_<field> and
 * _localized_secondary_<field>, and the Backup interface of records kept in backups.
 */
package com.belraria.oasis.activerecord;

public final class Annotation {
	private Annotation() {
	}

	/** the field is kept in the tombstone of a deleted row */
	public static final class _Sync {
	}

	/** the field is not set from client JSON, only on restore */
	public static final class _ReadOnly {
	}

	/** the column sorts with the device's localized collation (not used when hosted) */
	public static final class _LocalizedSecondary {
	}

	public interface Backup {
		long getBackupID();

		void setBackupID(long id);
	}
}
