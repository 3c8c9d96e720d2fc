/*
 * Stand-in for the Domingo Notes/Domino API (de.bea.domingo), which no registry serves: only the
 * members that the project calls, written from its callers. A Notes server is not rebuilt: no
 * session can be opened, so getSession fails with DNotesException.
 */
package de.bea.domingo;

import java.util.List;

public interface DForm {
	String getName();

	List<String> getAliases();

	List<String> getFields();

	/**
	 * The item type of a field (768 number, 1024 date/time, 1280 text).
	 */
	int getFieldType(String fieldName);
}
