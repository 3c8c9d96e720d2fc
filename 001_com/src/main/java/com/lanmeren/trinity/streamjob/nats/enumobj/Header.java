/*
 * Fixed set of header keys, each constant carrying the lowercase string that getHeadername returns
 * for use as a header name.
 */
package com.lanmeren.trinity.streamjob.nats.enumobj;

public enum Header {

	MGD_ID("mgdid"),
	JetStream("jetstream"),
	MsgTimestamp("msgtimestamp"),
	MsgSender("msgsender"),
	SubjectName("subjectname"),
	;

	Header(String headername) {
		this.headername = headername;
	}

	private final String headername;

	public String getHeadername() {
		return headername;
	}
};
