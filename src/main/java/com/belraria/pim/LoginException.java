/*
 * A checked exception with no message or fields of its own.
 */
package com.belraria.pim;

public class LoginException extends Exception
{
	private static final long serialVersionUID = 1L;
}
