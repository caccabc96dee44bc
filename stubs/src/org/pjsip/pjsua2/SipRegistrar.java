package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the pjsua2 stand-in: the SIP registrar/proxy (a PBX) that the stand-in's accounts register with and
 * that routes their calls, messages and presence, in-process. Its users (extension and password) come from
 * the system property sip.users ("100:secret,101:secret") or from addUser; its realm from sip.realm (default
 * "mobicall"). A registration is refused with 404 for an unknown extension, 401 when no credential answers
 * the realm and 403 for a wrong password. Calls and messages reach the account registered for the URI's user.
 */
public final class SipRegistrar
{
    private static String realm = System.getProperty("sip.realm", "mobicall");
    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, Account> bindings = new HashMap<>();

    static
    {
        for (String user : System.getProperty("sip.users", "").split(","))
        {
            int colon = user.indexOf(':');
            if (colon > 0) users.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
        }
    }

    private SipRegistrar() {}

    public static void addUser(String extension, String password) { users.put(extension, password); }

    public static void setRealm(String serverRealm) { realm = serverRealm; }

    static pjsip_status_code register(Account acc, String idUri, List<AuthCredInfo> creds)
    {
        String user = user(idUri);
        String password = user != null ? users.get(user) : null;
        unbind(acc);
        if (password == null) return pjsip_status_code.PJSIP_SC_NOT_FOUND;
        AuthCredInfo cred = null;
        for (AuthCredInfo c : creds)
        {
            if ((c.getRealm().equals("*") || c.getRealm().equals(realm)) && user.equals(c.getUsername())) cred = c;
        }
        if (cred == null) return pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
        if (!password.equals(cred.getData())) return pjsip_status_code.PJSIP_SC_FORBIDDEN;
        bindings.put(user, acc);
        return pjsip_status_code.PJSIP_SC_OK;
    }

    static void unbind(Account acc)
    {
        bindings.values().removeIf(bound -> bound == acc);
    }

    static void unbindAll() { bindings.clear(); }

    static boolean isRegistered(Account acc) { return bindings.containsValue(acc); }

    /** The account registered for the URI's user, or null. */
    static Account lookup(String uri)
    {
        String user = user(uri);
        return user != null ? bindings.get(user) : null;
    }

    /** The user part of a sip: URI, bare or in a name-addr ("Name" <sip:user@host>); "" without one; null if no SIP URI. */
    static String user(String uri)
    {
        if (uri == null) return null;
        int lt = uri.indexOf('<');
        if (lt >= 0) uri = uri.substring(lt + 1, uri.indexOf('>', lt) > 0 ? uri.indexOf('>', lt) : uri.length());
        uri = uri.trim();
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri.startsWith("sips:") ? uri.substring(5) : null;
        if (rest == null) return null;
        int at = rest.indexOf('@');
        String host = rest.substring(at + 1).split("[;?]")[0];
        if (host.isEmpty() || host.contains(" ")) return null;
        return at > 0 ? rest.substring(0, at) : "";
    }
}
