package com.lanmeren.trinity.common.util.tool;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the impact analysis rows (maps with "name", "color" and "uid") by their "name" entry,
 * the plugin name.
 */
public class ImpactAnalysisComparatorByPluginName implements Comparator<Map<String, String>> {

    @Override
    public int compare(Map<String, String> m1, Map<String, String> m2) {
        String n1 = m1.get("name") == null ? "" : m1.get("name");
        String n2 = m2.get("name") == null ? "" : m2.get("name");
        return n1.compareTo(n2);
    }
}
