package com.lanmeren.trinity.hadoop;

/**
 * HDFS browsing for a Hadoop connection, served by the JFD server over RPC.
 */
public interface IHdfsService {

	/**
	 * The entries under rootPath of the connection's HDFS, directories ending with "/".
	 */
	String[] list(String connectionUid, String rootPath) throws Exception;
}
