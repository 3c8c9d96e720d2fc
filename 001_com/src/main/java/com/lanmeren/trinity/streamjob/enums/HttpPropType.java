/*
 * Holds HTTP method names and data placements; ClientRequestFactory matches the Query or Body
 * string to put data in the URL or in a JSON body.
 */
package com.lanmeren.trinity.streamjob.enums;

public enum HttpPropType {

    METHODTYPE_GET("GET"), METHODTYPE_POST("POST"), METHODTYPE_PUT("PUT"), METHODTYPE_PATCH("PATCH"), METHODTYPE_DELETE("DELETE"), DATATYPE_QUERY("Query"), DATATYPE_BODY("Body");

    private final String type;

    private HttpPropType(String type) {
        this.type = type;
    }

    public String value() {
        return this.type;
    }

}
