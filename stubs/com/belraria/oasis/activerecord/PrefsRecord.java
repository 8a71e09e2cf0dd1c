/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * PrefsRecord: a record of which one row is kept per class.
 */
package com.belraria.oasis.activerecord;

public abstract class PrefsRecord extends ActiveRecordBase implements Annotation.Backup {
	private static final long serialVersionUID = 1L;

	private long backupID;

	public static PrefsRecord get(Class<? extends PrefsRecord> c) throws ActiveRecordException {
		PrefsRecord r = ActiveRecord.findFirst(Sql.all(c));
		if (r == null) {
			try {
				r = (PrefsRecord) Meta.newInstance(c);
			} catch (Exception e) {
				throw new ActiveRecordException(e);
			}
			r.save();
		}
		return r;
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long id) {
		backupID = id;
	}
}
