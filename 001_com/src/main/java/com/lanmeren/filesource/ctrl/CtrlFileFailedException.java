package com.lanmeren.filesource.ctrl;

/**
 * This is the exception raised when any error if found during ctrl file
 * process.<br>
 * 
 */
public class CtrlFileFailedException extends Exception {

  public CtrlFileFailedException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying error as cause so its stack trace is not lost.
   */
  public CtrlFileFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
