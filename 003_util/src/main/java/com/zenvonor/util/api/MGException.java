package com.zenvonor.util.api;

/**
 * This class is the base class for all the exceptions thrown by the MediaGenerator API. 
 */
public class MGException extends Exception
{
	/**
	 * Creates a MGException.
	 */
	public MGException()
	{
		super();
	}
	/**
	 * Creates a MGException with a string description of the error.
	 */
	public MGException(String message)
	{
		super(message);
	}

    /**
     * Fixed serial id so serialized instances stay compatible while the class shape holds.
     */
    private static final long serialVersionUID = 1L;
}
