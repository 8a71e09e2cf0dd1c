/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * Event: a database change event.
 */
package com.belraria.oasis.activerecord;

public class Event {
	public enum Type {
		DELETED, CLASS_REFRESH_NEEDED
	}

	private final Type type;
	private final Class<?> recordClass;
	private final Object description;

	Event(Type type, Class<?> recordClass, Object description) {
		this.type = type;
		this.recordClass = recordClass;
		this.description = description;
	}

	public Type getType() {
		return type;
	}

	public Class<?> getRecordClass() {
		return recordClass;
	}

	public Object getDescription() {
		return description;
	}
}
