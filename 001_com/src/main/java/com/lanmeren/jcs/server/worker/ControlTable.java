/*
 * Has no fields or behaviour beyond an empty no-argument constructor.
 */
package com.lanmeren.jcs.server.worker;

public class ControlTable {

	public ControlTable(){
	}
}
