package com.lanmeren.trinity.streamjob.db.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * API ACTION Statistic definition
 */
@XmlRootElement(name = "apistatistic")
public class ApiStatisticDTO {
	
	@XmlElement
	private String apiuid;
	
	@XmlElement
	private String brokeruid;
	
	/**
	 * On a new instance the counters start at 0, so the boxed getters return non-null unless a
	 * setter or deserializer puts null in. An Integer caps at 2147483647, and no overflow check is
	 * made.
	 */
	@XmlElement
	private Integer callcount = 0;
	
	@XmlElement
	private Integer totalcallcount = 0;
	
	@XmlElement
	private Integer avgtime = 0;
	
	/**
	 * mintime starts at -1, which no elapsed time can equal, to mark that no call has been timed
	 * yet. Callers must treat -1 as unset before taking a minimum, or -1 would always win.
	 */
	@XmlElement
	private Integer mintime = -1;
	
	/**
	 * maxtime starts at 0, so any first measured time of 0 or more replaces it under a max
	 * comparison.
	 */
	@XmlElement
	private Integer maxtime = 0;

	/**
	 * get api UID of this statistic record
	 * @return
	 */
	public String getApiuid() {
		return apiuid;
	}

	/**
	 * Set api UID of this statistic record
	 * @param apiuid
	 */
	public void setApiuid(String apiuid) {
		this.apiuid = apiuid;
	}

	/**
	 * get broker UID of this statistic record
	 * @return
	 */
	public String getBrokeruid() {
		return brokeruid;
	}

	/**
	 * set broker UID of this statistic record
	 * @param brokeruid
	 */
	public void setBrokeruid(String brokeruid) {
		this.brokeruid = brokeruid;
	}

	/**
	 * Get call count
	 * @return
	 */
	public Integer getCallcount() {
		return callcount;
	}

	/**
	 * Set call count
	 * @param callcount
	 */
	public void setCallcount(Integer callcount) {
		this.callcount = callcount;
	}

	/**
	 * Get total call count
	 * @return
	 */
	public Integer getTotalcallcount() {
		return totalcallcount;
	}

	/**
	 * set total call count
	 * @param totalcallcount
	 */
	public void setTotalcallcount(Integer totalcallcount) {
		this.totalcallcount = totalcallcount;
	}

	/**
	 * Get average time of this api call
	 * @return
	 */
	public Integer getAvgtime() {
		return avgtime;
	}

	/**
	 * Set average time of this api call
	 * @param avgtime
	 */
	public void setAvgtime(Integer avgtime) {
		this.avgtime = avgtime;
	}

	/**
	 * get minimum time of this api call
	 * @return
	 */
	public Integer getMintime() {
		return mintime;
	}

	/**
	 * Set minimum time of this api call
	 * @param mintime
	 */
	public void setMintime(Integer mintime) {
		this.mintime = mintime;
	}

	/**
	 * Get maximum time of this api call
	 * @return
	 */
	public Integer getMaxtime() {
		return maxtime;
	}

	/**
	 * Set maximum time of this api call
	 * @param maxtime
	 */
	public void setMaxtime(Integer maxtime) {
		this.maxtime = maxtime;
	}

	@Override
	public String toString() {
		return "ApiStatisticDTO [apiuid=" + apiuid + ", brokeruid=" + brokeruid + ", callcount=" + callcount
				+ ", totalcallcount=" + totalcallcount + ", avgtime=" + avgtime + ", mintime=" + mintime + ", maxtime="
				+ maxtime + "]";
	}

}
