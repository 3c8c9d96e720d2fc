package com.lanmeren.trinity.common.util.tool;

import java.security.MessageDigest;

/**
 * Utility class for Pluginlet.
 */
public class PluginletUtil {
    
    /**
     * This method is used to calculate the MD5 value of Pluginlet content.
     *
     * @param xmldata XML of Pluginlet
     * @return MD5 value of Pluginlet content
     */
    public static String getPluginletMD5(String xmldata) {
        // A null xmldata throws NullPointerException here. Edits go into this buffer, not into the
        // caller's string.
        StringBuffer sb = new StringBuffer(xmldata);

        // remove everything from locx=" up to the end of the tag
        int index = sb.indexOf("locx=\"");
        int endIndex = 0;
        // Each pass deletes from locx=" up to, but not including, the next '>', so later
        // attributes in that tag go too: <a locx="3" y="4"> becomes <a >. A locx=" with no later
        // '>' makes delete throw.
        while (index != -1) {
            endIndex = sb.indexOf(">", index);
            sb.delete(index, endIndex);
            // The search restarts from the front because each deletion shifts every later index.
            index = sb.indexOf("locx=\"");
        }
        return md5(sb.toString());
    }
    
    /**
     * This method is used to calculate the MD5 value of a string.
     *
     * @param src source string
     * @return MD5 value
     */
    public static String md5(String src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on JVMs with different defaults.
            md.update(src.getBytes());
            byte[] mdbytes = md.digest();

            //convert the bytes to hex format
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two. For
                // example, byte 0x0a gives "10a", then "0a". The result is always 32 lowercase hex
                // characters.
                ret.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return ret.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws, so callers get null instead of a hash.
        return null;
    }
}
