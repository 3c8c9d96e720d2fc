/*
 * Runs an external command as a child process in the server's _service working directory,
 * optionally wrapped in a system shell and optionally on a new thread. Callers build the runner
 * with a command list, call useShell and useThread as needed, and then call start. useShell
 * rewrites the shared list in place, so it must come before start. Output, with stderr merged in,
 * is read to the end and logged at debug, after which the process is destroyed.
 */
package com.lanmeren.dis.common.process;

import com.lanmeren.dis.common.domain.ServerPath;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于执行系统命令的类
 */
public class ProcessRunner implements Runnable {
    private static final Logger _log = LoggerFactory.getLogger(ProcessRunner.class);
    /**
     * 要执行的系统命令
     */
    List<String> cmd;
    /**
     * 是否需要使用shell运行命令
     */
    boolean useShell = false;
    /**
     * 是否使用新的线程来运行命令
     */
    boolean useThread = false;
    /**
     * 构造函数,不运行命令字符串,请使用start函数
     * @param cmd 要执行的系统命令
     */
    public ProcessRunner(List<String> cmd) {
        // The list is kept, not copied; useShell later edits this same list, so it must be
        // mutable.
        this.cmd = cmd;
    }
    /**
     * 是否使用shell运行命令(windows/cmd，*nix/sh)
     * @return
     */
    public ProcessRunner useShell() {
        if(!this.useShell) {
            this.useShell = true;
            // The list is rewritten at once, and only on the first call, so a repeated useShell
            // does not wrap the command twice.
            execByShell(this.cmd);
        }
        return this;
    }
    
    public ProcessRunner useThread() {
        if(!this.useThread) {
            this.useThread = true;
        }
        return this;
    }
    /**
     * 开始运行命令
     */
    public void start() {
        if(useThread) {
            // The new runner shares the same cmd list, which is already shell-wrapped if useShell
            // ran, and its run executes on the new thread while start returns right away.
            ProcessRunner pr = new ProcessRunner(cmd);
            new Thread(pr).start();
        } else {
            run();
        }
    }
    /**
     * 运行命令
     */
    @Override
    public void run() {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder();
            // Merging stderr into stdout lets the single reader below drain both streams, so the
            // child cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            _log.info("Execute: " + getCmdString());
            _log.info("Directory: " + ServerPath.SERVER_WORK_PATH + "_service");
            // The working directory is SERVER_WORK_PATH with "_service" appended directly; no
            // separator is added.
            pb.directory(new File(ServerPath.SERVER_WORK_PATH + "_service"));
            pb.command(cmd);
            process = pb.start();
            
            Scanner scanner = new Scanner(process.getInputStream());
            while(scanner.hasNextLine()) {
                _log.debug(scanner.nextLine());
            }
            scanner.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(process != null) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (IOException e) {
                    // ignore it
                }
                // destroy also runs after a normal finish, ending any child that is still alive.
                process.destroy();
            }
        }
    }
    
    private String getCmdString() {
        StringBuffer sb = new StringBuffer();
        for(String str : this.cmd) {
            sb.append(str).append(" ");
        }
        return sb.toString();
    }
    /**
     * 使用shell执行命令
     * @param cmd 要执行的命令
     */
    private void execByShell(List<String> cmd) {
        String os = System.getProperty("os.name");
        String excmd, arg;
        // Old Windows versions use command.exe and other Windows versions use cmd.exe, both with
        // /C and with the original arguments kept as separate entries.
        if( os.equals("Windows 95") || os.equals("Windows 98") || os.equals("Windows ME")) {
            excmd = "command.exe";
            arg = "/C";
        } else if(os.startsWith("Windows")) {
            excmd = "cmd.exe";
            arg = "/C";
        } else {
            // sh -c takes the whole command as one string, so the parts are joined with spaces;
            // e.g. [java, -jar, a.jar] becomes [/bin/sh, -c, java -jar a.jar], while on Windows it
            // becomes [cmd.exe, /C, java, -jar, a.jar].
            excmd = "/bin/sh";
            arg = "-c";
            String script = String.join(" ", cmd);
            // clear and add need a mutable list; a fixed-size list throws
            // UnsupportedOperationException here.
            cmd.clear();
            cmd.add(script);
        }
        cmd.add(0, excmd);
        cmd.add(1, arg);
    }
}
