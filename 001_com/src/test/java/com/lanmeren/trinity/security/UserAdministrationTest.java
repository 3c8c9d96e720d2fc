/*
 * Walks the user administration resources end to end over HTTP. Each test creates uniquely named
 * users, roles, groups, entities or domains through create endpoints whose reply body is the new
 * uid. It links and reads them back, then removes what it made. One test also logs in as the new
 * user to check that a user without administrative rights gets 403 and that removing the user
 * stops the login. Another test changes the shared configuration table directly in the database
 * and puts it back.
 */
package com.lanmeren.trinity.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Users, roles, groups and personal settings, business entities and domains, and the audit
 * log, through the web service.
 */
class UserAdministrationTest {

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Every path is prefixed with /4100 and must answer 200; the path goes into the failure
        // message so the broken step is named.
        HttpResponse<String> response = TestWebService.call(method, "/4100" + path, body);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response;
    }

    /** The uid that a create call answers with. */
    private static String created(String path, String body) throws Exception {
        // Strips the JSON string quotes and surrounding whitespace from the reply, leaving the
        // bare uid.
        return call("POST", path, body).body().replace("\"", "").trim();
    }

    private static String name(String prefix) {
        // Adds eight hex digits from a random UUID so repeated runs do not ask for a name that is
        // already stored.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void usersRolesGroupsAndSettings() throws Exception {
        String userid = name("plain");
        String password = "Plain-Passw0rd";
        // The password travels Base64-encoded from UTF-8, as at login, so the same plain password
        // can log in further down.
        String userUid = created("/trinityuserex-resource/create-trinityuser", "{\"userid\":\"" + userid
                + "\",\"username\":\"" + userid + "\",\"password\":\""
                + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8))
                + "\",\"activate\":\"1\",\"defaultlang\":\"en_US\",\"localaccount\":\"1\",\"onlyforexecution\":\"0\"}");
        assertTrue(call("GET", "/trinityuser-resource/visit-trinityuser-by-useruid/" + userUid, null).body().contains(userid));

        String roleUid = created("/role-resource/create-role", "{\"rolename\":\"" + name("role") + "\",\"description\":\"\",\"homedir\":\"\"}");
        call("POST", "/role-resource/add-users-to-role", "[{\"roleuid\":\"" + roleUid + "\",\"useruid\":\"" + userUid + "\"}]");
        assertTrue(call("GET", "/role-resource/visit-rolemember-by-roleuid?roleuid=" + roleUid, null).body().contains(userUid));

        String groupUid = created("/usergroup-resource/create-usergroup", "{\"groupname\":\"" + name("group") + "\",\"description\":\"\"}");
        call("POST", "/usergroup-resource/add-users-to-group", "[{\"groupuid\":\"" + groupUid + "\",\"useruid\":\"" + userUid + "\"}]");
        assertTrue(call("GET", "/trinityuser-resource/visit-trinityusers-by-groupuid/" + groupUid, null).body().contains(userid));

        call("POST", "/userpersonalsetting-resource/create-setting", "{\"useruid\":\"" + userUid + "\",\"configname\":\"theme\",\"value\":\"dark\"}");
        assertTrue(call("GET", "/userpersonalsetting-resource/visit-settings-by-useruid/" + userUid, null).body().contains("dark"));

        // Logs in as the new user, who has a role and a group but no administrative rights, so
        // reading the audit log and killing an agent process must both answer 403.
        String plain = LoginTest.bearer(LoginTest.login(TestWebService.CLIENT_ID, "password", userid, password, ""));
        assertEquals(403, TestWebService.call("GET", "/4100/auditing-resource/visit-all-auditings", null, plain).statusCode());
        assertEquals(403, TestWebService.call("DELETE", "/4100/trinity-rpc-resource/kill-agent-process?agenthost=127.0.0.1&agentport=1&processuid=x",
                null, plain).statusCode());

        // The group and the role holding the user are removed before the user; once the user is
        // gone the same credentials must give 401.
        call("GET", "/usergroup-resource/remove-usergroup/" + groupUid, null);
        call("GET", "/role-resource/remove-role/" + roleUid, null);
        call("GET", "/trinityuserex-resource/remove-trinityuser/" + userUid, null);
        assertEquals(401, LoginTest.login(TestWebService.CLIENT_ID, "password", userid, password, "").statusCode());
    }

    @Test
    void localAccountWithPasswordIsCreatedUnderLdapAuthentication() throws Exception {
        String userid = name("local");
        String body = "{\"userid\":\"" + userid + "\",\"username\":\"" + userid + "\",\"password\":\""
                + Base64.getEncoder().encodeToString("Local-Passw0rd".getBytes(StandardCharsets.UTF_8))
                + "\",\"activate\":\"1\",\"defaultlang\":\"en_US\",\"localaccount\":\"1\",\"onlyforexecution\":\"0\"}";
        TestWebService.token(); // the shipped user logs in before LDAP authentication is on
        String userUid;
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            // the row as it is now, put back at the end
            s.executeUpdate("CREATE TEMP TABLE saved_trinityconfig AS SELECT * FROM trinityconfig");
            try {
                // Switches the authentication mode for the create call alone; a local account with
                // a password must still be created under it.
                s.executeUpdate("UPDATE trinityconfig SET authmode = '1'");
                userUid = created("/trinityuserex-resource/create-trinityuser", body);
            } finally {
                // Runs in finally, on the same connection that owns the temporary table, so the
                // saved rows are put back even if creation fails; replacing all rows with the copy
                // restores every column.
                s.executeUpdate("DELETE FROM trinityconfig");
                s.executeUpdate("INSERT INTO trinityconfig SELECT * FROM saved_trinityconfig");
            }
        }
        call("GET", "/trinityuserex-resource/remove-trinityuser/" + userUid, null);
    }

    @Test
    void businessEntitiesAndDomains() throws Exception {
        String entityName = name("entity");
        String entityUid = created("/entity-resource/create-entity", "{\"busentityname\":\"" + entityName + "\",\"description\":\"\"}");
        call("POST", "/entity-variable-resource/add-variables-to-entity",
                "[{\"busentityuid\":\"" + entityUid + "\",\"variablename\":\"ENV\",\"variablevalue\":\"test\"}]");
        assertTrue(call("GET", "/entity-variable-resource/visit-variables-by-entityuid/" + entityUid, null).body().contains("ENV"));
        assertTrue(call("GET", "/entity-resource/visit-entity-by-entityname/" + entityName, null).body().contains(entityUid));
        call("GET", "/entity-resource/remove-entity/" + entityUid, null);

        String domainName = name("domain");
        String domainUid = created("/domain-resource/create-domain", "{\"name\":\"" + domainName + "\",\"description\":\"\"}");
        // The domain is read back by uid, and its name is expected in upper case whatever case it
        // was created in.
        assertTrue(call("GET", "/domain-resource/visit-domain-by-domainuid/" + domainUid, null).body()
                .contains(domainName.toUpperCase()));
        call("GET", "/domain-resource/remove-domain/" + domainUid, null);
    }

    @Test
    void auditedCallsAreInTheAuditLog() throws Exception {
        String roleName = name("audited");
        String roleUid = created("/role-resource/create-role", "{\"rolename\":\"" + roleName + "\",\"description\":\"\",\"homedir\":\"\"}");
        // Creating a role is audited with the role name in the parameter description, so a search
        // on that unique name finds the entry.
        assertTrue(call("GET", "/auditing-resource/visit-all-auditings?parameterdescription=" + roleName, null).body()
                .contains(roleName));
        call("GET", "/role-resource/remove-role/" + roleUid, null);
    }

    @Test
    void auditLogIsExportedAsCsv() throws Exception {
        String roleName = name("csv");
        String roleUid = created("/role-resource/create-role", "{\"rolename\":\"" + roleName + "\",\"description\":\"\",\"homedir\":\"\"}");
        // Built directly with HttpClient so the request can carry an Accept header of text/csv
        // along with the bearer token; the reply must begin with the CSV header row and contain
        // the new role.
        HttpResponse<String> csv = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
                + "/4100/auditing-resource/visit-all-auditings?parameterdescription=" + roleName))
                .header("Accept", "text/csv").header("Authorization", "Bearer " + TestWebService.token()).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.body().startsWith("Auditingid,Module,") && csv.body().contains(roleName), csv.body());
        call("GET", "/role-resource/remove-role/" + roleUid, null);
    }
}
