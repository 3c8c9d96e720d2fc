/*
 * Declares a single takeover operation for a failover handler to implement.
 */
package com.lanmeren.jcs.server.redundant;

public interface JCSServerFailoverInterface
{
  public void takeover();
}
