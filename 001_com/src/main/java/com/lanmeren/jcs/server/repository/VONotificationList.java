/*
 * Holds one notification list row as plain strings that are set and read one at a time, with no
 * checks, so unset fields read null.
 */
package com.lanmeren.jcs.server.repository;

/**
 * A NotificationList row of the repository as the JCS server's data store holds it.
 */
public class VONotificationList {

	private String ownerUid;
	private String listUid;
	private String listName;
	/**
	 * content is kept as one opaque string, and mediaType is stored separately; setting one
	 * neither checks nor changes the other.
	 */
	private String content;
	private String mediaType;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public void setListUid(String listUid) {
		this.listUid = listUid;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(String ownerUid) {
		this.ownerUid = ownerUid;
	}
}
