/*
 * Checked exception raised when a rule is run before it has been parsed, or when a date string
 * cannot be read as yyyy-MM-dd.
 */
package com.lanmeren.trinity.dependency;

public class DepExecuteException extends Exception 
{
	private static final long serialVersionUID = 1372374652355635725L;

	public DepExecuteException (String msg)
  {
  	super (msg);
  }
  
  public DepExecuteException (Throwable t) 
  {
  	super (t);
  }
  
  public DepExecuteException (String msg, Throwable t)
  {
  	super (msg, t);
  }
}
