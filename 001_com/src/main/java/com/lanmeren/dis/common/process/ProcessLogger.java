/*
 * Logs a child process's output, keeping the first and last lines at info and moving the middle
 * lines down to debug.
 */
package com.lanmeren.dis.common.process;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 日志输出
 */
public class ProcessLogger {
    private static final Logger log = LoggerFactory.getLogger(ProcessLogger.class);
    /**
     * Defaults: the first 200 lines are logged at info, and the last 200 are held back and logged
     * at info at the end.
     */
    private int reserveHead = 200;
    private int reserveEnd = 200;
    
    public ProcessLogger() { }
    
    public ProcessLogger(int reserveHead, int reserveEnd) {
        this.reserveHead = reserveHead;
        this.reserveEnd = reserveEnd;
    }

    public void log(Process process) {
        Scanner scanner = new Scanner(process.getInputStream());
        List<String> lines = new LinkedList<String>();
        int i = 0;
        try {
            // Reads until the stream ends, so the call blocks until the process closes its output.
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (i < this.reserveHead) {
                    log.info(line);
                } else {
                    // After the head, lines go into a sliding buffer of at most reserveEnd lines;
                    // each oldest line that overflows is logged at debug at once.
                    lines.add(line);
                    if(lines.size() > this.reserveEnd) {
                        log.debug(lines.remove(0));
                    }
                }
                i++;
            }
        } catch(NoSuchElementException e) {
        } finally {
            scanner.close();
        }
        // With 200/200 and 500 lines, 100 middle lines went to debug, so with debug off a note
        // reports "skip 100 lines"; with debug on they have already been shown.
        if (!log.isDebugEnabled() && i > this.reserveHead + this.reserveEnd) {
            log.info("\n... skip " + (i - (this.reserveHead + this.reserveEnd)) + " lines ...\n");
        }
        for(String line : lines) {
            log.info(line);
        }
    }
}
