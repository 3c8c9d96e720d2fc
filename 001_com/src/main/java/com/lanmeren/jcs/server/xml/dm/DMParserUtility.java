package com.lanmeren.jcs.server.xml.dm;

import com.lanmeren.jcs.server.repository.ConnectionPool;
import com.lanmeren.jcs.server.repository.JDBCAccess;
import com.lanmeren.jcs.server.utility.AliasUtility;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resolves the lookupref elements of a data management step for DMParser. A reference may name
 * its lookup table by alias ($name, in the step's scope); it is replaced by the uid. A "meta"
 * lookup names a lookup table of the repository (metalookuptable), whose type it takes on; a
 * "dynamic" one is looked up when the step runs.
 */
public class DMParserUtility {

	private DMParserUtility() {
	}

	/** Returns the type of the lookup table, or null when the repository holds none of that uid. */
	public static String resolveMetaLookup(Document document, Element lookupRef, String refuid, String scopeName,
			String scopeId) throws SQLException {
		String uid = resolveRef(lookupRef, refuid, scopeName, scopeId);
		JDBCAccess access = ConnectionPool.getInstance().getAccess(DMParserUtility.class);
		try (PreparedStatement ps = access.getConnection()
				.prepareStatement("SELECT lookuptabletype FROM metalookuptable WHERE lookuptableuid = ?")) {
			ps.setString(1, uid);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} finally {
			ConnectionPool.getInstance().release(DMParserUtility.class, access);
		}
	}

	public static void resolveDynamicLookup(Document document, Element lookupRef, String refuid, String scopeName,
			String scopeId) {
		resolveRef(lookupRef, refuid, scopeName, scopeId);
	}

	private static String resolveRef(Element lookupRef, String refuid, String scopeName, String scopeId) {
		String uid = refuid;
		if (refuid != null && refuid.contains("$")) {
			uid = new AliasUtility().resolveAliasValue(scopeName, scopeId, refuid);
			lookupRef.setAttribute("refuid", uid);
		}
		return uid;
	}
}
