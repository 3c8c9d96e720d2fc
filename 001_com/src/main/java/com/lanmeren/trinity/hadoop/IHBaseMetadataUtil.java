package com.lanmeren.trinity.hadoop;

/**
 * HBase metadata of a Hadoop connection, served by the JFD server over RPC. No caller uses a member yet.
 */
public interface IHBaseMetadataUtil {
}
