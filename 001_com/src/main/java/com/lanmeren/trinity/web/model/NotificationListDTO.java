/*
 * Describes one notification entry in six public String fields and serves as the element type of
 * NotificationDTO.notificationList. Unknown JSON properties are ignored, and JAXB names the root
 * NotificationList.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "NotificationList")
public class NotificationListDTO {

	public String destinationname;

	public String notificationuid;

	public String destinationuid;

	public String destinationtype;

	public String activate;

	public String notificationtype;
	
	@Override
    public String toString() {
        // Null fields print as "null" because string concatenation converts them.
        return "NotificationListDTO [destinationuid=" + destinationuid + ", notificationuid=" + notificationuid + ", destinationtype=" + destinationtype + ", activate=" + activate + ", notificationtype=" + notificationtype + "]";
    }

}
