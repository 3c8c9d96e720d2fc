/*
 * Checked exception declared by the rule parsing and expression building steps; it carries a
 * message, a cause or both.
 */
package com.lanmeren.trinity.dependency;

public class DepParseException extends Exception 
{
	private static final long serialVersionUID = -3266138471840231886L;

	public DepParseException (String msg)
  {
  	super (msg);
  }
  
  public DepParseException (Throwable t)
  {
  	super (t);
  }
  
  public DepParseException (String msg, Throwable t)
  {
  	super (msg, t);
  }
}
