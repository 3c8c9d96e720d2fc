package com.lanmeren.trinity.streamjob.transformer.core;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRParserNew;
import com.lanmeren.trinity.streamjob.core.StreamMetaColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a stream job's transform rule against its columns. Stream jobs use the data-movement
 * rule language, so the columns are handed to the DM rule parser.
 */
public class StreamJobTRParser {

    private StreamJobTRParser() {
    }

    public static TRExpression parse(int column, String trrule, List<StreamMetaColumn> columnMetaInput,
            Map<String, Map<String, String>> lookupPool) throws DMTransformerException {
        List<DMMetaColumn> columns = new ArrayList<>();
        if (columnMetaInput != null) {
            for (StreamMetaColumn smc : columnMetaInput) {
                DMMetaColumn mc = new DMMetaColumn();
                mc.columnName = smc.columnName;
                columns.add(mc);
            }
        }
        return TRParserNew.parse(column, trrule, columns, lookupPool, null, new HashMap<>());
    }
}
