package com.lanmeren.bd.util;

import com.lanmeren.bd.BDException;

import java.util.List;
import java.util.Map;

/**
 * Load database metadata
 */
public interface BDMetadata {

    /**
     * Get database table list
     * @param pattern Search text
     * @param config Connection configuration
     * @return List table information
     * @throws BDException Exception
     */
    List<Map<String, String>> getTables(String pattern, Map<String, String> config) throws BDException;

    /**
     * Get database column information
     * @param config Connection configuration
     * @param tableName Table name
     * @return List database column information
     * @throws BDException Exception
     */
    List<Map<String, String>> getDetailColumns(Map<String, String> config, String tableName) throws BDException;
}
