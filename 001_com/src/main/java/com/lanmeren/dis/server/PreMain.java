/*
 * Runs as a Java agent before the server's main method and puts the server's jars on the system
 * class loader search path through Instrumentation. The library root comes from dis.lib, or else
 * from dis.home with lib appended, and the process exits with status 2 when neither is set. Jars
 * are then appended from the app, common, core and service subfolders in that order, which fixes
 * their order in the search path.
 */
package com.lanmeren.dis.server;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

public class PreMain
{
    public static void premain(String args, Instrumentation inst)
    {
        String homeDir = System.getProperty("dis.home");
        String libDir = System.getProperty("dis.lib");
        // dis.lib takes precedence; e.g. only -Ddis.home=/opt/dis gives /opt/dis/lib, and jars are
        // then read from /opt/dis/lib/app and the other subfolders.
        if(libDir == null || libDir.equals("")) {
            if (homeDir == null || homeDir.equals("")) {
                System.out.println("Unknown DIS LIB directory, please specify the -Ddis.home= or -Ddis.lib= in order to run DISServer.");
                System.exit(2);
            }
            libDir = homeDir + File.separator + "lib";
        }

        String java_home = System.getProperty("java.home");
        String java_version = System.getProperty("java.version");
        String user_dir = System.getProperty("user.dir");
        String user_home = System.getProperty("user.home");

        System.out.println("[DISServer] java.home=" + java_home);
        System.out.println("[DISServer] java.version=" + java_version);
        System.out.println("[DISServer] user_dir=" + user_dir);
        System.out.println("[DISServer] user_home=" + user_home);
        System.out.println("[DISServer] homeDir=" + homeDir);
        System.out.println("[DISServer] libDir=" + libDir);

        try
        {
            // An IOException is printed and the agent returns, so the JVM still goes on to the
            // main method.
            loadLibraries(libDir, inst);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void loadLibraries(String libDir, Instrumentation inst) throws IOException
    {
        if(libDir == null || libDir.equals(""))
        {
            System.out.println("Unknown DIS LIB directory, please specify the directory in order to run DISServer.");
            System.exit(2);
        }

        loadJarFiles(libDir + File.separator + "app", inst);
        loadJarFiles(libDir + File.separator + "common", inst);
        loadJarFiles(libDir + File.separator + "core", inst);
        loadJarFiles(libDir + File.separator + "service", inst);
    }

    private static void loadJarFiles(String dir, Instrumentation inst) throws IOException
    {
        File f = new File(dir);
        // A missing subfolder is skipped silently, so any of the four may be absent.
        if(!f.exists()) return;
        String[] fileNameArray = f.list();
        if(fileNameArray != null && fileNameArray.length > 0)
        {
            for(int i=0; i<fileNameArray.length; i++)
            {
                String jarfile = fileNameArray[i].toLowerCase();
                if(jarfile.endsWith(".jar"))
                {
                    String fulljarfile = dir + File.separatorChar + fileNameArray[i];
                    JarFile jf = null;
                    try
                    {
                        jf = new JarFile(fulljarfile);
                    }
                    catch(IOException ioe)
                    {
                        // A file that cannot be opened as a jar is skipped without a message, and
                        // the remaining files are still processed.
                        continue;
                    }

                    try
                    {
                        inst.appendToSystemClassLoaderSearch(jf);
                    }
                    catch(Exception e)
                    {
                        // A failure to append is printed and the loop moves on to the next jar.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
