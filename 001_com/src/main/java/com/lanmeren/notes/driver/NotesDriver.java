package com.lanmeren.notes.driver;

import de.bea.domingo.DDatabase;
import de.bea.domingo.DForm;
import de.bea.domingo.DNotesFactory;
import de.bea.domingo.DSession;
import de.bea.domingo.DView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Opens a Notes database over DIIOP and reads its forms and views.
 */
public class NotesDriver {

	private NotesDriver() {
	}

	/**
	 * The session goes to the IOR when one is given, else to the host.
	 */
	public static DDatabase connect(String hostIP, String notesIor, String userID, String pwd, String serverName,
			String dbName) {
		String host = (notesIor == null || notesIor.trim().isEmpty()) ? hostIP : notesIor;
		DSession session = DNotesFactory.getInstance().getSession(host, userID, pwd);
		DDatabase db = session.getDatabase(serverName, dbName);
		if (db == null) {
			throw new IllegalArgumentException("Notes database " + dbName + " not found on " + serverName);
		}
		return db;
	}

	public static List<DForm> getNotesFormList(DDatabase db) {
		List<DForm> list = new ArrayList<DForm>();
		for (Iterator<DForm> it = db.getForms(); it.hasNext();) {
			list.add(it.next());
		}
		return list;
	}

	public static List<DView> getNotesViewList(DDatabase db) {
		List<DView> list = new ArrayList<DView>();
		for (Iterator<DView> it = db.getViews(); it.hasNext();) {
			list.add(it.next());
		}
		return list;
	}

	/**
	 * Matches the name or one of the aliases; null when none does.
	 */
	public static DForm getNotesFormByName(List<DForm> formList, String name) {
		for (DForm form : formList) {
			if (form.getName().equals(name) || form.getAliases().contains(name)) {
				return form;
			}
		}
		return null;
	}

	public static DView getNotesViewByName(List<DView> viewList, String name) {
		for (DView view : viewList) {
			if (view.getName().equals(name) || view.getAliases().contains(name)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * name, aliases (comma separated) and selection formula of a view.
	 */
	public static Map<String, String> getNotesViewDetail(DView view) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", view.getName());
		map.put("aliases", String.join(",", view.getAliases()));
		map.put("selectionformula", view.getSelectionFormula());
		return map;
	}
}
