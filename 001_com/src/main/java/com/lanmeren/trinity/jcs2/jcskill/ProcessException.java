/*
 * Checked exception thrown by IProcess wait and kill calls and caught by JCSKill.
 */
package com.lanmeren.trinity.jcs2.jcskill;

public class ProcessException extends Exception {

    private static final long serialVersionUID = -8061370755900682959L;
    
    public ProcessException() {
        super();
    }
    
    public ProcessException(String msg) {
        super(msg);
    }

}
