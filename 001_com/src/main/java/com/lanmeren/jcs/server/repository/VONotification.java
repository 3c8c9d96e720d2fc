/*
 * Holds one notification row as strings that are set and read one at a time. Nothing is checked or
 * converted, so unset fields read null.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A Notification row of the repository as the JCS server's data store holds it.
 */
public class VONotification {

	private String status;
	private String channel;
	private String priority;
	private String sender;
	/**
	 * createdAt is stored as text, so comparing two rows by it compares strings. That matches time
	 * order only when every value uses the same fixed-width format.
	 */
	private String createdAt;
	private String subject;
	private String notificationUid;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setNotificationUid(String notificationUid) {
		this.notificationUid = notificationUid;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
