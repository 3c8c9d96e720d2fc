/*
 * Turns a RequestInfo into a ready google-http-client HttpRequest. Query data is merged into the
 * URL as parameters, and Body data is serialized to JSON with Gson. Both paths share one lazily
 * built request factory on the common transport from HttpTransportFactory. Timeouts fall back to
 * 10 seconds when they are not positive.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.lanmeren.trinity.streamjob.enums.HttpPropType;
import com.lanmeren.trinity.streamjob.lib.model.RequestInfo;

import java.io.IOException;

public class ClientRequestFactory {

    private static JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    private static HttpRequestFactory requestFactory;

    /**
     * Built on first use and reused afterwards, so every request goes through one transport.
     */
    private static HttpRequestFactory getRequestFactory(){
        if(null == requestFactory){
            requestFactory = HttpTransportFactory.getTransport().createRequestFactory();
        }
        return requestFactory;
    }

    public static HttpRequest buildHttpRequest(RequestInfo info) throws IOException {

        GenericUrl url = new GenericUrl(info.getUrl());

        HttpRequest request = null;

        if (HttpPropType.DATATYPE_QUERY.value().equals(info.getDataType().value())) {
            if (null != info.getData()) {
                url.putAll(info.getData());
            }

            request = getRequestFactory().buildRequest(info.getMethodType().value(), url, null);

        } else if (HttpPropType.DATATYPE_BODY.value().equals(info.getDataType().value())) {

            // With no data the request carries no content.
            final JsonHttpContent content = (null != info.getData()) ? new JsonHttpContent(jsonFactory, info.getData()) : null;

            request = getRequestFactory().buildRequest(info.getMethodType().value(), url, (HttpContent) content);

        }

        // A non-positive timeout counts as unset: 0 becomes 10 * 1000 = 10000 ms, while 3000 stays
        // 3000 ms.
        request.setConnectTimeout((info.getConnectionTimeout() > 0) ? info.getConnectionTimeout() : 10 * 1000);
        request.setReadTimeout((info.getReadTimeout() > 0) ? info.getReadTimeout() : 10 * 1000);

        return request;
    }

}
