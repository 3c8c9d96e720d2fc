/*
 * checkPublishStatus returns true for any non-null status other than "N", and false for null.
 */
package com.lanmeren.trinity.streamjob.util;

/**
 * some common util
 */
public class StreamJobUtil {

    public static boolean checkPublishStatus(String status) {

        if(status == null) {
            return false;
        }

        return !"N".equals(status);
    }
}
