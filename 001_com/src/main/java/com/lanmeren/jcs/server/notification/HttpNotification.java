/*
 * Starts the HTTP notification service on a named daemon thread in the system thread group, and
 * stops it only by interrupting that thread, without waiting. isRunning is false before start and
 * afterwards follows whether the thread is alive.
 */
package com.lanmeren.jcs.server.notification;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.threadgroup.ThreadHouse;
import com.lanmeren.jcs.server.utility.JCSThreadInterface;

public class HttpNotification implements JCSThreadInterface {
    private Thread worker;
    private HttpNotificationService service;
    @Override
    public void start() {
        service = new HttpNotificationService();
        worker = new Thread(ThreadHouse.systemThreadGroup,service);
        worker.setDaemon(true);
        worker.setName("Http Notification");
        worker.start();
        JCSLog.logInfo(getClass(), "JCSServer Http Notification service started.");
    }
    @Override
    public void stop() {
        if(worker != null ) {
            worker.interrupt();
        }
        JCSLog.logInfo(getClass(), "JCSServer Http Notification service stopped.");
    }
    @Override
    public boolean isRunning() {
        if(worker == null)
            return false;
        return worker.isAlive();
    }
}
