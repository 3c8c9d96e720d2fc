package com.lanmeren.dis.datasafety.rule.token;

public interface IChecksumRule {
/**
 * get checksum char idx
 * @return
 */
public int getCheckSumIdx();

/**
 * validate checksum code
 * @param sn
 * @return
 */
public boolean validate(StringBuffer sn);

/**
 * check sum code replace
 * @param sn
 * @return
 */
public String replace(StringBuffer sn);

/**
 * get checksum code in value
 * @param sn
 * @param randomMapID
 * @return
 */
public String getChecksum(StringBuffer sn, int randomMapID);
}
