/*
 * Moves the data files listed in a task's TrinityJCSXML into a target directory and records where
 * each file ended up. walk resolves the target through checkFolder, which replaces system date
 * variables, then domain variables, then puts relative paths under JCS_AGENT_DATA_PATH. For each
 * FileItem it moves the file by rename, or by copy and delete when rename fails, and writes the
 * returned directory back into the item. In automation file mode the first item's control file is
 * moved before its data file. When fsname_appendtaskuid is '1', the task uuid is added to or
 * removed from file names, depending on the action.
 */
package com.lanmeren.jcs.agent.file;

import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.FileItem;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.jcs.agent.utility.SystemDataGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;
import com.lanmeren.trinity.common.util.SystemVariableDrawer;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class FileMoveThread implements Runnable{
	TrinityJCSXML xml;
	private final String	DATAFILEPATH = PropertyReader.getProperty("JCS_AGENT_DATA_PATH");
	/**
	 * Any value other than 'true', ignoring case, turns automation file mode off, and so does a
	 * missing property.
	 */
	private boolean isAutomationFilemode = "true".equalsIgnoreCase(PropertyReader.getProperty("AUTOMATION_FILEMODE"));
	
	public FileMoveThread(TrinityJCSXML xml){
		this.xml = xml;
	}
	
	public String getFileDirectory(){
		return checkFolder(xml.getMovefiledir());
	}
	
	public TrinityJCSXML walk(){
		JCSLog.log(2, getClass(), "Task[" + xml.getTask_uuid() + "] started moving files.");
		List<FileItem> filelist = xml.getFileitem();
		// Only the exact string '1' turns on uuid naming.
		Boolean isAppendUid = "1".equals(xml.getFsname_appendtaskuid());
		
		String action = xml.getFilesource_action();
		String directory = SystemUtility.putSeperator(checkFolder(xml.getMovefiledir().trim()));
		int index = 0;
		for(FileItem item : filelist){
			if(isAutomationFilemode && index == 0){
				/*move the control file first*/
				String cfile = SystemUtility.putSeperator(item.getFileitem_filepath()) + item.getFileitem_controlfile();
				this.renameFile(cfile, item.getFileitem_filepath(), directory);
			}
			
			String file = SystemUtility.putSeperator(item.getFileitem_filepath()) + item.getFileitem_filename();
			String result = "";
			if(isAppendUid){
				//rename the file with task uid
				result = this.renameFileWithUID(file, item.getFileitem_filepath(), directory,action);
			}					
			else{
				//rename the file
				result = this.renameFile(file, item.getFileitem_filepath(), directory);
			}
				
			// The item path becomes the target directory on success, or stays the source directory
			// when the move did not happen.
			item.setFileitem_filepath(result);
			index ++;
		}
		JCSLog.log(2, getClass(), "Task[" + xml.getTask_uuid() + "] completed moving files.");
		return xml;
	}
	
	@Override
	public void run() {
		this.walk();

	}
	/**
	 * System variables are replaced before domain variables, so a placeholder that the system
	 * lookup leaves as it is can still be filled from the domain map.
	 */
	private String checkFolder(String fileDir){
		
		fileDir = replaceVariable(fileDir);
		fileDir = replaceDomainVariables(fileDir);
		
		// A path is taken as absolute when it starts with '\' or '/' or has ':' as its second
		// character, as in 'C:\in'; otherwise 'inbox' becomes the data path plus 'inbox'.
		if (!fileDir.startsWith("\\") && !fileDir.trim().startsWith("/") && !(fileDir.trim().indexOf(":")==1))
		{
			while (fileDir.startsWith("\\") || fileDir.startsWith("/"))
				fileDir = fileDir.substring(1,fileDir.length());

			fileDir = SystemUtility.putSeperator(DATAFILEPATH) + fileDir;
		}

		return fileDir;
	}
	
	private String replaceDomainVariables(String text)
	{
		//${variable}
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String,String> strPairs = new HashMap<String,String>();
		for (String str:StringPair)
		{
			if (str.indexOf("}") > -1)
			{
				String temp = "${" + str.substring(0, str.indexOf("}") + 1);
				strPairs.put(temp, temp);
			}
		}

		// 读取Domain Variable  update to String value
		HashMap<String,String> DomainMap = this.xml.getDomain_var();
		for (String ikey : strPairs.keySet())
		{
			String key = ikey.trim().substring(2, ikey.length()-1);
			
			// Placeholders with no domain value stay in the text as they are; with X mapped to
			// 'out', 'a${X}b' becomes 'aoutb'.
			if (DomainMap.get(key) != null)
				finalText = finalText.replace(ikey, DomainMap.get(key));
		}

		return finalText;
	}
	
	private String replaceVariable(String text)
	{
		Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar(this.xml.getTask_txdate());
		Calendar caPreTxDate = SystemDataGenerator.changeYYYYMMDD2Calendar(this.xml.getTask_pretxdate());
		//${variable}
		String[] StringPair = text.split("\\$\\{");
		String finalText = text;
		HashMap<String,String> strPairs = new HashMap<String,String>();
		//update to String value
		// 读取System Variable TURN String Value
		SystemVariableDrawer draw = new SystemVariableDrawer(ca,caPreTxDate);
		for (String str:StringPair)
		{
			if (str.indexOf("}") > -1)
			{
				// The name is upper-cased for the lookup, so '${txdate}' and '${TXDATE}' ask for
				// the same variable.
				String temp = "${" + str.substring(0, str.indexOf("}") + 1).toUpperCase();
				strPairs.put(temp, draw.getSystemVariables(temp));
			}
		}
		//当strPair 的Value中 发生相同文字表述（${} 与 $｛｝）的情况时
		for (String ikey : strPairs.keySet())
		{
			String key = ikey.trim().substring(2, ikey.length()-1);
			
			// A lookup result equal to the placeholder itself, ignoring case, means the name is
			// unknown, so the text is left alone; otherwise every spelling of it is replaced
			// case-insensitively.
			if (!(strPairs.get(ikey).equalsIgnoreCase(ikey)))
				finalText = finalText.replaceAll("\\$\\{(?i)"+key+"\\}", strPairs.get(ikey));
		}

		return finalText;
	}
	
	private String  renameFile(String file,String source,String dest) 
	{
		
		
		// Source and target are the same directory, so nothing moves.
		if ((new File(source).compareTo(new File(dest))) == 0)
			return source;
		File ifile = new File(file);
		
		if(ifile.exists() && ifile.isFile()){
			File destF = new File(dest,  ifile.getName());
			// An existing file of the same name at the target is deleted first; if it cannot be
			// deleted, the move is dropped and the source path is returned.
			if (destF.exists()){
				boolean bDel = destF.delete();
				if (!bDel)
					return source;
			}
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try{
				if(dest.endsWith(System.getProperty("file.separator")))
					dest = dest.substring(0,dest.length()-1);
				String newdest = new String(dest);
				File dir = new File(newdest);
				if(!dir.exists())
					dir.mkdirs();
				
				File destFile = new File(dest);
				if(!destFile.exists())
					destFile.mkdirs();
				
				String fileDest = SystemUtility.putSeperator(dest) + ifile.getName();
			
				// renameTo can fail, for example across file systems, in which case the bytes are
				// copied and the source is deleted only when both lengths match.
				boolean bRename = ifile.renameTo(new File(fileDest));
				if (!bRename)
				{
					// no rename, do copy and delete
					fis = new FileInputStream(ifile);
					byte[] buf = new byte[1024];
					fos = new FileOutputStream(fileDest);
					int len;
					while ((len=fis.read(buf)) > 0)
					{
						fos.write(buf, 0, len);
					}
					if(ifile.length()==destF.length())
						ifile.delete();
				}
			}catch(Exception e){
				JCSLog.error(SuperFile.class,e);
				return source;
			}finally{
				if (fis != null)
				{
					try { fis.close();}catch(IOException e){}
				}
				if (fos != null)
				{
					try { fos.close();}catch(IOException e){}
				}
						
			}
				
				
				
			// The returned path is the target directory with any trailing separator removed.
			return dest;
		}	
		return source;
	}
	
	private String  renameFileWithUID(String file,String source,String dest,String action)
	{
		
		if((new File(source).compareTo(new File(dest))) == 0)
		return source;
		
		File ifile = null;
		// On rerun the file saved with the uuid suffix by an earlier finish is preferred; if none
		// exists, the plain name is used.
		if("dorerun".equals(action)){
			ifile = new File(file + "." + this.xml.getTask_uuid());
			if(!(ifile.exists() && ifile.isFile())){
				ifile = new File(file);
			}
		}else{
			ifile = new File(file);
		}
		
		if(ifile.exists() && ifile.isFile()){
			File destF = null;
			if("dofinish".equals(action)){
				destF = new File(dest, ifile.getName()+"." + this.xml.getTask_uuid());
			}else{
				destF = new File(dest, ifile.getName());
			}
			if(destF.exists()){
				boolean bDel = destF.delete();
				if(!bDel)
					return source;
			}
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try{
				if(dest.endsWith(System.getProperty("file.separator")))
					dest = dest.substring(0,dest.length()-1);
				String newdest = new String(dest);
				File dir = new File(newdest);
				if(!dir.exists())
					dir.mkdirs();
				
				File destFile = new File(dest);
				if(!destFile.exists())
					destFile.mkdirs();
				
				String fileDest = "";
				// With file 'a.txt' and uuid 'T1', finish writes 'dest/a.txt.T1'; rerun of
				// 'a.txt.T1' writes 'dest/a.txt'; any other action keeps 'a.txt'.
				if("dofinish".equals(action)){
					fileDest = SystemUtility.putSeperator(dest) + ifile.getName() + "." + this.xml.getTask_uuid();
				}else if("dorerun".equals(action)){
					File tempFile = new File(file);
					fileDest = SystemUtility.putSeperator(dest) + tempFile.getName();
				}
				else{
					fileDest = SystemUtility.putSeperator(dest) + ifile.getName();
				}
			
				boolean bRename = ifile.renameTo(new File(fileDest));
				if(!bRename){
					// no rename, do copy and delete
					fis = new FileInputStream(ifile);
					byte[] buf = new byte[1024];
					fos = new FileOutputStream(fileDest);
					int len;
					while((len=fis.read(buf)) > 0){
						fos.write(buf, 0, len);
					}
					if(ifile.length()==new File(fileDest).length())
						ifile.delete();
				}
			}catch(Exception e){
				JCSLog.error(SuperFile.class,e);
				return source;
			}finally{
				if(fis != null){
					try { 
						fis.close();
					}catch(IOException e){}
				}
					
				if(fos != null){
					try { fos.close();}catch(IOException e){}
				}
			}
			return dest;
		}	
		return source;
	}

	
}
