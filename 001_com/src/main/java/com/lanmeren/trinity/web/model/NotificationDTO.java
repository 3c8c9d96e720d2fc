/*
 * Holds a notificationtype value and a list of NotificationListDTO entries in public fields. JAXB
 * annotations mark both as XML elements under the root Notification, and unknown JSON properties
 * are ignored.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "Notification")
public class NotificationDTO {
	
	@XmlElement
	public String notificationtype;
	@XmlElement
	public List<NotificationListDTO> notificationList;
	
	@Override
    public String toString() {
        return "NotificationDTO [notificationtype=" + notificationtype + ", notificationList=" + notificationList + "]";
    }

}
