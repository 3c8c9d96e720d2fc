package com.lanmeren.trinity.hadoop;

/**
 * Hive metadata of a Hadoop connection, served by the JFD server over RPC. No caller uses a member yet.
 */
public interface IHiveMetadataService {
}
