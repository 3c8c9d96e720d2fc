/*
 * Shared base for HTTP consumers: setters for a JDBC connection and timeouts, plus default helpers
 * that reject unsuccessful responses and read a response body as text.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.stream.Collectors;

public interface RequestConsumer {

    void setConnection(Connection connection);

    void setConnectionTimeout(int connectionTimeout);

    void setReadTimeout(int readTimeout);

    /**
     * Any status outside 200-299 becomes an IOException carrying the code and message.
     */
    default void statusCodeHandle(HttpResponse res) throws IOException{
        if (!HttpStatusCodes.isSuccess(res.getStatusCode()) ) {
            throw new IOException("Bad status code: " + res.getStatusCode() + "error: " + res.getStatusMessage());
        }
    }

    default String readContent(HttpResponse res)throws IOException{
        statusCodeHandle(res);

        // Closing the reader also closes the response content; lines are rejoined with \n, which
        // drops a final line break.
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(res.getContent())) ) {

            return br.lines().collect(Collectors.joining("\n"));
        }

    }
}
