/*
 * Runs a JobDispatcherService on a daemon thread named "Job Dispatcher" in
 * ThreadHouse.systemThreadGroup and reports whether that thread is alive. Pause requests and
 * pause-state queries are passed to the service, so start must run before them.
 */
package com.lanmeren.jcs.server.dispatcher;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class JobDispatcher implements JCSThreadInterface {

    private Thread th;
    private JobDispatcherService service;

    @Override
    public void start() {
        service = new JobDispatcherService();
        // As a daemon, this thread alone does not keep the JVM running.
        th = new Thread(ThreadHouse.systemThreadGroup, service);
        th.setDaemon(true);
        th.setName("Job Dispatcher");
        th.start();
        JCSLog.info(JobDispatcher.class,
                "JCSServer Job Dispatch service started.");
    }

    @Override
    public void stop() {
        if (th != null) {
            th.interrupt();
            try {
                // Interrupts the thread, then waits at most 10 seconds. If the thread is still
                // alive after that, the stop message is still logged and isRunning keeps returning
                // true.
                th.join(10000);
            } catch (InterruptedException ex) {
            }
        }
        JCSLog.info(JobDispatcher.class, "JCSServer Job Dispatch service stopped.");
    }

    @Override
    public boolean isRunning() {
        if (th == null)
            return false;
        else
            return th.isAlive();
    }

    public boolean isPaused() {
        return service.isPaused();
    }

    public void pause() {
        service.setFirstRun();
    }

    public boolean isSuspended() {
        return isPaused();
    }
}
