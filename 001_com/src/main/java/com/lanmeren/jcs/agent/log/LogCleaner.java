/*
 * Housekeeping for the agent's log and temp folders. clean removes daily logs by the date in their
 * file name. cleanOut, cleanList and cleanXMLReplied remove files by last-modified age from fixed
 * subfolders of the temp path, and cleanFilter applies a built-in list of folder, pattern and age
 * rules. cleanOutputLog prunes dated folders four levels below the log path's task folder.
 * Settings are static fields read once at class load, except the two that cleanFilter reads on
 * each call. The cleaning passes return true whenever they complete and do not report failed
 * listings or deletions.
 */
package com.lanmeren.jcs.agent.log;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LogCleaner {

	private static String logDirectory = PropertyReader.getProperty("JCS_AGENT_LOG_PATH");
	private static String tmpDirectory = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");
	
	private static String xmlSubfolder = PropertyReader.getProperty("JCS_AGENT_FOLDER_XML");
	private static String outSubfolder = PropertyReader.getProperty("JCS_AGENT_FOLDER_OUTPUT");
	private static String lstSubfolder = PropertyReader.getProperty("JCS_AGENT_FOLDER_FILELIST");
	
	/**
	 * Retention in days for daily logs, also used by cleanOut, cleanList and cleanXMLReplied; a
	 * missing or non-numeric value turns those passes off.
	 */
	private static String maxFile =  PropertyReader.getProperty("HOUSEKEEP_SYSTEMLOG_DAY");	
	
    /**
     * Retention for dated task-output folders in cleanOutputLog, where it is raised to at least 3.
     */
    private static String maxJobFile =  PropertyReader.getProperty("HOUSEKEEP_OUTPUTLOG_DAY");	
	
	/**
	 * Orders files by path in reverse, so yyyyMMdd-named logs with one prefix come newest first.
	 */
	static class RevStrComp implements Comparator<File>
	{
		public int compare(final File fileA, final File fileB)
		{
			return fileB.compareTo(fileA);
		}
	}
	
	/**
	 * Deletes files in the log directory whose names start with filePrefix and whose embedded date
	 * is too old. Synchronized on the class, so calls for different prefixes run one at a time.
	 */
	public synchronized static boolean clean(final String filePrefix)
	{
	    boolean result = false;
	    
	    File logDirectory = new File(LogCleaner.logDirectory);
	    
	    FilenameFilter fnf = new FilenameFilter()
	    {
	        public boolean accept(File dir, String name)
	        {
	            return (name.startsWith(filePrefix));
	        }
	    };
	    
        // Null here, for a missing directory or a listing error, takes the else branch and still
        // counts as success.
        File files[] = logDirectory.listFiles(fnf);
	
        // -1 means no retention is set and skips deletion, and a configured -1 has the same
        // effect. With 0 the threshold is -1, so every dated file, today's included, is deleted.
        int mFile = -1;
		try
		{
			int no = Integer.parseInt(maxFile);
			mFile = no;
		}
		catch(NumberFormatException nfe)
		{
			mFile = -1;
		}    
	    
	    if ((mFile != -1) && (files != null))
	    {
	    	List<File> list = Arrays.asList(files);
			
			// Arrays.asList writes through to files, so the loop below also runs newest first; the
			// order does not change which files are deleted.
			Collections.sort(list, new RevStrComp());
			
			// Today at 00:00:00. Milliseconds are not cleared in either calendar, so the day
			// division below is rounded to the nearest whole day.
			Calendar ca = new GregorianCalendar();
			ca.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
			ca.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
			ca.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			ca.set(Calendar.HOUR_OF_DAY, 0);
			ca.set(Calendar.MINUTE, 0);
			ca.set(Calendar.SECOND, 0);
			
			
			for (File file : files) 
			{
				// Everything after the prefix must start with yyyyMMdd, e.g. prefix + yyyyMMdd +
				// ".log". A file with a shorter or non-numeric suffix is skipped.
				String date = file.getName().substring(filePrefix.length(), file.getName().length());
				int year, month, day;
				try
				{
					year = Integer.parseInt(date.substring(0, 4));
					month = Integer.parseInt(date.substring(4, 6));
					day = Integer.parseInt(date.substring(6, 8));
				}
				catch (RuntimeException e)
				{
					// Reached on StringIndexOutOfBoundsException for a short suffix or
					// NumberFormatException for non-digits.
					continue;
				}
				
				// The calendar is lenient, so an out-of-range month or day rolls over instead of
				// failing: month 13 becomes January of the next year.
				Calendar fileDate = new GregorianCalendar();
				fileDate.set(Calendar.YEAR, year);
				fileDate.set(Calendar.MONTH, month-1);
				fileDate.set(Calendar.DAY_OF_MONTH, day);
				fileDate.set(Calendar.HOUR_OF_DAY, 0);
				fileDate.set(Calendar.MINUTE, 0);
				fileDate.set(Calendar.SECOND, 0);

				// Trace line at level 3. Its quotient uses integer division, so it can show one
				// day less than the rounded value that the test below uses.
				JCSLog.log(3,LogCleaner.class, new StringBuilder()
				                    .append(file.getName())
				                    .append(">")
				                    .append(ca.getTimeInMillis())
				                    .append("-")
				                    .append(fileDate.getTimeInMillis())
				                    .append("=")
				                    .append(ca.getTimeInMillis() - fileDate.getTimeInMillis())
				                    .append("/")
				                    .append(86400000)
				                    .append("=")
				                    .append((ca.getTimeInMillis() - fileDate.getTimeInMillis()) / 86400000L)
				                    .append("=>")
				                    .append((ca.getTimeInMillis() - fileDate.getTimeInMillis()) / 86400000L > (mFile - 1))
				                    .toString());				
					    
			    // Keeps today and the previous mFile-1 days. With mFile 7, a file dated 7 days
			    // back gives 7 > 6 and is deleted, and one dated 6 days back is kept. Rounding
			    // also absorbs the one-hour shift across a daylight-saving change.
			    if (Math.round((ca.getTimeInMillis() - fileDate.getTimeInMillis()) / 86400000.0) > (mFile - 1))
			    {
			        file.delete();
			    }
			}
			result = true;
		}	
		else
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Deletes .xml files in the replied folder under the XML subfolder of the temp path once their
	 * last-modified age reaches the HOUSEKEEP_SYSTEMLOG_DAY retention. tmpDirectory must be set,
	 * because endsWith is called on it directly.
	 */
	public static boolean cleanXMLReplied()
	{
		//remove the XML files from the replied folder
		String dest = tmpDirectory;
		if (!dest.endsWith(System.getProperty("file.separator")))
		{
			dest += System.getProperty("file.separator");
		}				
        
		
		// The separator is added once above and again here, so the path has a doubled separator
		// before the subfolder.
		File repliedDirectory = new File(dest + System.getProperty("file.separator") + xmlSubfolder + System.getProperty("file.separator") + "replied");
        

        // A missing folder counts as success with nothing to do.
        if(!repliedDirectory.exists())
			return true;
		
        File files[] = repliedDirectory.listFiles();
	
		int mDay = -1;
        
		try
		{
			int no = Integer.parseInt(maxFile);
			mDay = no;
		}
		catch(NumberFormatException nfe)
		{
			mDay = -1;
		}            
		
		// Unlike clean, 0 is accepted here and deletes each .xml file whose age is zero or more
		// whole days.
		if ((mDay >= 0) && (files != null))
		{
			// A setting of 1 is raised to 2. Age is counted in whole elapsed 24-hour periods,
			// truncated. With mDay 2, a file 47 hours old gives 1 and is kept, and one 48 hours
			// old gives 2 > 1 and is deleted.
			if ((mDay > 0) && (mDay < 2))
			{
				mDay = 2;
			}
			int counter = 1;
			for (File file : files) 
			{
			    if(file.getName().endsWith(".xml")) {
			        Calendar ca = Calendar.getInstance();
	                ca.setTimeInMillis(file.lastModified());
	                
	                Calendar caToday = Calendar.getInstance();
	                if (((caToday.getTimeInMillis() - ca.getTimeInMillis()) / 86400000L) > (mDay - 1))
	                {
	                    file.delete();
	                }
	                counter++;				    
			    }				
			}
			return true;
		}	
		else
		{
			return true;
		}
				
	}
	
	/**
	 * Applies four fixed rules, each "folder,pattern,days", joined with "<:>" and then parsed
	 * back. The rules cover the temp path itself with pattern "*", and its list, out and
	 * xml\replied subfolders with *.lst, *.out and *.xml. The day count comes from the property
	 * named maxFile and defaults to 3 when that property is missing or not a number.
	 */
	public static boolean cleanFilter() {
        String tmpPath = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");	    
        int logDay = 3;
        try
        {
            logDay = Integer.parseInt(PropertyReader.getProperty("maxFile"));
        }
        catch (Exception e) {
            ;
        }
        
        // The subfolder parts use backslashes. A comma inside tmpPath splits an entry into more
        // than three fields, and that entry is then skipped. A null tmpPath becomes the text
        // "null", which names a folder that does not exist.
        String LOGCLEAN_FILTER = 
                new StringBuilder()
                 .append(tmpPath).append(",").append("*,").append(logDay).append("<:>")
                 .append(tmpPath).append("\\list,").append("*.lst,").append(logDay).append("<:>")
                 .append(tmpPath).append("\\out,").append("*.out,").append(logDay).append("<:>")
                 .append(tmpPath).append("\\xml\\replied,").append("*.xml,").append(logDay).append("<:>")
                 .toString();                    
        
        long now = Calendar.getInstance().getTimeInMillis();        
        if ((LOGCLEAN_FILTER != null) && (LOGCLEAN_FILTER.length() >= 1))
        {
            // String.split drops the trailing empty piece left by the final "<:>", so four entries
            // are parsed.
            String[] strFilter = LOGCLEAN_FILTER.split("<:>");
            for (String filterEntry : strFilter)
            {
                String[] strOption = filterEntry.split(",");
                if ((strOption != null) && (strOption.length == 3) && (strOption[0] != null) && (strOption[0].length() >= 1))
                {
                    int intFileMaxDay = 0;
                    try
                    {
                        intFileMaxDay = Integer.parseInt(strOption[2]); 
                    }
                    catch (Exception e)
                    {
                        continue;
                    }
                    String strFolderName = "";
                    
                    if ((strFolderName == null) || (strFolderName.length() < 1))
                    {
                        strFolderName = strOption[0];
                    }
                    
                    // Folders whose names end in bin, lib or cfg are not cleaned.
                    if ((strFolderName.endsWith("bin") || strFolderName.endsWith("lib") || strFolderName.endsWith("cfg")))
                    {
                        //Don't delete main installed files
                        continue;
                    }

                    File filFolder = new File(strFolderName);
                    if ((!filFolder.exists()) || (!filFolder.isDirectory()))
                    {
                        continue;
                    }
                    File[] arrayFile = filFolder.listFiles(new FileTitleFilter(strOption[1]));
                    if (arrayFile != null)
                    {
                        for (File file : arrayFile)
                        {
                            // Names are matched by plain suffix with no dot, so names such as
                            // "fresh" are kept as well.
                            if (file.getName().endsWith("jar") || file.getName().endsWith("conf") || file.getName().endsWith("exe")
                                    || file.getName().endsWith("sh") || file.getName().endsWith("bat"))
                            {
                                //Don't delete main installed files
                                continue;
                            }
                            // Age is in milliseconds, and the L suffix makes the product a long so
                            // that large day counts do not overflow an int. With 3 days, a file
                            // must be older than 259,200,000 ms.
                            if ((now - file.lastModified()) > (intFileMaxDay*86400000L))
                            {
                                try
                                {
                                    file.delete();
                                }
                                catch (SecurityException se)
                                {
                                    ;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
	}	
	
	/**
	 * Same pass as cleanXMLReplied, for .lst files in the file-list subfolder of the temp path,
	 * with the same retention rules.
	 */
	public static boolean cleanList()
	{
		//remove the list files from the file list folder
		String dest = tmpDirectory;
		if (!dest.endsWith(System.getProperty("file.separator")))
		{
			dest += System.getProperty("file.separator");
		}				
		
		File outDirectory = new File(dest + System.getProperty("file.separator") + lstSubfolder);

        if(!outDirectory.exists())
			return true;
		
        File files[] = outDirectory.listFiles();
	
		int mDay = -1;
        
		try
		{
			int no = Integer.parseInt(maxFile);
			mDay = no;
		}
		catch(NumberFormatException nfe)
		{
			mDay = -1;
		}            
		
		if ((mDay >= 0) && (files != null))
		{
			if ((mDay > 0) && (mDay < 2))
			{
				mDay = 2;
			}
			int counter = 1;
			for (File file : files) 
			{
			    if(file.getName().endsWith(".lst")) {
			        Calendar ca = Calendar.getInstance();
	                ca.setTimeInMillis(file.lastModified());
	                
	                Calendar caToday = Calendar.getInstance();
	                if (((caToday.getTimeInMillis() - ca.getTimeInMillis()) / 86400000L) > (mDay - 1))
	                {
	                    file.delete();
	                }
	                counter++;				    
			    }
				
			}
			
			return true;
		}	
		else
		{
			return true;
		}
				
	}
	
	/**
	 * Same pass as cleanXMLReplied, for .out files in the output subfolder of the temp path.
	 */
	public static boolean cleanOut()
	{
		//remove the output files from the output folder
		String dest = tmpDirectory;
		if (!dest.endsWith(System.getProperty("file.separator")))
		{
			dest += System.getProperty("file.separator");
		}				
		
		File outDirectory = new File(dest + System.getProperty("file.separator") + outSubfolder);

        if(!outDirectory.exists())
			return true;
		
        File files[] = outDirectory.listFiles();
	
		int mDay = -1;
        
		try
		{
			int no = Integer.parseInt(maxFile);
			mDay = no;
		}
		catch(NumberFormatException nfe)
		{
			mDay = -1;
		}            
		
		if ((mDay >= 0) && (files != null))
		{
			if ((mDay > 0) && (mDay < 2))
			{
				mDay = 2;
			}
			int counter = 1;
			for (File file : files) 
			{
			    if(file.getName().endsWith(".out")) {
			        Calendar ca = Calendar.getInstance();
	                ca.setTimeInMillis(file.lastModified());
	                
	                Calendar caToday = Calendar.getInstance();
	                
	                if (((caToday.getTimeInMillis() - ca.getTimeInMillis()) / 86400000L) > (mDay - 1))
	                {
	                    file.delete();
	                }
	                counter++;				    
			    }
				
			}
			
			return true;
		}	
		else
		{
			return true;
		}				
			
	}
	
	/**
	 * Walks the log path's task folder three directory levels down. At the fourth level it
	 * deletes, with their contents, folders whose names have 13 characters, start with yyyyMMdd
	 * and carry a date older than the retention.
	 */
	public static boolean cleanOutputLog(){
	    int  mFile = 3;
	    try {
	        mFile = Integer.parseInt(maxJobFile);
	    }catch(NumberFormatException nfe) {
	        mFile = 3;
	    }
	    // Values under 3, including 0 and negatives, are raised to 3.
	    if(mFile < 3 ){
	        mFile = 3;
	    }
	    
	    String dest = logDirectory;	    
	    dest = SystemUtility.putSeperator(dest);
	    dest += "task";	    
	    File dirBussentity = new File(dest);
	    File folder_bussentity, folder_category, folder_job, folder_date;
	    File[] entityF, cateF, jobF, dateF;
	    String name;
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Today at local midnight with milliseconds cleared, so the comparison below is between
        // whole midnights.
        Calendar cal =  Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date d;
        String date;
        
        long offset = mFile * 86400000L;
        
	    if(dirBussentity.isDirectory()){
	        entityF = dirBussentity.listFiles();
	        if(entityF != null){
	            for(int i=0;i<entityF.length;i++){
	                folder_bussentity = entityF[i];
	                if(folder_bussentity.isDirectory()){
	                    cateF = folder_bussentity.listFiles();
	                    if(cateF != null){
	                        for(int j=0;j<cateF.length;j++){
	                            folder_category = cateF[j];
	                            if(folder_category.isDirectory()){
	                                jobF = folder_category.listFiles();
	                                if(jobF != null){
	                                    for(int k=0;k<jobF.length;k++){
	                                        folder_job = jobF[k];
	                                        if(folder_job.isDirectory()){
	                                            dateF = folder_job.listFiles();
	                                            if(dateF != null){
	                                                for(int l=0;l<dateF.length;l++){
	                                                    folder_date = dateF[l];
	                                                    if(folder_date.isDirectory()){
	                                                        name = folder_date.getName();
	                                                        // Only 13-character names are considered; other
	                                                        // folders at this level are left alone.
	                                                        if(name.length() == 13){
	                                                            date = name.substring(0,8);
	                                                            try {
                                                                    d = sdf.parse(date);
                                                                    
                                                                    // The comparison is strictly greater. With mFile 3,
                                                                    // a folder dated 4 days back is deleted and one
                                                                    // dated 3 days back is kept. An extra
                                                                    // daylight-saving hour in between can push the 3-day
                                                                    // case over.
                                                                    if(cal.getTimeInMillis() - d.getTime() > offset ){
                                                                        //delete folder_date
                                                                        deleteDir(folder_date);
                                                                    }
                                                                } catch (ParseException e) {
                                                                    // A date prefix that cannot be parsed is printed,
                                                                    // and the folder is kept.
                                                                    e.printStackTrace();
                                                                }	                                                            
	                                                        }
	                                                    }
	                                                }
	                                            }
	                                        }
	                                    }
    	                            }
    	                        }
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
	    return true;
	}
	
	/**
	 * Deletes depth first and stops at the first entry that cannot be listed or deleted, returning
	 * false and leaving the rest in place; a plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {	  
        if (dir.isDirectory()) {
            //get a list of the files in the directory
            String[] children = dir.list();
            // Null means the directory could not be listed.
            if(children == null){
                return false;
            }
    
             //delete each of the files in the directory
            for (int i=0; i < children.length; i++) {
                //create a temporary file object using the current file
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    //deletion failed
                    return false;
                }
            }
        }
    
        // The directory is now empty so delete it
       return dir.delete();
    }
}
