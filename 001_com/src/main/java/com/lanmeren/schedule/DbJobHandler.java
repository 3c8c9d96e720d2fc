/*
 * Polls the schedule table through the DAO every 60 seconds on its own thread and reconciles the
 * scheduler's jobs with the rows, with the run listener attached. It adds or rebuilds jobs first,
 * then deletes jobs whose rows are gone.
 */
package com.lanmeren.schedule;

import com.lanmeren.dis.dao.DisScheduleDao;
import com.lanmeren.dis.dao.dto.DisSchedule;
import com.lanmeren.dis.dao.impl.DisScheduleDaoImpl;

import java.util.List;

public class DbJobHandler extends JobHandler {
    private DisScheduleDao dao = new DisScheduleDaoImpl();

    public DbJobHandler() {
        super(DbJobHandler.class);
    }

    @Override
    public void start() {
        this.start(this);
    }

    @Override
    public void run() {
        List<DisSchedule> list = null;
        
        try {
            while ( true ) {
                list = null;
                
                try {
                    // A failed query only prints the stack trace. The list stays null, so this
                    // round leaves every registered job untouched.
                    list = dao.queryAll();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if ( list == null ) {
                    log.debug("Query job 0, not add job.");
                }
                else {
                    addJob(list, true);

                    removeJob(list);
                }

                if ( Thread.interrupted() || stop ) {
                    break;
                }

                Thread.sleep(60000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
