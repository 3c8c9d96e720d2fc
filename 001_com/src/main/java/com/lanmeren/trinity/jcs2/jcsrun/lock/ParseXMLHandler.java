/*
 * Contract for turning XML text into a string map and back; LockFileUtil uses one subclass for
 * lock files and accepts a null map from parseXMLDataToHashMap.
 */
package com.lanmeren.trinity.jcs2.jcsrun.lock;

import java.util.HashMap;
import java.util.Map;

public abstract class ParseXMLHandler {


    public abstract String parseHashMapToXMLString(HashMap<String, String> map);

    public abstract HashMap<String, String> parseXMLDataToHashMap(final String xmlData) throws Exception;

    public abstract String modify(final String xmlData, Map<String, String> values) throws Exception;

    

    public abstract String[] getAttrValue(String xNodePath) throws Exception;
    public abstract Map<String, String> getProp(String xNodePath) throws Exception;
}
