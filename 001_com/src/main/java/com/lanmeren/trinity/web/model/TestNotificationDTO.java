/*
 * Carries the parts of an HTTP request, namely url, method, encoding, content type, body, and maps
 * of parameters, headers and cookies. It is a mutable Jackson bean with XML root TestNotification
 * that ignores unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "TestNotification")
public class TestNotificationDTO {

    private String url;
    private String httpMethod;
    private String encoding;
    private String contentType;
    private String body;
    /**
     * Each map starts as an empty HashMap, so a new instance, or a payload that omits the
     * property, gives an empty map rather than null. A setter called with null, as on an explicit
     * JSON null, replaces the map with null.
     */
    private Map<String,String> parameters = new HashMap<>();
    private Map<String,String> headers = new HashMap<>();
    private Map<String,String> cookies = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String,String> getParameters() {
        return parameters;
    }

    /**
     * Stores the caller's map reference as given, and the getter returns the stored map itself, so
     * later edits through either reference show up in this object.
     */
    public void setParameters(Map<String,String> parameters) {
        this.parameters = parameters;
    }

    public Map<String,String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String,String> headers) {
        this.headers = headers;
    }

    public Map<String,String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String,String> cookies) {
        this.cookies = cookies;
    }
}
