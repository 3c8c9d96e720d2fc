/*
 * Authenticates users against one or more LDAP or Active Directory servers and returns a
 * TrinityPrincipal flagged as an LDAP login. For username and password credentials, isAuth
 * normalises the server list and bind name and tries a plain LDAP bind on each server in turn,
 * optionally resolving the user's DN first through a search account. Only if none succeeds does it
 * retry each server with an Active Directory style name. Every failure is stacked in an
 * LdapResultHolder, whose first error is the one thrown, and exception texts are first translated
 * through ActiveDirectoryErrors.
 */
package com.lanmeren.ac.ldap;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorHelper;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.SSOUsernameCredentials;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.util.Log;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * LdapHelper.java
 * <p/>
 * To Check Credential whether valid or not.
 * - Supporting Typical Ldap Connection, Windows AD Connection, Windows AD with sub domain
 */
public class LdapHelper implements AuthenticatorHelper {

    String ldapServer;
    /**
     * One domain value, or 'domain;search account DN;search account password' to enable a DN
     * search before the user bind.
     */
    String defaultDomain;

    class LdapResultHolder {

         boolean success  =false;

        /**
         * first error; later errors are added to it as suppressed
         */
        ACException stackedError = null;


        /**
         * The first non-null error becomes the primary and later non-null ones are attached to it
         * as suppressed; the primary, possibly still null, is returned.
         */
        ACException suppressError(final ACException suppressed) {
            if (null == stackedError) {
                stackedError = suppressed;
            } else if (null != suppressed) {
                stackedError.addSuppressed(suppressed);
            }
            return stackedError;
        }


    }

    public LdapHelper(final AuthenticationConfigDto config) {
        ldapServer = config.getLdapServer();
        defaultDomain = config.getDefaultDomain();
    }

    /**
     * Username and password go through isAuth; on success the principal is built with whatever
     * stacked error remains, otherwise the primary error is thrown. SSO usernames get a principal
     * without contacting any server, and other credential types are rejected.
     */
    @Override
    public Principal help(final Credentials credentials) throws ACException {
        if (credentials instanceof UsernamePasswordCredentials) {
            final UsernamePasswordCredentials upc =
                (UsernamePasswordCredentials) credentials;

            final LdapResultHolder holder = isAuth(ldapServer, defaultDomain, upc.getUsername(), upc.getSecret());
            if (holder.success) {
                final TrinityPrincipal principal =
                    new TrinityPrincipal(upc.getUsername(), holder.stackedError);
                principal.setLdapLogin(true);
                return principal;
            }
            // The generic error covers results with nothing recorded, for example a bind that
            // succeeded with an empty secret.
            throw  holder.stackedError == null ? new ACException(ErrorCodes.EAC21001) : holder.stackedError;
        } else if (credentials instanceof SSOUsernameCredentials) {
            final TrinityPrincipal principal =
                new TrinityPrincipal(((SSOUsernameCredentials) credentials).getUsername());
            principal.setLdapLogin(true);
            return principal;
        } else {
            throw new ACException(ErrorCodes.EAC21001);
        }
    }

    private LdapResultHolder isAuth(final String ldapServer, final String defaultDomain, final String account,
                                    final char[] secret) {

        LdapResultHolder result = new LdapResultHolder();
        String userStr = account;

        //create ldap server list
        final List<String> ldapList = new ArrayList<String>();
        final String[] ldapSplit = ldapServer.split(",");
        for (String server : ldapSplit) {
            if (server.indexOf("ldap://") == -1 && server.indexOf("ldaps://") == -1) {
                server = "ldap://" + server.trim();
            }
            ldapList.add(server.trim());
        }

        //create domain search account and password
        String targetDomain = defaultDomain;
        // Only exactly three parts enable the search account; with two or more than three parts,
        // the whole string stays the target domain and the account is used unchanged.
        final String[] domainParts = defaultDomain.split(";");
        String dnAcc = "";
        char[] dnPw = new char[0];

        if (domainParts.length == 3) { // format: domain;search account DN;search account password
            targetDomain = domainParts[0];
            dnAcc = domainParts[1];
            dnPw = domainParts[2].toCharArray();
        }

        final boolean isDc = targetDomain.indexOf("dc") != -1 || targetDomain.indexOf("DC") != -1;
        // With one domain part, a domain containing 'dc' or 'DC' (case-sensitive) turns the
        // account into a DN. Otherwise an account without a backslash becomes 'DOMAIN\account', so
        // 'CORP' and 'alice' give 'CORP\alice'.
        if (isDc && domainParts.length == 1) {
            // Example: 'uid=${uid},ou=people,dc=corp' with 'alice' gives
            // 'uid=alice,ou=people,dc=corp'; without the placeholder the result would be
            // 'cn=alice,' followed by the domain.
            if (targetDomain.contains("${uid}")) {
                userStr = targetDomain.replace("${uid}", account);
            } else if (account.indexOf('\\') != -1) {
                userStr = account;
            } else {
                userStr = "cn=" + account + "," + targetDomain;
            }
        } else if (account.indexOf('\\') == -1 && domainParts.length == 1) {
            //active directory (acc)
            userStr = targetDomain + "\\" + account;
        }

        boolean authenticated = true;

        for (final String ldapUrl : ldapList) {
            try {
                // The service account binds and searches the target domain, replacing userStr with
                // the user's full DN; if no entry matches, userStr comes back unchanged.
                if (dnAcc.length() > 0) { //get the distinguished name
                    userStr = isAuthLdap(ldapUrl, dnAcc, dnPw, userStr, targetDomain);
                }
                //can connect LDAP server
                isAuthLdap(ldapUrl, userStr, secret, null, null);
                authenticated = true;

                //clean
                result.stackedError = null;

                // Errors from earlier servers are dropped on success. An empty secret still counts
                // as failure because a simple bind with an empty password can succeed as an
                // unauthenticated bind; the Active Directory retry then refuses it as well.
                if (null == secret || secret.length == 0) { //no password
                    authenticated = false;
                }
                break;//looks it's fine, stop the loop of connecting
            } catch (NamingException e) {
                authenticated = false;
                final String msg = e.getMessage() == null ? "" : readLDAPErrorCodes(e.getMessage());
                // The first error added becomes the thrown primary. So invalid credentials
                // (EAC22002) or an incorrect password (EAC21002) outranks the generic connection
                // error added next, unless an earlier server already set the primary.
                if (msg.toLowerCase().indexOf(ActiveDirectoryErrors.AD_52E.getMessage()) >= 0) {
                    result.suppressError(new ACException(ErrorCodes.EAC22002));
                } else if (isErrorMessageIndicateIncorrectPassword(msg)) {
                    result.suppressError(new ACException(ErrorCodes.EAC21002, "incorrect password"));
                }
                ACException domainListError =
                        new ACException(ErrorCodes.EAC21001, "connecting LDAP error - " + readLDAPErrorCodes(e.getMessage()));

                Log.getLogger().warn(e.getMessage(), e);

                result.suppressError(domainListError);
                continue;
            }
        }

        result.success = authenticated;

        // Each server is tried as Windows AD with the original account until one succeeds, and each
        // tried server's errors are stacked.
        if (!authenticated) { //trying active directory
            // The original account is passed because isAuthWindowsAD builds its own bind name from
            // it.
            for (final String ldapUrl : ldapList) {
                final LdapResultHolder windowsADResult = isAuthWindowsAD(ldapUrl, targetDomain, account, secret);
                result.success = windowsADResult.success;
                result.suppressError(windowsADResult.stackedError);
                if (result.success) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Creating the context performs the simple bind as userStr, so rejected credentials throw from
     * there. With a non-null account it also searches the domain subtree for an inetOrgPerson
     * entry and returns the first hit's full DN; otherwise it returns userStr.
     */
    private String isAuthLdap(final String url, final String userStr, final char[] secret,
                                          final String account, final String domain)
            throws NamingException {

        String authUser = userStr;

        final Hashtable<Object, Object> env = new Hashtable<Object, Object>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, userStr);
        env.put(Context.SECURITY_CREDENTIALS, secret);
        // A 5000 ms read timeout makes an unresponsive server fail this attempt rather than stall
        // the loop over servers.
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        // The LDAP provider obtains the named socket factory through that class's static
        // getDefault method.
        if (url.indexOf("ldaps") != -1) { //using ldaps
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", "com.lanmeren.ac.ldap.LdapsSocketFactory");
        }

        InitialLdapContext lctx = null;
        NamingEnumeration<SearchResult> rsEnum = null;
        try {
            lctx = new InitialLdapContext(env, null);

            //support search if has account & domain
            if (account != null) {
                final SearchControls ctrl = new SearchControls();
                ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // The attribute follows the bind DN, which in the search call is the service
                // account: a service DN containing 'uid' searches by uid, otherwise by cn.
                String rdn = "cn";
                if (userStr.indexOf("uid") != -1 || userStr.indexOf("UID") != -1) {
                    rdn = "uid";
                }
                final String searchFilter = "(&(objectClass=inetOrgPerson)(" + rdn + "=" + escapeFilterValue(account) + "))";
                rsEnum = lctx.search(domain, searchFilter, ctrl);
                if (rsEnum.hasMore()) {
                    final SearchResult rs = rsEnum.next();
                    authUser = rs.getNameInNamespace();
                }
            }
        } finally {
            if (rsEnum != null) {
                rsEnum.close();
            }
            if (lctx != null) {
                lctx.close();
            }
        }

        return authUser;
    }

    /**
     * Escapes the special characters of a value used in an LDAP search filter.
     */
    private static String escapeFilterValue(final String value) {
        // Example: 'a*(b)' becomes 'a\2a\28b\29'; each listed character becomes a backslash plus
        // its two-digit hex code.
        final StringBuilder sb = new StringBuilder();
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Connects anonymously, then sets the principal and credentials and calls reconnect, which
     * performs the bind; results and errors go into the returned holder instead of being thrown.
     */
    private LdapResultHolder isAuthWindowsAD(final String serverUrl, final String domain, final String account,
                                             final char[] secret) {

        final LdapResultHolder windowsADResult = new LdapResultHolder();

        final Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, serverUrl);
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        if (serverUrl.indexOf("ldaps") != -1) { //using ldaps
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", "com.lanmeren.ac.ldap.LdapsSocketFactory");
        }

        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(env, null);
            String user = "";
            if (domain.indexOf('.') != -1) {
                user = account + "@" + domain;
            } else {
                user = domain + "\\" + account;
            }
            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, user);
            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, secret);

            ctx.reconnect(null);
            windowsADResult.success = true;

            if (null == secret || secret.length == 0) { //no password
                windowsADResult.success = false;
            }
        } catch (final NamingException e) {
            windowsADResult.success = false;
            final String message = readLDAPErrorCodes(e.getMessage());
            // This is an exact equality test, unlike the substring test in isAuth, so only a
            // message fully translated to the 52e text yields EAC22002 as this holder's primary.
            if (ActiveDirectoryErrors.AD_52E.getMessage().equals(message)) {
                windowsADResult.suppressError(new ACException(ErrorCodes.EAC22002));
            }
            windowsADResult.suppressError(new ACException(ErrorCodes.EAC22001, "Connecting Windows AD error - " + message));

            Log.getLogger().warn(e.getMessage(), e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (final NamingException e) {
                    // Close failures join the same holder, so even a successful bind can carry a
                    // WAC90101 error into the stack.
                    windowsADResult.suppressError(new ACException(ErrorCodes.WAC90101,
                            "Close Windows AD error - " + readLDAPErrorCodes(e.getMessage())));

                    Log.getLogger().warn(e.getMessage(), e);
                }
            }
        }

        return windowsADResult;
    }

    /**
     * Check the error is incorrect password
     * @param message
     * @return
     */
    boolean isErrorMessageIndicateIncorrectPassword(final String message) {
        if (null == message) {
            return false;
        }

        final String lower = message.toLowerCase();

        if (lower.indexOf("error code 49") < 0) {
            return false;
        }
        if (lower.indexOf("password") < 0) {
            return false;
        }
        if (lower.indexOf("incorrect") < 0) {
            return false;
        }

        //looks it is incorrect password
        return true;

    }

    /**
     * Null or one-character input gives 'no message'. Otherwise the text between the first '-' and
     * the first ']' is searched for an Active Directory code, so '[LDAP: error code 49 - data
     * 775]' returns 'user account locked'. Without a code, the input comes back unchanged.
     */
    String readLDAPErrorCodes(final String errorMsg) {
        if (null != errorMsg && errorMsg.length() > 1) {
            final int start = errorMsg.indexOf('-');
            final int end = errorMsg.indexOf(']');
            if (start != -1 && end != -1) {
                final ActiveDirectoryErrors error = readActiveDirectoryBindErrors(errorMsg.substring(start + 1, end));
                if (null != error) {
                    return error.getMessage();
                }
            }
        } else {
            return "no message";
        }
        return errorMsg;
    }

    /**
     * read erros of active directory bind
     *
     * @param original
     * @return the matching error, or null if none is found.
     */
    private ActiveDirectoryErrors readActiveDirectoryBindErrors(final String original) {

        // Builds '(?:.*)((525)|(52e)|...|(775))(?:.*)' on every call. matches() must cover the
        // whole string, and the greedy prefix makes group 1 the last code in the text. The match
        // is case-sensitive, so '52E' is not found.
        final StringBuilder regex = new StringBuilder();
        regex.append("(?:.*)(");
        for (ActiveDirectoryErrors error : ActiveDirectoryErrors.values()) {
            regex.append('(').append(error.getCode()).append(')').append('|');
        }
        regex.setLength(regex.length() - 1);
        regex.append(")(?:.*)");
        //read error code and map it.
        final Pattern pattern = Pattern.compile(regex.toString());
        final Matcher m = pattern.matcher(original);
        if (m.matches()) {
            // Group 0 is the whole input and equals a code only when the input is exactly one
            // code; otherwise group 1, the captured code, is returned on the second pass.
            for (int groupIdx = 0; groupIdx < m.groupCount(); groupIdx++) {
                final String group = m.group(groupIdx);
                for (ActiveDirectoryErrors error : ActiveDirectoryErrors.values()) {
                    if (error.getCode().equals(group)) {
                        return error;
                    }
                }
            }
        }

        return null;
    }

}
