/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * ServiceLogger: the logger of a bus service.
 */
package com.belraria.oasis.util;

public class ServiceLogger extends DebugLogger {
	public ServiceLogger(String name) {
		super(name);
	}
}
