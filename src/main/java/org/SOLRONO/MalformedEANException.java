package org.SOLRONO;

/**
 * A very simple Exception for the EAN package.
 *
 */
public class MalformedEANException extends Exception
{
	/**
	 * Thrown for a wrong length, a non-digit or a wrong key.
	 */
	public MalformedEANException(String message)
	{
		super(message);
	}
}
