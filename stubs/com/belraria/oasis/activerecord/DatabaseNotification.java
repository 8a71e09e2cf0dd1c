/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * DatabaseNotification: the payload of an observer message.
 */
package com.belraria.oasis.activerecord;

import java.util.List;

public class DatabaseNotification {
	private final List<Event> events;

	public DatabaseNotification(List<Event> events) {
		this.events = events;
	}

	public List<Event> getEvents() {
		return events;
	}
}
