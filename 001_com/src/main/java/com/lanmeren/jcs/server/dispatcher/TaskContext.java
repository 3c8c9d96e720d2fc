/*
 * Holds process-wide task settings in three plain static HashMaps, each with its own default for a
 * missing key: context values read as "unknown", flags read as false, and enabled flags read as
 * true.
 */
package com.lanmeren.jcs.server.dispatcher;

import java.util.HashMap;

public class TaskContext {
    private static HashMap enabledFlags = new HashMap();
    private static HashMap flags = new HashMap();
    private static HashMap contextValues = new HashMap();

    public static void setContextValue(String key, String value) {
        contextValues.put(key, value);
    }

    public static String getContextValue(String key) {
        String value = (String) contextValues.get(key);
        if (value == null)
            return "unknown";
        else
            return value;
    }

    public static void setFlag(String key, boolean value) {
        flags.put(key, new Boolean(value));
    }

    public static boolean getFlag(String key) {
        Boolean flag = (Boolean) flags.get(key);
        if (flag == null)
            return false;
        else
            return flag.booleanValue();
    }

    public static void setEnabled(String key, boolean flag) {
        enabledFlags.put(key, Boolean.valueOf(flag));
    }

    public static void removeEnabled(String key) {
        enabledFlags.remove(key);
    }

    public static boolean isEnabled(String key) {
        Boolean flag = (Boolean) enabledFlags.get(key);
        // A missing key counts as enabled, so removeEnabled, which JobDispatcherServiceMessage
        // calls on cancel or removeStatus, re-enables the key.
        if (flag == null)
            return true;
        else
            return flag.booleanValue();
    }

    public static HashMap getEnabledFlags() {
        // Returns the live map, so changes made by the caller show up in isEnabled.
        return enabledFlags;
    }
}
