/*
 * Checked exception for sync failures, built from a message, a cause, or both.
 */
package com.belraria.pimsync.services;

public class FatalSyncException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FatalSyncException(Throwable e)
	{
		super(e);
	}
	public FatalSyncException(String s)
	{
		super(s);
	}
	public FatalSyncException(String s, Throwable t)
	{
		super(s, t);
	}
}
