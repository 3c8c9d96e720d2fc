package com.lanmeren.trinity.hadoop;

/**
 * The RPC handler the JFD server registers for IHBaseMetadataUtil.
 */
public class HBaseMetadataUtilImpl implements IHBaseMetadataUtil {
}
