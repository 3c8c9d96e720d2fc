/*
 * Defines conversions between a flat map of lock-file fields and its XML text;
 * LockFileAttributeParser is the implementation that LockFileUtil and CheckPifoService create.
 */
package com.lanmeren.jcs.agent.pifo;

import java.util.HashMap;
import java.util.Map;

public abstract class ParseXMLHandler
{
    public abstract String parseHashMapToXMLString(HashMap<String, String> m);

    public abstract HashMap<String, String> parseXMLDataToHashMap(String xmlLog) throws Exception;

    public abstract String modify(String xmlData, Map<String, String> map) throws Exception;

    public abstract String[] getAttrValue(String xmlData) throws Exception;

    public abstract Map<String, String> getProp(String xmlData) throws Exception;


}
