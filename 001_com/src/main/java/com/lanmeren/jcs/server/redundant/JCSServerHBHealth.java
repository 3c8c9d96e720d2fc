/*
 * Records, in one shared instance, when the last heartbeat arrived and how many milliseconds have
 * passed since then. It also holds a flag that exempts the server from takeover checks.
 */
package com.lanmeren.jcs.server.redundant;

import com.lanmeren.jcs.server.log.JCSLog;

import java.util.Calendar;

public class JCSServerHBHealth
{
  private static JCSServerHBHealth instance = null;
  /**
   * Stays zero until the first heartbeat, so until then elapsed returns milliseconds since the
   * epoch.
   */
  private Long baseTime = 0L;
  private boolean longlife = false;

  public static JCSServerHBHealth getInstance()
  {
    return instance == null ? instance = new JCSServerHBHealth() : instance;
  }

  private JCSServerHBHealth(){}

  public void setLongLife(boolean islonglife)
  {
    this.longlife = islonglife;
    JCSLog.info(JCSServerHBHealth.class, this.longlife ? "Yes, I got longlife pill!" : "Ops, I lost my longlife pill.");
  }
  
  public boolean isLongLife()
  {
    return this.longlife;
  }
  
  public void setBaseTime(Long millis)
  {
    this.baseTime = millis;
  }
  
  public Long elapsedSince(Long time)
  {
     // For example, a base time of 10000 and a time of 13500 give 3500.
     return time.longValue() - this.baseTime.longValue();
  }

  public Long elapsed()
  {
    return this.elapsedSince(Calendar.getInstance().getTimeInMillis());
  }
}
