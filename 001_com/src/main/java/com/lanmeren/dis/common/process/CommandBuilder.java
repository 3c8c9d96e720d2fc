/*
 * Builds single-string command lines that start, stop, reload the configuration of, or query the
 * status of a service jar in a separate JVM. The methods come in two families. The plain methods
 * write the java directory of this JVM and pass its java.ext.dirs on. The methods ending in 11
 * take the java path from getJavaPath, which quotes it, and pass no ext dirs. Every command
 * carries -Dserver.ip and -Dserver.port and ends with -jar, the jar name and an action flag
 * (-start, -stop, -reloadConfig or -status). The static javaExtDir is the only state the class
 * writes, and only getClasspath sets it.
 */
package com.lanmeren.dis.common.process;

import com.lanmeren.dis.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileFilter;

/**
 * 执行命令字符串的构造
 */
public class CommandBuilder {
    /**
     * A case-insensitive substring test, so any os.name that contains "windows" counts; only
     * getJavaPath reads this flag, to choose its quote character.
     */
    private static boolean isWindows = System.getProperty("os.name")
        .toLowerCase().indexOf("windows") != -1;
    
    /**
     * Holds the last classpath entry whose text contains "ext", as set by getClasspath; it stays
     * empty until that method runs.
     */
    private static String javaExtDir = "";

    /**
     * 获取当前运行的jvm的java执行程序路径
     * @param bEndSeparator
     *            是否使用/结尾
     * @return
     */
    private static String getJavaBin(boolean bEndSeparator) {
        // Uses the java.home of the running JVM, so the child runs on the same runtime; e.g. a
        // home of /opt/jdk with bEndSeparator true gives /opt/jdk/bin/ on Unix.
        String javahome = System.getProperty("java.home");
        String javabin = javahome + File.separator + "bin";
        if (bEndSeparator)
            javabin += File.separator;
        return javabin;
    }

    private static String getClasspath(String path, final String jarname,
    		String workPath) {
        String[] cpf;
        StringBuffer allCp = new StringBuffer();
        // The initial ";" is overwritten below: Windows keeps ";" and every other system uses ":",
        // which matches the platform's path separator.
        String delimiter = ";";
        if (System.getProperty("os.name").startsWith("Windows")) {
            delimiter = ";";
        } else {
            delimiter = ":";
        }
        cpf = path.split(delimiter);
        for(String cp : cpf) {
        	// Any entry that contains "ext" anywhere in its text is taken as the extension
        	// directory and kept out of the result.
        	if (cp.indexOf("ext") != -1) {
        		javaExtDir = cp;
        		continue;
        	}
        	File f = new File(cp);
        	// Only directories are expanded, into the files directly inside them whose names end
        	// in "jar"; plain file entries add nothing.
        	if (f.isDirectory()) {
        		File[] jarF = f.listFiles(new FileFilter() {
        			@Override
        			public boolean accept(File pathname) {
        				return pathname.getName().endsWith("jar");
        			}
        		});
        		for(File jar : jarF) {
        			allCp.append(jar.getPath()).append(delimiter);
        		}
        	}
        }
        // The workPath jar and the current directory always come last; e.g. workPath /srv and
        // a.jar on Unix make the result end with "/srv/a.jar:.".
        allCp.append(workPath).append(File.separator).append(jarname)
        	.append(delimiter);
        allCp.append(".");

        return allCp.toString();
    }

    /**
     * 生成java启动命令字符串
     * @param jarname
     * @param mainClass
     * @return
     */
    public final static String startJar(String jarname, String mainClass,
    		String workPath, String ip, String port, String parm) {
    	StringBuffer sb = new StringBuffer("");

    	// SERVICE_JAVA_HOME sets the java prefix. A non-empty value gives value/bin/, and null
    	// falls back to this JVM's bin directory. An empty value adds no directory, so plain java
    	// is found on the search path.
    	String javahome = PropertiesUtil.getSource("SERVICE_JAVA_HOME");
    	if (javahome != null) {
    		if (javahome.length() > 0) {
    			sb.append(javahome).append("/bin/");
    		}
    	} else {
    		sb.append(CommandBuilder.getJavaBin(true));
    	}
    	
    	sb.append("java ");
        // parm is inserted verbatim as JVM options; only the exact empty string skips it.
        if (!"".equals(parm)) {
            sb.append(parm).append(" ");
        }
        
        // These values are copied from this JVM's own system properties, so the child inherits the
        // ext dirs, server home, config dir, logback file, log dir, temp dir and jdbc dir; the
        // quotes keep paths that contain spaces as one argument.
        String extDir = System.getProperty("java.ext.dirs");
        sb.append("-Djava.ext.dirs=\"").append(extDir).append("\" ");
        sb.append("-Dcom.lanmeren.dis.server.home=\"")
        	.append(System.getProperty("com.lanmeren.dis.server.home")).append("\" ");
        sb.append("-Dcom.lanmeren.dis.server.config.dir=\"")
        	.append(System.getProperty("com.lanmeren.dis.server.config.dir"))
        	.append("\" ");
        sb.append("-Dlogback.configurationFile=\"")
        	.append(System.getProperty("logback.configurationFile"))
        	.append("\" ");
        sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
        sb.append("-Dlog.dir=\"").append(System.getProperty("log.dir"))
        	.append("\" ");
        // The application name is the jarname with ".jar" removed; e.g. dis-server.jar gives
        // -Dapplication.name=dis-server.
        sb.append("-Dapplication.name=").append(jarname.replace(".jar", ""))
        	.append(" ");
        sb.append("-Djava.io.tmpdir=\"")
        	.append(System.getProperty("java.io.tmpdir")).append("\" ");
        sb.append("-Djdbc.dir=\"").append(System.getProperty("jdbc.dir"))
        	.append("\" ");
        sb.append("-jar ");
        sb.append(jarname);
        sb.append(" ").append("-start");
        return sb.toString();
    }

    /**
     * Same as the seven-argument form with isAllIP false, so no -Dall.ip property is added.
     */
    public final static String startJar11(String jarname, String mainClass, 
    		String workPath, String ip, String port, String parm) {
    	return startJar11(jarname, mainClass, workPath, ip, port, parm, false);
    }
    
    public final static String startJar11(String jarname, String mainClass,
    		String workPath, String ip, String port, String parm,
    		boolean isAllIP) {
    	
        StringBuffer sb = new StringBuffer("");
        
        // getJavaPath already ends with a space, so the options follow it directly.
        sb.append(getJavaPath());
        if (!"".equals(parm)) {
            sb.append(parm).append(" ");
        }
        
        // The same jar is named twice, once as a Java agent and once as the main jar, each in
        // double quotes.
        sb.append("-javaagent:\"" + jarname).append("\" ");
        // The server home goes out under the shorter name dis.home, not the full property name
        // that startJar uses.
        sb.append("-Ddis.home=\"")
        	.append(System.getProperty("com.lanmeren.dis.server.home"))
        	.append("\" ");
        sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
        
        // -Dall.ip=true is added only when isAllIP is true; false leaves the property out
        // entirely.
        if (isAllIP) {
        	sb.append("-Dall.ip=true").append(" ");
        }
        
        sb.append("-jar \"");
        sb.append(jarname);
        sb.append("\" ").append("-start");
        return sb.toString();
    }
    
    /**
     * The stop, reload and status commands share one shape and differ only in the trailing flag;
     * these plain forms always use this JVM's bin directory and ignore SERVICE_JAVA_HOME.
     */
    public final static String stopJar(String jarname, String mainClass,
    		String workPath, String ip, String port) {
    	String extDir = System.getProperty("java.ext.dirs");
    	StringBuilder sb = new StringBuilder();
    	sb.append(CommandBuilder.getJavaBin(true));
    	sb.append("java ");
    	sb.append("-Djava.ext.dirs=\"").append(extDir).append("\" ");
    	sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
    	sb.append("-jar ");
    	sb.append(jarname);
    	sb.append(" ").append("-stop");
    	
    	return sb.toString();
    }
    
    /**
     * The 11 forms of stop, reload and status take the java path from getJavaPath and pass only ip
     * and port, with no ext dirs.
     */
    public final static String stopJar11(String jarname, String mainClass,
    		String workPath, String ip, String port) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getJavaPath());
    	sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
    	sb.append("-jar ");
    	sb.append(jarname);
    	sb.append(" ").append("-stop");
    	return sb.toString();
    }
    
    public final static String reloadConfigJar(String jarname, String mainClass,
    		String workPath, String ip, String port) {
    	String extDir = System.getProperty("java.ext.dirs");
    	StringBuilder sb = new StringBuilder();
    	sb.append(CommandBuilder.getJavaBin(true));
    	sb.append("java ");
    	sb.append("-Djava.ext.dirs=\"").append(extDir).append("\" ");
    	sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
    	sb.append("-jar ");
    	sb.append(jarname);
    	sb.append(" ").append("-reloadConfig");
    	
    	return sb.toString();
    }
    
    public final static String reloadConfigJar11(String jarname, String mainClass,
    		String workPath, String ip, String port) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getJavaPath());
    	sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
    	sb.append("-jar ");
    	sb.append(jarname);
    	sb.append(" ").append("-reloadConfig");
    	return sb.toString();
    }
    
    public final static String statusJar(String jarname, String mainClass,
    		String workPath, String ip, String port) {
    	String extDir = System.getProperty("java.ext.dirs");
    	StringBuilder sb = new StringBuilder();
    	sb.append(CommandBuilder.getJavaBin(true));
    	sb.append("java ");
    	sb.append("-Djava.ext.dirs=\"").append(extDir).append("\" ");
    	sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
    	sb.append("-jar ");
    	sb.append(jarname);
    	sb.append(" ").append("-status");
    	
    	return sb.toString();
    }
    
    public final static String statusJar11(String jarname, String mainClass,
    		String workPath, String ip, String port) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getJavaPath());
    	sb.append("-Dserver.ip=").append(ip).append(" ");
        sb.append("-Dserver.port=").append(port).append(" ");
    	sb.append("-jar ");
    	sb.append(jarname);
    	sb.append(" ").append("-status");
    	return sb.toString();
    }
    
    /**
     * A non-empty SERVICE_JAVA_HOME gives value/bin/java. An empty or null value falls back to
     * this JVM's bin, so unlike startJar an empty value does not drop the directory.
     */
    private static String getJavaPath() {
    	StringBuffer sb = new StringBuffer();
    	String javahome = PropertiesUtil.getSource("SERVICE_JAVA_HOME");
    	if (javahome != null) {
    		if (javahome.length() > 0) {
    			sb.append(javahome).append("/bin/");
    		} else {
    			sb.append(CommandBuilder.getJavaBin(true));
    		}
    	} else {
    		sb.append(CommandBuilder.getJavaBin(true));
    	}
    	sb.append("java");
    	
    	// Double quotes on Windows and single quotes elsewhere keep a path with spaces as one
    	// word; e.g. /opt/jdk on Unix yields '/opt/jdk/bin/java' followed by a space.
    	String quoted = "";
    	if (isWindows) {
    		quoted = "\"";
    	} else {
    		quoted = "'";
    	}
    	return quoted + sb.toString() + quoted + " ";
    }
}
