/*
 * Holds a notification entry like NotificationListDTO, but as a bean with private fields, getters
 * and setters. Here destinationtype, activate and notificationtype are single Character values
 * rather than Strings, and there is no destinationname field. Jackson maps it through its
 * accessors and writes the XML root as NotificationList. Unknown input properties are dropped
 * rather than raising an error.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "NotificationList")
public class NotificationListDTOEx {
    private String notificationuid;
    private String destinationuid;
    /**
     * Character boxes a single char, so each of these three fields holds one character, or null
     * when the property is missing from the input.
     */
    private Character destinationtype;
    private Character activate;
    private Character notificationtype;

    public String getNotificationuid() {
        return notificationuid;
    }

    public void setNotificationuid(String notificationuid) {
        this.notificationuid = notificationuid;
    }

    public String getDestinationuid() {
        return destinationuid;
    }

    public void setDestinationuid(String destinationuid) {
        this.destinationuid = destinationuid;
    }

    public Character getDestinationtype() {
        return destinationtype;
    }

    public void setDestinationtype(Character destinationtype) {
        this.destinationtype = destinationtype;
    }

    public Character getActivate() {
        return activate;
    }

    public void setActivate(Character activate) {
        this.activate = activate;
    }
    
    public Character getNotificationtype() {
		return notificationtype;
	}

	public void setNotificationtype(Character notificationtype) {
		this.notificationtype = notificationtype;
	}

	@Override
	public String toString() {
		// Null Character fields appear as "null" in the output.
		return "NotificationListDTOEx [notificationuid=" + notificationuid + ", destinationuid=" + destinationuid
				+ ", destinationtype=" + destinationtype + ", activate=" + activate + ", notificationtype="
				+ notificationtype + "]";
	}
	
    
    
}
