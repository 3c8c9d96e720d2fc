package com.lanmeren.trinity.hadoop;

/**
 * The RPC handler the JFD server registers for IHiveMetadataService.
 */
public class HiveMetadataServiceImpl implements IHiveMetadataService {
}
