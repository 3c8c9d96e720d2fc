package com.lanmeren.jcs.resource.monitor;

import java.sql.Timestamp;

/**
 * Plain holder for one disk sample. The byte and time fields are boxed Long and may be null, while
 * the int counters read 0 until set.
 */
public class DiskModel {

	/** Disk Name **/
	private String name;
	/** mount point **/
	private String mountPoint;
	/** total bytes **/
	private Long totalBytes;
	/** used bytes **/
	private Long usedBytes;
	/** free bytes **/
	private Long freeBytes;
	/** available bytes **/
	private Long availableBytes;
	/** Read bytes **/
	private Long readBytes;
	/** Write bytes **/
	private Long writeBytes;
	/** IO Time **/
	private Long ioTime;
	/** Read Count **/
	private int readCount;
	/** Write Count **/
	private int writeCount;
	/** partition count **/
	private int partitionCount;
	/** file system **/
	private String fileSystem;
	/** recorded path **/
	private String path;
	/** recorded time **/
	private Timestamp recordTime;
	/** sample interval **/
	private long sampleInterval = 1;
	/** Last update tick **/
	private long lastUpdate;

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param mountPoint
	 *            the mountPoint to set
	 */
	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	/**
	 * @return the mountPoint
	 */
	public String getMountPoint() {
		return mountPoint;
	}

	/**
	 * @param totalBytes
	 *            the totalBytes to set
	 */
	public void setTotalBytes(Long totalBytes) {
		// Null is accepted and kept, so readers must allow for a missing total.
		this.totalBytes = totalBytes;
	}

	/**
	 * @return the totalBytes
	 */
	public Long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * @param usedBytes
	 *            the usedBytes to set
	 */
	public void setUsedBytes(Long usedBytes) {
		this.usedBytes = usedBytes;
	}

	/**
	 * @return the usedBytes
	 */
	public Long getUsedBytes() {
		return usedBytes;
	}

	/**
	 * @param freeBytes
	 *            the freeBytes to set
	 */
	public void setFreeBytes(Long freeBytes) {
		this.freeBytes = freeBytes;
	}

	/**
	 * @return the freeBytes
	 */
	public Long getFreeBytes() {
		return freeBytes;
	}

	/**
	 * @param availableBytes
	 *            the availableBytes to set
	 */
	public void setAvailableBytes(Long availableBytes) {
		this.availableBytes = availableBytes;
	}

	/**
	 * @return the availableBytes
	 */
	public Long getAvailableBytes() {
		return availableBytes;
	}

	/**
	 * @param readBytes
	 *            the readBytes to set
	 */
	public void setReadBytes(Long readBytes) {
		this.readBytes = readBytes;
	}

	/**
	 * @return the readBytes
	 */
	public Long getReadBytes() {
		return readBytes;
	}

	/**
	 * @param writeBytes
	 *            the writeBytes to set
	 */
	public void setWriteBytes(Long writeBytes) {
		this.writeBytes = writeBytes;
	}

	/**
	 * @return the writeBytes
	 */
	public Long getWriteBytes() {
		return writeBytes;
	}

	/**
	 * @param ioTime
	 *            the ioTime to set
	 */
	public void setIoTime(Long ioTime) {
		this.ioTime = ioTime;
	}

	/**
	 * @return the ioTime
	 */
	public Long getIoTime() {
		return ioTime;
	}

	/**
	 * @param readCount
	 *            the readCount to set
	 */
	public void setReadCount(int readCount) {
		// An int counter cannot hold a total above Integer.MAX_VALUE.
		this.readCount = readCount;
	}

	/**
	 * @return the readCount
	 */
	public int getReadCount() {
		return readCount;
	}

	/**
	 * @param writeCount
	 *            the writeCount to set
	 */
	public void setWriteCount(int writeCount) {
		this.writeCount = writeCount;
	}

	/**
	 * @return the writeCount
	 */
	public int getWriteCount() {
		return writeCount;
	}

	/**
	 * @param count
	 *            the partitionCount to set
	 */
	public void setPartitionCount(int count) {
		this.partitionCount = count;
	}

	/**
	 * @return the partitionCount
	 */
	public int getPartitionCount() {
		return this.partitionCount;
	}

	/**
	 * @param fileSystem
	 *            the fileSystem to set
	 */
	public void setFileSystem(String fileSystem) {
		this.fileSystem = fileSystem;
	}

	/**
	 * @return the fileSystem
	 */
	public String getFileSystem() {
		return fileSystem;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param recordTime
	 *            the recordTime to set
	 */
	public void setRecordTime(Timestamp recordTime) {
		// The caller's Timestamp object is stored directly, so later changes to it show here too.
		this.recordTime = recordTime;
	}

	/**
	 * @return the recordTime
	 */
	public Timestamp getRecordTime() {
		return recordTime;
	}

	/**
	 * Defaults to 1 when never set; no check stops 0 or a negative value from being stored.
	 */
	public void setSampleInterval(long sampleInterval) {
		this.sampleInterval = sampleInterval;
	}

	public long getSampleInterval() {
		return sampleInterval;
	}

	/**
	 * Reads 0 until a caller sets it.
	 */
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}
}
