/*
 * Stand-in for the bus (com.belraria.luna), which is not in this repository.
 */
package com.belraria.luna;

public class LSException extends Exception {
	private static final long serialVersionUID = 1L;

	public LSException(String message) {
		super(message);
	}

	public LSException(String message, Throwable cause) {
		super(message, cause);
	}
}
