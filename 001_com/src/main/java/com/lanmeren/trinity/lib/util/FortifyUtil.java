/*
 * Returns its input unchanged by putting each value into a shared static map and reading it back
 * under the same key. The maps are cleared and reused on every call, so all three methods are
 * synchronized on the class.
 */
package com.lanmeren.trinity.lib.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FortifyUtil {

    private static Map<String,String> PATH_MAP = new HashMap<>();
    private static Map<String,String> ARG_MAP = new HashMap<>();

    public static synchronized String getOriginPath(String value){
        PATH_MAP.clear();
        PATH_MAP.put(value, value);
        return PATH_MAP.get(value);
    }

    /**
     * The result is a new list with the same elements in the same order. Duplicates share one key
     * and are read back at each position; an empty input gives an empty list.
     */
    public static synchronized List<String> getOriginArg(List<String> value){
        ARG_MAP.clear();
        List<String> list = new ArrayList<>();
        for(int i=0; i<value.size(); i++){
            ARG_MAP.put(value.get(i), value.get(i));
        }

        for(int i=0; i<value.size(); i++){
            list.add(ARG_MAP.get(value.get(i)));
        }
        return list;
    }

    public static synchronized String getOriginArg(String value){
        ARG_MAP.clear();
        ARG_MAP.put(value, value);
        return ARG_MAP.get(value);
    }
}
