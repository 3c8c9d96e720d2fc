/*
 * Loads schedule definitions from a comma-separated text file, re-reads it every 60 seconds on its
 * own thread, and passes them to the shared JobHandler reconciliation with no run listener.
 * FileConfig turns each non-comment line into a DisSchedule. run passes that list to addJob and
 * then to removeJob. setConfigPath must be called before start, because run builds a File from
 * configPath on every round.
 */
package com.lanmeren.schedule;

import com.lanmeren.dis.dao.dto.DisSchedule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class FileJobHandler extends JobHandler {
    private String configPath;

    private static class FileConfig {
        /**
         * Missing or unreadable files yield null rather than an error.
         */
        private static List<String> readFile(File path) {
            String tmp = null;
            List<String> list = new ArrayList<String>();
            Reader reader = null;
            
            try {
                reader = new FileReader(path);
                BufferedReader bRead = new BufferedReader(reader);
                
                while((tmp=bRead.readLine()) != null) {
                    // A '#' at the start of the line or after whitespace begins a comment; blank lines are skipped.
                    tmp = tmp.replaceFirst("(^|\\s)#.*$", "");
                    // Kept lines are stored untrimmed; each field is trimmed later in
                    // getShcheduleJob.
                    if ( tmp.trim().length() > 0 ) {
                        list.add(tmp);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A null result, unlike an empty file, makes run log and skip the round, so
                // registered jobs survive a missing file.
                return null;
            }
            catch (IOException e) {
                return null;
            }
            finally {
                try {
                    if ( reader != null ) {
                        reader.close();
                    }
                }
                catch (IOException e) {
                }
            }
            
            return list;
        }
        
        public static List<DisSchedule> getShcheduleJob(File path) {
            List<DisSchedule> schdList = new ArrayList<DisSchedule>();
            List<String> list = readFile(path);            
            
            if ( list == null ) {
                return null;
            }
            
            for (String line : list) {
                // Splits into at most five parts: uuid, name, group, activate flag and a
                // remainder. The last comma in the remainder separates the cron text from the job
                // type. For example, "a1, Load, G, 1, 0 0 * * * ?;0 30 * * * ?, ETL" gives cron "0
                // 0 * * * ?;0 30 * * * ?" and type "ETL". A line with fewer than five fields, or
                // with no comma in the remainder, throws, and the exception ends run's loop.
                String[] value = line.split(",", 5);
                String rest = value[4];
                int typeIndex = rest.lastIndexOf(',');
                
                DisSchedule schd = new DisSchedule();
                schd.setScheduleuuid(value[0].trim());
                schd.setJobname(value[1].trim());
                schd.setJobgroup(value[2].trim());
                schd.setActivate(value[3].trim());
                schd.setCronexpression(rest.substring(0, typeIndex).trim());
                schd.setJobtype(rest.substring(typeIndex + 1).trim());
                
                schdList.add(schd);
            }
            
            return schdList;
        }
    }
    
    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
    
    public FileJobHandler() {
        super(FileJobHandler.class);
    }

    @Override
    public void run() {
        List<DisSchedule> list = null;

        try {
            while ( true ) {
                list = null;

                // A null configPath throws NullPointerException from the File constructor, which
                // ends the loop through the outer catch.
                list = FileConfig.getShcheduleJob(new File(configPath));

                if ( list == null ) {
                    log.debug("Query job 0, not add job.");
                }
                else {
                    // No listener here, so runs are not recorded. An empty list deletes every
                    // registered job.
                    addJob(list, false);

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
    
    @Override
    public void start() {
        this.start(this);
    }
}
