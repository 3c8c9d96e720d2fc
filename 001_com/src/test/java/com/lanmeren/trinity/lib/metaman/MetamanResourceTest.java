/*
 * Checks the metaman endpoints with MetadataResourceTest's helpers: a collection, a database
 * instance in it on a scratch schema, entity import of table t1, its attributes and an
 * access-right check. Records are removed in reverse order, the instance before the collection,
 * and the schema is dropped last.
 */
package com.lanmeren.trinity.lib.metaman;

import static com.lanmeren.trinity.TestDatabase.URL;
import static com.lanmeren.trinity.TestWebService.ok;
import static com.lanmeren.trinity.lib.metadata.MetadataResourceTest.call;
import static com.lanmeren.trinity.lib.metadata.MetadataResourceTest.scratchSchema;
import static com.lanmeren.trinity.lib.metadata.MetadataResourceTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Metaman: a collection, a database instance in it, its tables imported as entities
 * with their attributes, and the access rights.
 */
class MetamanResourceTest {

	@Test
	void anInstanceOfACollectionGivesItsEntitiesAndAttributes() throws Exception {
		String schema = scratchSchema();
		String collection = ok(call("POST", "/metaman-collection-resource/create-collection",
				"{\"collectionname\":\"" + schema + "\"}"));
		// Instance type D with JDBC details; the password here is sent as plain text, not Base64
		// as for metadata databases.
		String instance = ok(call("POST", "/metaman-instance-resource/create-instance", "{\"instancename\":\"" + schema
				+ "\",\"collectionuuid\":\"" + collection + "\",\"instancetype\":\"D\",\"jdbctype\":\"PostgreSQL\","
				+ "\"driverclass\":\"org.postgresql.Driver\",\"url\":\"" + URL + "\",\"username\":\"postgres\","
				+ "\"password\":\"postgres\",\"schema\":\"" + schema + "\"}"));
		assertTrue(ok(call("GET", "/metaman-instance-resource/visit-instances-by-collectionuid/" + collection, null))
				.contains(instance));

		// The segments after the instance uid give the entity type T and the name t1.
		String remote = ok(call("GET", "/metaman-entity-resource/list-remote-entities/" + instance + "/T/t1", null));
		assertTrue(remote.contains("\"t1\""), remote);
		// The import body pairs each entity name with its type, here one table.
		ok(call("POST", "/metaman-entity-resource/import-entities/" + instance, "[{\"entityname\":\"t1\",\"entitytype\":\"T\"}]"));
		assertTrue(ok(call("GET", "/metaman-entity-resource/visit-entities-by-instanceuid/" + instance, null)).contains("t1"));
		String attributes = ok(call("GET", "/metaman-entity-resource/visit-local-attribute/" + instance + "/t1", null));
		assertTrue(attributes.contains("\"name\""), attributes);

		ok(call("GET", "/metaman-accessright-resource/visit-all", null));
		// Only the status of visit-all is checked; check-right with righttype 1 on the new
		// instance must answer the text true.
		assertEquals("true", ok(call("GET", "/metaman-accessright-resource/check-right?targetuid=" + instance + "&righttype=1", null)));
		ok(call("GET", "/metaman-instance-resource/remove-instance/" + instance, null));
		ok(call("GET", "/metaman-collection-resource/remove-collection/" + collection, null));
		sql("DROP SCHEMA " + schema + " CASCADE");
	}

	@Test
	void anInstanceNeedsASupportedJdbcType() throws Exception {
		String collection = ok(call("POST", "/metaman-collection-resource/create-collection",
				"{\"collectionname\":\"C" + UUID.randomUUID().toString().substring(0, 8) + "\"}"));
		// An unknown jdbctype, with no connection details, must be refused with 400 or above
		// before the collection is removed.
		assertTrue(call("POST", "/metaman-instance-resource/create-instance", "{\"instancename\":\"X\",\"collectionuuid\":\""
				+ collection + "\",\"jdbctype\":\"NoSuchDB\"}").statusCode() >= 400);
		ok(call("GET", "/metaman-collection-resource/remove-collection/" + collection, null));
	}
}
