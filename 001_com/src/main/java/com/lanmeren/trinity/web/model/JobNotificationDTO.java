/*
 * Describes one notification: its name, target, type and timing, plus settings grouped under the
 * mail_, sms_, external_cmd and http_ fields. The HTTP settings cover the URL line, method,
 * encoding, content type, parameters, headers, cookies and body. All fields are public with no
 * accessors, and a nested list of NotificationListDTO entries goes with them.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.Map;

/**
 * The root element is named NotificationDTO rather than after the class, so XML payloads must use
 * that name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "NotificationDTO")
public class JobNotificationDTO { 
	
	public String notificationuid;	
	public String notificationname;
	public String description;
	public String targetuid;
	public String notificationtype;
	public String notificationtiming;
	public String targettype;
	public String attachlog;

    public String mail_subject;
    public String mail_content;
    public String mail_domain;
    public String mail_mechanisms;

    public String sms_subject;
    public String sms_content;
    public String external_cmd;
    
    public String http_urlLine;
    public String http_method;
    public String http_encode;
    public String http_contentType;

    /**
     * Parameters, headers and cookies are name-to-value maps, so each name can carry only one
     * value.
     */
    public Map<String, String> http_parameter;
    public Map<String, String> http_head;
    public Map<String, String> http_cookie;
    public String http_body;
    
    public List<NotificationListDTO> list;
    
	/**
	 * toString prints every field on one line, including the mail and HTTP content and the cookie
	 * map.
	 */
	@Override
	public String toString() {
		return "JobNotificationDTO [notificationuid=" + notificationuid + ", notificationname=" + notificationname
				+ ", description=" + description + ", targetuid=" + targetuid + ", notificationtype=" + notificationtype
				+ ", notificationtiming=" + notificationtiming + ", targettype=" + targettype + ", attachlog="
				+ attachlog + ", mail_subject=" + mail_subject + ", mail_content=" + mail_content + ", mail_domain="
				+ mail_domain + ", mail_mechanisms=" + mail_mechanisms + ", sms_subject=" + sms_subject
				+ ", sms_content=" + sms_content + ", external_cmd=" + external_cmd + ", http_urlLine=" + http_urlLine
				+ ", http_method=" + http_method + ", http_encode=" + http_encode + ", http_contentType="
				+ http_contentType + ", http_parameter=" + http_parameter + ", http_head=" + http_head
				+ ", http_cookie=" + http_cookie + ", http_body=" + http_body + ", list=" + list + "]";
	}
}
