package com.lanmeren.jcs.resource.monitor;

/**
 * Plain holder for one memory sample. The byte fields are boxed Long and may be null, while page
 * size and the counts read 0 until set.
 */
public class MemModel {

	/** ------------------Mem-------------- **/
	private String name;
	/** total Bytes **/
	private Long totalBytes;
	/** used Bytes **/
	private Long usedBytes;
	/** free Bytes **/
	private Long freeBytes;
	/** available Bytes **/
	private Long availableBytes;
	/** cached Bytes **/
	private Long cachedBytes;
	/** Buffer Bytes **/
	private Long buffersBytes;
	/** swap Bytes **/
	private Long swapBytes;
	/** page size **/
	private int pageSize;
	/** process Count **/
	private int processCount;
	/** thread Count **/
	private int threadCount;
	/** data unit **/
	private String unit;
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
	 * @param cachedBytes
	 *            the cachedBytes to set
	 */
	public void setCachedBytes(Long cachedBytes) {
		this.cachedBytes = cachedBytes;
	}

	/**
	 * @return the cachedBytes
	 */
	public Long getCachedBytes() {
		return cachedBytes;
	}

	/**
	 * @param buffersBytes
	 *            the buffersBytes to set
	 */
	public void setBuffersBytes(Long buffersBytes) {
		this.buffersBytes = buffersBytes;
	}

	/**
	 * @return the buffersBytes
	 */
	public Long getBuffersBytes() {
		return buffersBytes;
	}

	/**
	 * @param swapBytes
	 *            the swapBytes to set
	 */
	public void setSwapBytes(Long swapBytes) {
		this.swapBytes = swapBytes;
	}

	/**
	 * @return the swapBytes
	 */
	public Long getSwapBytes() {
		return swapBytes;
	}

	/**
	 * @param pageSize
	 *            the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		// An int, so page size and the counts below cannot exceed Integer.MAX_VALUE.
		this.pageSize = pageSize;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param processCount
	 *            the processCount to set
	 */
	public void setProcessCount(int processCount) {
		this.processCount = processCount;
	}

	/**
	 * @return the processCount
	 */
	public int getProcessCount() {
		return processCount;
	}

	/**
	 * @param threadCount
	 *            the threadCount to set
	 */
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * @return the threadCount
	 */
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * @param unit
	 *            the unit to set
	 */
	public void setUnit(String unit) {
		// Free text; nothing here converts the byte fields to this unit.
		this.unit = unit;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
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
