/*
 * Runs an external load program once per data file, each time writing a prepared script to its
 * standard input. exec() walks dataFileList, and prepareFastloadScript() replaces ${DATAFILE} and
 * ${ENDLOADING}; for every file but the last it also removes the final "END LOADING;" so the load
 * stays open for the next run. invokeFastload() starts the process with a stdout monitor whose
 * callback feeds log text to logParser, and the parser's totals keep adding up across runs. The
 * loop moves on to the next file only while the program exits with 4. At the end, outputLog
 * receives a record block built from those totals.
 */
package com.lanmeren.jcs.runner;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class RunnerFastloadScript extends AbstractJCSRunner implements StepNameTable {
    public String programPath = "cmd /c fastload.exe";
    private Pattern maskPattern = Pattern.compile(".*(?i)logon.*,.*");  // mask all lines contains 'logon'
    private BufferedWriter scriptBIn = null;
    /**
     * One parser serves every run of an exec() call, so its counts are totals over the whole file
     * list.
     */
    private LogParserFastload logParser = new LogParserFastload();

    public RunnerFastloadScript() {
        super();
    }

    public RunnerFastloadScript(String program) {
        programPath = program;
    }

    @Override
    public void setProgram(String program) {
        programPath = program;
    }

    @Override
    public int exec() throws Exception {

        // Only the record summary is appended to this buffer; the program's output goes to the
        // monitor and the parser.
        StringBuffer outputTemp = new StringBuffer();

        int fileCount = dataFileList.size();
        int file = 0;
        while (true) {
            String fastloadScript = null;
            // With no data files the script runs once, with ${DATAFILE} replaced by an empty
            // string and ${ENDLOADING} by "END LOADING;".
            if (fileCount == 0) {
                fastloadScript = prepareFastloadScript("", "END LOADING;");
            }
            else if (file == fileCount-1) {
                // Example with three files: index 2 is the last and gets "END LOADING;", while
                // indexes 0 and 1 take the branch below with an empty end-loading text.
                String dfile = dataFileList.get(file);
                fastloadScript = prepareFastloadScript(dfile, "END LOADING;");
            }
            else {
                String dfile = dataFileList.get(file);
                fastloadScript = prepareFastloadScript(dfile, "");
            }
            try {
                invokeFastload(fastloadScript);
            }
            catch (Exception e) {
                if (childProcess != null) childProcess.destroy();
                // If a later start fails, mstdout may still refer to the previous run's monitor,
                // which is joined here before the error log is built.
                if (mstdout != null) mstdout.t.join();
                outputLog = "Exception occured when calling invokeFastload()\n" + e.getMessage() + "\n" + outputTemp.toString();
                return -1;
            }
            try {
                // Closing stdin after the flushed script tells the program its input is complete.
                childProcess.getOutputStream().close();
                this.exitValue = childProcess.waitFor();
                mstdout.t.join();
            }
            catch (InterruptedException e) {
                childProcess.destroy();
                Thread.currentThread().interrupt();
                outputLog = e.getMessage() + "\n" + outputTemp.toString();
                return -1;
            }

            // go on with the next data file only while fastload exits with 4
            if (fileCount == 0 || file == fileCount-1 || exitValue != 4) {
                // Example: with two files, if the first run exits with 4 the second file is
                // loaded; any other code, or finishing the last file, ends the loop, and exec()
                // still returns 0 with the last code in exitValue.
                break;
            }

            file++;
        }

        // append record counts to the output log
        outputTemp.append("*****<record information>*****\n");
        // update and delete are always written as 0, and error3 carries the parser's duplicate-row
        // count.
        outputTemp.append("<record>\n");
        outputTemp.append("<read>"+logParser.total_read_count+"</read>\n");
        outputTemp.append("<insert>"+logParser.total_insert_count+"</insert>\n");
        outputTemp.append("<update>0</update>\n");
        outputTemp.append("<delete>0</delete>\n");
        outputTemp.append("<error1>"+logParser.total_errtab1_count+"</error1>\n");
        outputTemp.append("<error2>"+logParser.total_errtab2_count+"</error2>\n");
        outputTemp.append("<error3>"+logParser.total_duprow_count+"</error3>\n");
        outputTemp.append("</record>\n");

        outputLog = outputTemp.toString();

        return 0;
    }

    private String prepareFastloadScript(String dfile, String endloading) {
        StringBuffer floadscript = new StringBuffer();
        int scriptLength = script.length();
        for (int i = 0; i < scriptLength; i++) {
            char ch = script.charAt(i);
            // A '$' within the last three characters cannot open a named placeholder, so it is
            // copied as is.
            if (ch == '$' && i<scriptLength-3) {
                if (script.charAt(i+1) != '{') {
                    floadscript.append(ch);
                }
                else {
                    // Keeping the starting index lets the code tell afterwards whether a
                    // substitution moved i.
                    int start = i;
                    StringBuffer varName = new StringBuffer();
                    for (int j=i+2; j<scriptLength; j++) {
                        char vch = script.charAt(j);
                        if (vch == '}') {
                            String var = varName.toString();
                            if (var.equalsIgnoreCase("DATAFILE")) {
                                floadscript.append(dfile);
                                // i jumps to the closing brace, so the outer loop resumes just
                                // after the placeholder.
                                i = j;
                            }
                            else if (var.equalsIgnoreCase("ENDLOADING")) {
                                floadscript.append(endloading);
                                i = j;
                            }
                            else {
                                // unknown variable name: stop scanning, the outer loop copies the rest
                                break;
                            }
                        }
                        else {
                            varName.append(vch);
                        }
                    }
                    // When nothing was substituted (an unknown name or no closing brace), only the
                    // '$' is written here and the outer loop copies the rest as plain text, so
                    // "${X}" stays "${X}".
                    if (i == start) floadscript.append(ch);

                }
            }
            else {
                floadscript.append(ch);
            }
        }

        if (endloading.equals("")) {
            // not the last data file: remove the last "END LOADING;" statement
            // so the load can go on with the next file
            String tempstr = floadscript.toString().toUpperCase();
            // Searching an upper-cased copy makes the match case-insensitive, so "End Loading;" is
            // found too.
            int lastidx = tempstr.lastIndexOf("END LOADING;");
            // 12 is the length of "END LOADING;"; a script without it comes back unchanged.
            if (lastidx != -1) floadscript.replace(lastidx, lastidx+12,"");
        }

        return floadscript.toString();
    }

    private void invokeFastload(String fastloadScript) throws Exception {
        // The command is rebuilt on the shared ProcessBuilder for every data file.
        List<String> cmds = getProgramCmdList(programPath);
        pb.command(cmds);
        pb.redirectErrorStream(true);

        try {
            childProcess = pb.start();
            mprocess = new MonitorProcess("TeradataScriptRunner");
            ILogCallBack logcb = new ILogCallBack() {
                @Override
                public void callBack(String log) {
                    // Each piece of log text the monitor passes on is parsed and added to the
                    // running totals.
                    logParser.parseLog(log);
                }
            };
            OutputStream stdin = childProcess.getOutputStream();
            mstdout = new MonitorStdout(childProcess.getInputStream(), scriptEncoding);
            mstdout.setCallBack(logcb);
            mstdout.setMaskPattern(maskPattern); // set mask pattern
            mstdout.init();

            // write the fastload script to the process's stdin
            OutputStreamWriter osw;
            if (scriptEncoding != null && !scriptEncoding.equals("")) {
                osw = new OutputStreamWriter(stdin, scriptEncoding);
            }
            else {
                osw = new OutputStreamWriter(stdin);
            }
            scriptBIn = new BufferedWriter(osw);

            scriptBIn.write(fastloadScript);
            // The writer is not closed here; exec() closes the process stdin once the script has
            // been flushed.
            scriptBIn.flush();

        }
        catch (Throwable t) {
            // Wrapping any Throwable lets exec() handle start and write failures in the same
            // catch.
            throw new Exception(t);
        }
    }

    public static void main(String[] args) {
        RunnerFastloadScript fastload = new RunnerFastloadScript();
        String s =   ".LOGON tdhost.example/demo,YOUR_PASSWORD\n" +
                "DATABASE demo;\n" +
                "BEGIN LOADING demo.FLOAD_TEMP\n" +
                "ERRORFILES demo.FLOAD_TEMP_E1,\n" +
                "demo.FLOAD_TEMP_E2;\n" +
                "SET RECORD VARTEXT \"|\" DISPLAY_ERRORS NOSTOP;\n" +
                "DEFINE\n" +
                "C1       (VARCHAR(3),NULLIF=' ')\n" +
                ",C2       (VARCHAR(3),NULLIF=' ')\n" +
                ",C3       (VARCHAR(3),NULLIF=' ')\n" +
                "FILE=${DATAFILE};\n" +
                "RECORD 1;\n" +
                "INSERT INTO demo.FLOAD_TEMP(C1,C2,C3) VALUES (:C1,:C2,:C3);\n" +
                "End Loading;\n" +
                "LOGOFF;\n";
        fastload.setScript(s);
        Vector<String> dfilelist = new Vector<>();
        dfilelist.add("C:\\temp\\fload_data1.dat");
        fastload.setDataFile(dfilelist);
        try {
            fastload.exec();
            System.out.println("Exit Value=" + fastload.exitValue);
            System.out.println(fastload.outputLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
