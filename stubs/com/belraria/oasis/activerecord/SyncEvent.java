/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * SyncEvent: a row of a class changed or deleted between two modification numbers.
 */
package com.belraria.oasis.activerecord;

public class SyncEvent {
	public enum Type {
		CHANGED, DELETED
	}

	public static class Record {
		private final long id;
		private final Type type;
		private final boolean syncChange;

		Record(long id, Type type, boolean syncChange) {
			this.id = id;
			this.type = type;
			this.syncChange = syncChange;
		}

		public long getId() {
			return id;
		}

		public Type getType() {
			return type;
		}

		public boolean isSyncChange() {
			return syncChange;
		}
	}
}
