/*
 * Reads and writes data profiler handler rows in the dphandler table through a shared Persist
 * instance, mapping each row to DpHandler through the column list that DpHandler supplies. Besides
 * plain lookups, insert, update and delete, it answers whether a handler is still referenced,
 * either by a dpprofile row or inside the XML config of a folder handler, which callers can check
 * before deleting it.
 */
package com.lanmeren.dp.dao;

import com.lanmeren.common.xml.Item;
import com.lanmeren.dp.dto.DpHandler;
import com.lanmeren.dp.dto.DpProfile;
import com.lanmeren.dp.enums.DpInputType;

import java.util.List;

import net.sf.zalbetec.Persist;

/**
 * @description Some DB operation related to data profiler handler.
 * 
 * 
 */
public class DpHandlerDao {

	Persist persist;

	public DpHandlerDao(Persist persist) {
		this.persist = persist;
	}

	/** Get all data profiler handlers. */
	public List<DpHandler> getAllHandler() {
		String sql = "(select " + DpHandler.getAllColumnString
				+ " from dphandler order by handlerName asc) ";
		java.util.List<DpHandler> list = persist.readList(DpHandler.class, sql);
		return list;
	}

	/**
	 * Get the children of the handler through parent handler uid, folders first.
	 */
	public List<DpHandler> getChildrenHandler(String parentHandlerUid) {

		String sql_folder = "(select "
				+ DpHandler.getAllColumnString
				+ " from dphandler where parenthandleruid = ? and handlerType = 'FOLDER' order by handlerName asc)";
		String sql_handler = "(select "
				+ DpHandler.getAllColumnString
				+ " from dphandler where parenthandleruid = ? and handlerType <> 'FOLDER' order by handlerName asc) ";

		// Two ordered queries are used instead of one, so folders sorted by name come before the
		// other handlers sorted by name; the second result is appended to the list from the first.
		List<DpHandler> list = persist.readList(DpHandler.class, sql_folder,
				parentHandlerUid);
		list.addAll(persist.readList(DpHandler.class, sql_handler,
				parentHandlerUid));

		return list;
	}

	/** View the handler detailed info by the handleruid. */
	public DpHandler getHandlerByUid(String uid) {
		return persist.read(DpHandler.class, "SELECT "
				+ DpHandler.getAllColumnString + " FROM dphandler where handleruid= ?", uid);
	}

	public void deleteHandlerByUid (String uid){
		persist.executeUpdate("DELETE FROM dphandler WHERE handleruid= ?", uid);
	}

	public List<DpHandler> getHandlerByInput(DpInputType inputype) {
		// Matches on the enum constant's name, so the stored inputtype text must equal
		// DpInputType.name().
		return persist.readList(DpHandler.class, "select "
				+ DpHandler.getAllColumnString + " from dphandler where inputtype= ?", inputype.name());
	}
	
	public boolean isReferencingByDpProfile(String handleruid){
		List<DpProfile> list = persist.readList(DpProfile.class, "SELECT "
				+ DpProfile.getAllColumnString + " FROM dpprofile where handleruid= ?", handleruid);
		// True when at least one profile points at this handler, whether that profile is active or
		// not.
		if (list.size()>0){
			return true;
		}
		return false;
		
	}

	
	public boolean isReferencingByFolder(String handleruid){
		
		// Folder handlers are picked by a handlertype equal to the FolderHandler class name, and
		// each one names the handler it refers to in its XML config under a handlerUid child.
		List<DpHandler> dpHandlers = persist.readList(DpHandler.class, "SELECT "
				+ DpHandler.getAllColumnString + " FROM dpHandler where handlertype = 'com.lanmeren.dp.api.handler.FolderHandler'");
		
		for (DpHandler handler : dpHandlers){
			// Blank configs carry no reference and are skipped before parsing.
			if (handler.getConfig().trim().length()==0) continue;
			Item root = Item.valueOf(handler.getConfig());
			Item item = root.getChild("handlerUid");
			if (handleruid.equals(item.getValue())==true){
				return true;
			}
		}
		
		return false;
	}

	public void insert(DpHandler handler){
		persist.insert(handler);
	}
	
	public void update(DpHandler handler){
		persist.update(handler);
	}
}
