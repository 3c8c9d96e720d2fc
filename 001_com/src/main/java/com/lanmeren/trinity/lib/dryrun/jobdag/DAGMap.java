package com.lanmeren.trinity.lib.dryrun.jobdag;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of JCSDAGParser.parseMapFromXml: one cell per job uid, linked to its parents and
 * children.
 */
public class DAGMap {
    private Map<String, DAGCell> dagCells = new HashMap<>();

    public Map<String, DAGCell> getDAGCells() {
        return dagCells;
    }
}
