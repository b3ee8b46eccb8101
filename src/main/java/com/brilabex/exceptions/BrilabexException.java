package com.brilabex.exceptions;

public class BrilabexException extends Exception
{
	/**
	 * Defaults are GENERAL and the empty string, so getCategory and getMessage never return null
	 * unless a setter passes null.
	 */
	private ExceptionCategory _category = ExceptionCategory.GENERAL;
	private String _message = "";
	
	public BrilabexException(){}	
	public BrilabexException(Exception innerException){}
	public BrilabexException(String message, ExceptionCategory category){ _message = message; _category = category;}
	public BrilabexException(String message, ExceptionCategory category, Exception innerException){}
	
	public enum ExceptionCategory 
	{
		/// <summary>
		/// Used for exceptions that could be any category.
		/// </summary>
	    	GENERAL,
	    /// <summary>
	    /// Used for exceptions that are the result of problems communicating with end point devices.
	    /// </summary>
	    	COMMUNICATION,
	    /// <summary>
	    /// Used for exceptions that represent Brilabex application specific errors
	    /// </summary>
	    	APPLICATION,
	    	SECURITY
	}
	/// <summary>
    /// Specifies the category of the exception.
    /// </summary>
	public ExceptionCategory getCategory()
	{
		return _category;
	}
	
	public void setCategory(ExceptionCategory value)
	{
		_category = value;
	}
	
	/**
	 * Overrides Throwable.getMessage and returns only _message, not the message held by the
	 * Exception superclass.
	 */
	public String getMessage()
	{
		return _message;
	}
	
	public void setMessage(String value)
	{
		_message = value;
	}
	
	
}
