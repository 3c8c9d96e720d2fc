package com.lanmeren.bd.util;

import com.lanmeren.bd.BDException;

import java.util.Map;

/**
 * Get path information
 */
public interface BDPathUtil {

    /**
     * Verify if path is directory
     * @param config Connection information
     * @return true: directory, false: not directory
     * @throws BDException Exception
     */
    boolean isDir(Map<String, String> config) throws BDException;

    /**
     * List path information
     * @param config Connection information
     * @return List
     * @throws BDException Exception
     */
    String[] list(Map<String, String> config) throws BDException;
}
