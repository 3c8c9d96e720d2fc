package com.lanmeren.bd.util;

import com.lanmeren.bd.BDException;

import java.util.Map;

/**
 * Verify to target exist
 */
public interface BDConnectionVerification {

    /**
     * Verify connection
     * @param config Targeted connection information
     * @return Boolean
     * @throws BDException Exception
     */
    boolean isConnect(Map<String, String> config) throws BDException;
}
