/*
 * Stops a task's process by one of two routes. With -pid, main kills the given process at once and
 * touches no lock file. Otherwise main finds the .lock file whose name starts with the task uid
 * and whose XML jobuid matches. It copies that file into the kill subdirectory with status stop,
 * deletes the original, waits for the recorded pid to exit, kills it if the wait fails, and
 * rewrites the copy with status killed. Static fields carry the parsed arguments and the matched
 * lock data between these steps, and each outcome ends the JVM with its own exit code.
 */
package com.lanmeren.trinity.jcs2.jcskill;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Trinity JCSKill program
 */
public class JCSKill {
   
    /**
     * Printed by printProgramVersion in the version banner.
     */
    private static final String BUILD_NUMBER = "20200616";
    
    /**
     * Option names are matched case-insensitively in parseArgument, so -PID and -pid select the
     * same option.
     */
    private static final String argTaskUid = "-taskuid";
    private static final String argJobUid = "-jobuid";
    private static final String argPid = "-pid";
    private static final String argWaitTime = "-waittime";
    private static final String argLockDir = "-lockdir";
    private static final String argEncoding = "-encoding";
    private static final String argHelp = "-help";
    private static final String argQuiet = "-quiet";
    private static final String argDebug = "-debug";
    
    /**
     * Set only by parseArgument; wherever the code tests !bArgumentQuiet || bArgumentDebug, -debug
     * overrides -quiet.
     */
    private static boolean bArgumentHelp = false;
    private static boolean bArgumentQuiet = false;
    private static boolean bArgumentDebug = false;
    
    /**
     * Handed to every IProcess created by waitForTaskStopped and killTask.
     */
    protected static String encoding = "utf8";
    protected static String taskUid = "";
    protected static String jobUid = "";
    /**
     * Kept as raw text; a non-empty value switches main to the direct-kill route and makes
     * -taskuid and -jobuid optional.
     */
    protected static String processId = "";
    /**
     * Seconds passed to IProcess.setWaitTime; parseArgument accepts any int, including zero or
     * negative values.
     */
    protected static int waitTime = 10;
    /**
     * Empty means main derives the lock directory from the working directory; dirKill is set to
     * dirLock plus the kill subdirectory.
     */
    protected static String dirLock = "";
    protected static String dirKill = "";
    /**
     * Holds only the file name, not a path; it is resolved against dirLock when deleting and
     * against dirKill when writing.
     */
    protected static String taskLockFile = "";
    
    /**
     * -1 means no usable pid; main and the helpers treat both -1 and 0 as nothing to wait for or
     * kill.
     */
    protected static int nPID = -1;
    
    /**
     * Filled by parseLockFile for the matching lock file and read by moveTaskLockFile and the
     * final writeKillLockFile call, so the kill file carries the same taskuid, jobuid, stepuid and
     * pid as the original.
     */
    protected static Map<String, String> mapOfLockInfo = new HashMap<String, String>();
    
    /**
     * Must be set before isWindowsOS or isLinuxOS is called; while empty, both return false and
     * the Unix implementation is chosen.
     */
    protected static String osname = "";
    
	/**
	 * Exit codes: 10 bad arguments or non-numeric -pid, 0 help or success, 3 interrupted wait or
	 * kill, 9 lock directory missing or kill directory not creatable, 1 no matching lock file, 2
	 * lock file could not be moved.
	 */
	public static void main(String[] args) {
        // Read first because the OS checks in waitForTaskStopped and killTask depend on it.
        osname = System.getProperty("os.name");

        if (!parseArgument(args)) {
            // parseArgument prints the reason itself, except for the missing-uid errors when
            // -quiet is set.
            System.exit(10);
        }
        
        if (bArgumentHelp) {
            printProgramVersion();
            printSyntax();
            System.exit(0);
        }
        
        // Direct-kill route: the lock directory is never consulted, and the process is killed
        // without any waiting period.
        if (!processId.equals("")) {
            //kill the process id
            try {
                nPID = Integer.parseInt(processId);
            } catch (NumberFormatException e) {
                // A non-numeric pid ends with 10 and prints nothing, even without -quiet.
                System.exit(10);
            }
            
            try {
                // -pid 0 or -pid -1 kills nothing and still exits with 0.
                if (nPID != -1 && nPID != 0) {
                    killTask(nPID);
                }
            } catch (InterruptedException e) {
                if (!bArgumentQuiet || bArgumentDebug) {
                    e.printStackTrace();
                }
                if (bArgumentDebug) {
                    System.out.println("JCSKill exit with 3.");   //exception error
                }
                System.exit(3);
            }
            
            if (bArgumentDebug) {
                System.out.println("JCSKill exit with 0.");
            }
            System.exit(0);
        }
        
        // lock directory is under JCSAgent , it's located in $JCSAgent/lock directory
        if (dirLock.equals("")) {
            // user.dir is the working directory, so a working directory of /opt/agent/bin gives
            // the default /opt/agent/lock.
            String path = getProgramPath();
            Path pathBin = Paths.get(path);
            Path pathJCSAgent = pathBin.getParent();
            
            dirLock = pathJCSAgent.toFile().getAbsolutePath() + File.separator + "lock";
        }
        
        // If lock directory does not exist, it may mean never run this agent.
        Path pathLock = Paths.get(dirLock);
        // This message and exit 9 happen even in quiet mode.
        if (!Files.exists(pathLock)) {
            System.out.println("There is no lock directory '" + dirLock + "'");
            System.exit(9);
        }
        
        // we should make sure kill directory are existed.
        dirKill = dirLock + File.separator + "kill";
        Path pathKill = Paths.get(dirKill);
        // Files.createDirectory makes only the last level, which suffices because the lock
        // directory was just confirmed to exist; every catch branch ends with exit 9.
        if (!Files.exists(pathKill)) {
            try {
                Files.createDirectory(pathKill);
            } catch (FileAlreadyExistsException e) {
                System.out.println("Create kill directory failed '" + dirKill + "'");
                e.printStackTrace();
                System.exit(9);
            } catch (IOException e) {
                System.out.println("Create kill directory failed '" + dirKill + "'");
                e.printStackTrace();
                System.exit(9);
            } catch (Exception e) {
                System.out.println("Create kill directory failed '" + dirKill + "'");
                e.printStackTrace();
                System.exit(9);
            }
        }

        if (!bArgumentQuiet || bArgumentDebug) {
            printProgramVersion();
        }
        if (bArgumentDebug) {
            System.out.println("OSName=" + osname);
        }

        
        // Now find the task lock file.
        taskLockFile = findTaskLockFileName(dirLock);
        // findTaskLockFileName returns non-null only after parseLockFile accepted that file, so
        // mapOfLockInfo now holds that file's values.
        if (taskLockFile != null) {
            String pid = mapOfLockInfo.get("pid");
            // A missing, empty or non-numeric pid leaves nPID at -1; the lock file is still moved,
            // but no wait or kill follows.
            if (pid != null && !pid.equals("")) {
                try {
                    nPID = Integer.parseInt(pid);
                } catch (NumberFormatException e) {
                    nPID = -1;
                }
            } else {
                nPID = -1;
            }
        } else {
            if (!bArgumentQuiet) {
                System.out.println("No matched lock file was found!");
            }
            
            if (bArgumentDebug) {
                System.out.println("JCSKill exit with 1.");
            }
            System.exit(1);
        }
        
        // write a kill lock file and remove the lock file
        // sign the task will be killed.
        if (bArgumentDebug) {
            System.out.println("Move lock file '" + taskLockFile + "' to " + dirKill + " directory.");
        }
        // The stop copy is written before the original is deleted; if either step fails, the task
        // is neither waited on nor killed.
        if (!moveTaskLockFile(taskLockFile, dirLock, dirKill)) {
            if (bArgumentDebug) {
                System.out.println("JCSKill exit with 2.");
            }
            System.exit(2);
        }
        
        // Now try to wait the user task's process exit, 
        // If the wait time is over or there are exception error, we should kill this process.
        try {
            // A task that exits within the wait time is not killed, but the kill copy is still
            // rewritten with status killed.
            if (nPID != -1 && nPID != 0) {
                if (!waitForTaskStopped(nPID)) {
                    // killTask does not rethrow ProcessException, so a failed kill also reaches
                    // the status rewrite below.
                    killTask(nPID);
                }
                // Rewrites the same file name in dirKill, replacing the stop content; the result
                // does not affect the exit code.
                if (!writeKillLockFile(dirKill, taskLockFile, "killed", mapOfLockInfo)) {
                    
                }
            }
        } catch (InterruptedException e) {
            if (!bArgumentQuiet || bArgumentDebug) {
                e.printStackTrace();
            }
            
            if (bArgumentDebug) {
                System.out.println("JCSKill exit with 3.");
            }
            System.exit(3);
        }
        
        if (bArgumentDebug) {
            System.out.println("JCSKill exit with 0.");
        }
        System.exit(0);
	}

	/**
	 * Walks args once. Options that take a value consume the next element, and a later repeat of
	 * an option overwrites the earlier value. Any token not starting with - fails at once, while
	 * unrecognised dash options are skipped. For example, -taskuid T1 -jobuid J1 -waittime 30 sets
	 * the three fields and returns true.
	 */
	protected static boolean parseArgument(String[] args) {
        for (int n = 0; n < args.length; n++) {
            String arg = args[n];
            if (!arg.startsWith("-")) {
                System.err.println("All arguments must be started with -.");
                System.err.flush();
                return false;
            }
            
            if (arg.equalsIgnoreCase(argTaskUid)) {
                // Advancing n keeps the value from being read again as an option; reaching the end
                // of args means the value is missing.
                ++n;
                if (n >= args.length) {
                    System.err.println("Argument " + argTaskUid + " need taskuid value.");
                    System.err.flush();
                    return false;
                }
                
                taskUid = args[n];
            } else if (arg.equalsIgnoreCase(argJobUid)) {
                ++n;
                if (n >= args.length) {
                    System.err.println("Argument " + argJobUid + " need jobuid value.");
                    System.err.flush();
                    return false;
                }
                
                jobUid = args[n];
            } else if (arg.equalsIgnoreCase(argPid)) {
                ++n;
                if (n >= args.length) {
                    System.err.println("Argument " + argPid + " need pid value.");
                    System.err.flush();
                    return false;
                }
                
                processId = args[n];
            } else if (arg.equalsIgnoreCase(argWaitTime)) {
                ++n;
                if (n >= args.length) {
                    System.err.println("Argument " + argWaitTime + " need time value in second.");
                    System.err.flush();
                    return false;
                }
                
                String wt = args[n];
                try {
                    // Integer.parseInt rejects text such as 10s or 1.5, which fails the whole
                    // parse.
                    waitTime = Integer.parseInt(wt);
                } catch (NumberFormatException e) {
                    System.err.println("Unable to convert waittime value.");
                    System.err.flush();
                    return false;
                }
            } else if (arg.equalsIgnoreCase(argLockDir)) {
                ++n;
                if (n >= args.length) {
                    System.err.println("Argument " + argLockDir + " need a directory name.");
                    System.err.flush();
                    return false;
                }
                
                dirLock = args[n];
            } else if (arg.equalsIgnoreCase(argEncoding)) {
                ++n;
                if (n >= args.length) {
                    System.err.println("Argument " + argEncoding + " need an encoding value.");
                    System.err.flush();
                    return false;
                }
                
                encoding = args[n];
            } else if (arg.equalsIgnoreCase(argHelp)) {
                bArgumentHelp = true;
            } else if (arg.equalsIgnoreCase(argQuiet)) {
                bArgumentQuiet = true;
            } else if (arg.equalsIgnoreCase(argDebug)) {
                bArgumentDebug = true;
            }
        }
        
        // Help skips the uid checks, so -help alone is accepted.
        if (bArgumentHelp) {
            return true;
        }
        
        // Without -pid both uids are required; with -pid neither is, and main's direct-kill route
        // ignores any uids given.
        if (taskUid.equals("") && processId.equals("")) {
            if (!bArgumentQuiet) {
                System.err.println("Argument Error! There is no " + argTaskUid + " argument.");
                System.err.flush();
            }
            return false;
        }
        
        if (jobUid.equals("") && processId.equals("")) {
            if (!bArgumentQuiet) {
                System.err.println("Argument Error! There is no " + argJobUid + " argument.");
                System.err.flush();
            }
            return false;
        }
        
        return true;
	}
	
	protected static void printProgramVersion() {
	    System.out.println("Trinity JCSKill Program, build: "+BUILD_NUMBER);
	}
	
	protected static void printSyntax() {
	    System.out.println("Syntax: java -jar jcskill.jar -taskuid <taskuid> -jobuid <jobuid>");
	    System.out.println("        [-pid <pid>] [-waittime <wiattime>] [-lockdir <lockdir>]");
	    System.out.println("        [-quiet] [-help] [-encoding <encoding>]");
        System.out.println("Argument:");
        System.out.println("   -taskuid  : Specify the task uid");
        System.out.println("   -jobuid   : Specify the job uid");
        System.out.println("   -pid      : Specify the process id to kill");
        System.out.println("   -waittime : The maxinum time to wait process to stopped. The unit is second.");
        System.out.println("               The default waittime is 10 seconds.");
        System.out.println("   -lockdir  : Specify the directory of lock file. If it's not specified,");
        System.out.println("               it will use current JCSAgent/lock.");
        System.out.println("   -quiet    : Running in quiet mode, will not show any message or exception.");
        System.out.println("   -help     : Show this syntax help.");
        System.out.println("   -encoding : The encoding to parse command's output.");
    }

    
    /**
     * Returns the JVM working directory, not the jar's location, so the default lock directory
     * depends on where the program is started.
     */
    protected static String getProgramPath() {
        String path = System.getProperty("user.dir");
        return path;
    }
    
    /**
     * Scans only the top level of lockdir for regular files ending in .lock whose names start with
     * taskUid, and returns the first one parseLockFile accepts, in directory-stream order. An I/O
     * error during the scan is printed and yields null, the same result as no match.
     */
    protected static String findTaskLockFileName(String lockdir) {
        Path pathLock = Paths.get(lockdir);
        
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {

            @Override
            public boolean accept(Path file) throws IOException {
                File f = file.toFile();
                return (f.isFile() && f.getName().endsWith(".lock"));
            }
        };
        
        String lockFile = null;
        try (DirectoryStream<Path> dstream = Files.newDirectoryStream(pathLock, filter)) {
            for (Path entry : dstream) {
                String s = entry.getFileName().toString();
                // Only a name prefix is compared here; parseLockFile then decides by the jobuid
                // inside the file.
                if (s.startsWith(taskUid)) {
                    // check the lock file, find associated jobUid
                    if (parseLockFile(entry)) {
                        lockFile = s;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return lockFile;
    }
    
    /**
     * Moves by writing then deleting: the kill copy with status stop is written from
     * mapOfLockInfo, and then the original is deleted. Returns false if the write fails, leaving
     * the original in place, or if the delete fails, leaving both files.
     */
    protected static boolean moveTaskLockFile(String lockfile, String fromDir, String toDir) {
        if (writeKillLockFile(toDir, lockfile, "stop", mapOfLockInfo)) {
            // remove lock file
            if (deleteLockFile(fromDir, lockfile)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Wait for the process to exit.
     * @param pid the process id
     * @return true if the process stopped within the wait time, false otherwise
     */
    protected static boolean waitForTaskStopped(int pid) throws InterruptedException {
        // main only calls this with other pids, because it checks for -1 and 0 itself.
        if (pid == -1 || pid == 0) {
            return false;
        }
        
        IProcess process = null;

        // Case-insensitive prefix checks on os.name; anything that is neither Windows nor Linux,
        // such as Mac OS X, gets ProcessUnix.
        if (isWindowsOS()) {
            process = new ProcessWindows();            
        } else if (isLinuxOS()) {
            process = new ProcessLinux();
        } else {
            process = new ProcessUnix();
        }

        // Encoding, debug flag and wait time are applied before the call that uses them.
        process.setEncoding(encoding);
        process.setDebug(bArgumentDebug);
        process.setWaitTime(waitTime);
        
        try {
            // A normal return counts as stopped within the wait; any ProcessException counts as
            // not stopped, and its message is discarded.
            process.waitProcess(pid);
            return true;
        } catch (ProcessException e) {
            return false;
        }
    }

    /**
     * Builds the same OS-specific IProcess as waitForTaskStopped and kills pid. A ProcessException
     * is printed regardless of -quiet and is not passed to the caller.
     */
    protected static void killTask(int pid) throws InterruptedException {
        if (pid == -1 || pid == 0) {
            return;
        }
        
        IProcess process = null;

        if (isWindowsOS()) {
            process = new ProcessWindows();            
        } else if (isLinuxOS()) {
            process = new ProcessLinux();
        } else {
            process = new ProcessUnix();
        }
        
        process.setEncoding(encoding);
        process.setDebug(bArgumentDebug);
        process.setWaitTime(waitTime);
        
        try {
            process.killProcess(pid);
        } catch (ProcessException e) {
            e.printStackTrace();
        }

        return;
    }
    
    protected static boolean isWindowsOS() {
        if (osname.toLowerCase().startsWith("windows")) {
            return true;
        }
        return false;
    }
    
    protected static boolean isLinuxOS() {
        if (osname.toLowerCase().startsWith("linux")) {
            return true;
        }
        return false;
    }
	
	/**
	 * Reads the file as UTF-8, parses it as XML and collects the taskuid, jobuid, stepuid, pid and
	 * status elements found anywhere under the root; a later duplicate overwrites an earlier one.
	 * The values reach mapOfLockInfo only when jobuid equals jobUid exactly, so a rejected file
	 * leaves the shared map empty.
	 */
	protected static boolean parseLockFile(Path lockfile) {
	    // Clearing first means a rejected candidate never leaves values from an earlier file
	    // behind.
	    mapOfLockInfo.clear();
	    
	    Map<String, String> lockMap = new HashMap<String, String>();
	    
	    try {
            StringBuilder sb = new StringBuilder();
            // readAllLines strips line terminators and they are rejoined with \n, so \r\n endings
            // become \n before parsing.
            for (String line : Files.readAllLines(lockfile, StandardCharsets.UTF_8)) {
                sb.append(line).append("\n");
            }
            String text = sb.toString();
            if (bArgumentDebug) {
                System.out.println(text);
            }
            
            Document doc = parseXML(text);
            if (doc == null) {
                return false;
            }
            // The * wildcard returns every descendant element in document order, not only direct
            // children, so nested elements with these names are read too.
            NodeList nlist = doc.getDocumentElement().getElementsByTagName("*");
            for (int i = 0; i < nlist.getLength(); i++) {
                Node node = nlist.item(i);
                String name = node.getNodeName();
                // getTextContent concatenates all text in the element's subtree.
                String value = node.getTextContent();
                
                if (bArgumentDebug) {
                    System.out.println(name + "=" + value);
                }

                if (name.equals("taskuid")) {
                    lockMap.put("taskuid", value);
                } else if (name.equals("jobuid")) {
                    lockMap.put("jobuid", value);
                } else if (name.equals("stepuid")) {
                    lockMap.put("stepuid", value);
                } else if (name.equals("pid")) {
                    lockMap.put("pid", value);
                } else if (name.equals("status")) {
                    lockMap.put("ststus", value);
                }
            }
            
        } catch (IOException e) {
            if (!bArgumentQuiet) {
                e.printStackTrace();
            }
            return false;
        }
        
        String jobuid = lockMap.get("jobuid");
        // Case-sensitive comparison; a file without a jobuid element is rejected.
        if (jobuid != null && jobuid.equals(jobUid)) {
            mapOfLockInfo.putAll(lockMap);
            return true;
        }
        
        return false;
    }

    /**
     * Returns the parsed Document, or null after printing the cause when the text is not
     * well-formed or the parser cannot be configured.
     */
    protected static Document parseXML(String xmlString) {
        // Text without a leading <? gets an XML 1.1 declaration, e.g. <xml>...</xml> becomes <?xml
        // version="1.1" encoding="UTF-8" ?><xml>...</xml>.
        if (!xmlString.startsWith("<?")) {
            xmlString = "<?xml version=\"1.1\" encoding=\"UTF-8\" ?>" + xmlString;
        }

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        DocumentBuilder b = null;
        Document doc = null;
        try {
            // do not resolve external entities or DTDs
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name belongs to the Apache parser; a factory that does not support any
            // of these features throws ParserConfigurationException, and parseXML then returns
            // null.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            b = f.newDocumentBuilder();
            doc = b.parse(new InputSource(new StringReader(xmlString)));
            return doc;
        } catch (SAXException e) {
            if (!bArgumentQuiet) {
                e.printStackTrace();
            }
            return null;
        } catch (IOException e) {
            if (!bArgumentQuiet || bArgumentDebug) {
                e.printStackTrace();
            }
            return null;
        } catch (ParserConfigurationException e) {
            if (!bArgumentQuiet) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Returns true when the file was deleted or was already absent, and false only when the delete
     * itself throws.
     */
    protected static boolean deleteLockFile(String dir, String lockfile) {
        Path filepath = Paths.get(dir, lockfile);
        if (Files.exists(filepath)) {
            try {
                Files.delete(filepath);
            } catch (IOException e) {
                if (!bArgumentQuiet || bArgumentDebug) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * write to kill directory
     */
    protected static boolean writeKillLockFile(String killdir, String lockfile, String status, Map<String, String> map) {
        // Serialises the four map values plus status into a fixed <xml> layout and writes it to
        // killdir under the lock file's name, creating or truncating that file. A key absent from
        // map is written as the text null, e.g. <stepuid>null</stepuid>. Returns false after an
        // I/O error.
        StringBuilder sb = new StringBuilder();
        
        String taskuid = map.get("taskuid");
        String jobuid = map.get("jobuid");
        String stepuid = map.get("stepuid");
        String pid = map.get("pid");
        
        sb.append("<xml>\n");
        sb.append("   <taskuid>").append(taskuid).append("</taskuid>\n");
        sb.append("   <jobuid>").append(jobuid).append("</jobuid>\n");
        sb.append("   <stepuid>").append(stepuid).append("</stepuid>\n");
        sb.append("   <pid>").append(pid).append("</pid>\n");
        sb.append("   <status>").append(status).append("</status>\n");
        sb.append("</xml>\n");

        Path filepath = Paths.get(killdir, lockfile);
        try {
            Files.write(filepath, sb.toString().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException e) {
            if (!bArgumentQuiet || bArgumentDebug) {
                e.printStackTrace();
            }
            return false;
        }
        return true;        
    }

    
}
