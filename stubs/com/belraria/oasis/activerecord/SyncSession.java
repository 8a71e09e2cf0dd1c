/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * SyncSession: reads the changes of a class for one SyncService. Rows written after setSyncChange(true)
 * are sync changes; deleted rows are read from the <table>_sync_delete tombstones.
 */
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public class SyncSession {
	private final SyncService service;

	private SyncSession(SyncService service) {
		this.service = service;
	}

	public static SyncSession begin(SyncService s) throws ActiveRecordException {
		return new SyncSession(s);
	}

	public void end() throws ActiveRecordException {
	}

	private String key(Class<?> c) {
		return "sync:" + service.name + ":" + Meta.tableOf(c);
	}

	public long getLastSyncModificationNumber(Class<?> c) throws ActiveRecordException {
		return service.db.getState(key(c));
	}

	public void setLastSyncModificationNumber(Class<?> c, long n) throws ActiveRecordException {
		service.db.setState(key(c), n);
	}

	public long getCurrentModificationNumber() throws ActiveRecordException {
		return service.db.getState("modnum");
	}

	public List<SyncEvent.Record> getEvents(Class<?> c, long fromExclusive, long toInclusive) throws ActiveRecordException {
		service.db.ensure(c);
		String table = Meta.tableOf(c);
		List<SyncEvent.Record> l = new ArrayList<SyncEvent.Record>();
		for (SyncEvent.Type t : SyncEvent.Type.values()) {
			String from = t == SyncEvent.Type.CHANGED ? table : table + "_sync_delete";
			service.db.query("SELECT id, _sync_change FROM " + from + " WHERE _mod_num > ? AND _mod_num <= ? ORDER BY _mod_num",
					new Object[] { fromExclusive, toInclusive }, rs -> {
						while (rs.next()) {
							l.add(new SyncEvent.Record(rs.getLong(1), t, rs.getInt(2) != 0));
						}
						return null;
					});
		}
		return l;
	}

	public boolean readFields(Class<?> c, SyncEvent.Record ev, List<Attribute> attrs) throws ActiveRecordException {
		return service.db.query("SELECT * FROM " + Meta.tableOf(c) + "_sync_delete WHERE id = ?", new Object[] { ev.getId() },
				rs -> {
					if (!rs.next()) {
						return false;
					}
					for (Attribute a : attrs) {
						a.setValue(rs.getObject(a.getName()));
					}
					return true;
				});
	}
}
