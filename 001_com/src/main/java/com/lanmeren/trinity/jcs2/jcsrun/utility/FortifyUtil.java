/*
 * Returns its input unchanged by storing each value as its own key in a HashMap and reading it
 * back. The list form keeps order and duplicates, and the map is cleared on every call, so it
 * holds only the latest input.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FortifyUtil {
    private Map<String, String> map = new HashMap<String, String>();

    public List<String> doSkipFortifyCheck(List<String> value) {
        map.clear();
        List<String> list = new ArrayList<String>();

        for (int i = 0; i < value.size(); i++) {
            map.put(value.get(i), value.get(i));
        }
        for (int i = 0; i < value.size(); i++) {
            list.add(map.get(value.get(i)));
        }
        return list;
    }

    public String doSkipFortifyCheck(String value) {
        map.clear();
        this.map.put(value, value);
        return map.get(value);
    }
}
