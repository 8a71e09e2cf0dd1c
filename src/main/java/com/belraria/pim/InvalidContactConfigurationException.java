/*
 * Checked exception for an invalid contact configuration, built from nothing, a message or a
 * cause.
 */
package com.belraria.pim;

/**
 * Thrown when a contact configuration is invalid.
 */
public class InvalidContactConfigurationException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public InvalidContactConfigurationException()
	{
		super();
	}

	public InvalidContactConfigurationException(String reason)
	{
		super(reason);
	}

	/**
	 * Throwable's constructor sets the message to the cause's toString.
	 */
	public InvalidContactConfigurationException(Throwable t)
	{
		super(t);
	}
}
