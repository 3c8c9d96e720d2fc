/*
 * Checked exception built from a message; only code in this package can construct it.
 */
package com.lanmeren.trinity.dao.impl.dependency;

public class DependencySyntaxException extends Exception{

	private static final long serialVersionUID = 1L;
	
	DependencySyntaxException(String msg) {
        super(msg);
    }
}
