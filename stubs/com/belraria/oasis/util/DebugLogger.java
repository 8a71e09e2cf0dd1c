/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 * DebugLogger: a java.util.logging logger of a class, printing through the root logger (standard error).
 */
package com.belraria.oasis.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugLogger extends Logger {
	public DebugLogger(Class<?> c) {
		this(c.getName());
	}

	protected DebugLogger(String name) {
		super(name, null);
		setParent(Logger.getLogger(""));
	}

	public void warning(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	public void log(String pattern, Object[] args) {
		log(Level.FINE, pattern, args);
	}
}
