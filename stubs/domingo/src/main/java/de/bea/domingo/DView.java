/*
 * Stand-in for the Domingo Notes/Domino API (de.bea.domingo), which no registry serves: only the
 * members that the project calls, written from its callers. A Notes server is not rebuilt: no
 * session can be opened, so getSession fails with DNotesException.
 */
package de.bea.domingo;

import java.util.List;

public interface DView {
	String getName();

	List<String> getAliases();

	String getSelectionFormula();
}
