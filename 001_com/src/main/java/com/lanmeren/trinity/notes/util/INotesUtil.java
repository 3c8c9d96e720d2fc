/*
 * Contract for Notes/Domino access covering a connection test and the listing or description of
 * forms and views addressed by server name. The connection test declares no checked exception and
 * returns a string map, while every lookup declares Exception.
 */
package com.lanmeren.trinity.notes.util;

import java.util.List;
import java.util.Map;

public interface INotesUtil {
	public Map<String,String> testNotesConnection(String serverType,String serverName, String dominoServerHost, String dominoServerPort, String notesUID, String notesPWD);
	public List<Map<String, String>> getFormFields(String serverName, String formName) throws Exception;	
	public List<String> getFormAlias(String serverName, String alias) throws Exception;	
	public Map<String, String> getNotesViewDetail(String serverName, String viewName) throws Exception;	
	public List<String> getNotesViewNameList(String serverName) throws Exception;
	public List<String> getNotesFormNameList(String serverName) throws Exception;
}
