/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 */
package com.belraria.oasis.activerecord;

public class ActiveRecordException extends Exception {
	private static final long serialVersionUID = 1L;

	public ActiveRecordException(Throwable cause) {
		super(cause);
	}

	/** a failure in a record of class c */
	public ActiveRecordException(Class<?> c, Throwable cause) {
		super(c.getName() + ": " + cause, cause);
	}

	public ActiveRecordException(String message, Throwable cause) {
		super(message, cause);
	}
}
