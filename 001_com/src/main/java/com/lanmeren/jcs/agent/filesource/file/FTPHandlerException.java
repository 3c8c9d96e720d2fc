/*
 * Checked exception whose message describes a failed file-server operation.
 */
package com.lanmeren.jcs.agent.filesource.file;

public class FTPHandlerException extends Exception 
{
	private static final long serialVersionUID = -7198231328754454995L;
	
	public FTPHandlerException(String message) 
	{
		super(message);
	}

}
