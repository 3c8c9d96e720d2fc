/*
 * Creates one NetHttpTransport on the first call and hands the same instance to every later
 * caller, including ClientRequestFactory.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

public class HttpTransportFactory {

    private static HttpTransport transport;

    public static HttpTransport getTransport(){

        if(null == transport){
            transport = new NetHttpTransport.Builder().build();
        }
        return transport;
    }

}
