/*
 * Runs a JobScheduleService on a named daemon thread in the system thread group and exposes
 * lifecycle and status queries for it. start must come before isServiceRunning, isSuspended and
 * refreshService, because schedService stays null until start runs. stop interrupts the thread and
 * waits up to ten seconds for it to end before logging.
 */
package com.lanmeren.jcs.server.schedule;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class JobSchedule
    implements JCSThreadInterface
{
    private Thread schedulerThread;
    private JobScheduleService schedService;

    @Override
    public void start()
    {
        schedService = new JobScheduleService();
        schedulerThread = new Thread(ThreadHouse.systemThreadGroup, schedService);
        // A daemon thread does not keep the JVM running once the other threads have finished.
        schedulerThread.setDaemon(true);
        schedulerThread.setName("Job Scheduler");
        schedulerThread.start();
        JCSLog.logInfo(JobSchedule.class, "JCSServer Job Scheduling service started.");
    }      

    @Override
    public void stop()
    {
        if (schedulerThread != null)
        {
            schedulerThread.interrupt();
            // If the thread is still alive after the wait, stop returns anyway and still logs that
            // the service stopped. An interrupt during the wait is ignored.
            try { schedulerThread.join(10000); } catch (InterruptedException e) {} // Wait up to 10 seconds.
        }
        JCSLog.logInfo(JobSchedule.class, "JCSServer Job Scheduling service stopped.");
    }

    @Override
    public boolean isRunning()
    {
        if (schedulerThread == null)
            return false;
        else
            return schedulerThread.isAlive();
    }

    public boolean isServiceRunning()
    {
        // Returns the service's paused flag, which isSuspended also forwards.
        return schedService.isPaused();
    }

    public void refreshService()
    {
        // Delegates to the service's requestBatch, so start must have run first.
        schedService.requestBatch();
    }

    public boolean isAlive()
    {
        return isRunning();
    }

    /** Whether the scheduling service has paused (the suspend commands wait for it). */
    public boolean isSuspended()
    {
        return isServiceRunning();
    }}
