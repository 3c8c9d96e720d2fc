/*
 * Produces timestamps aligned with the server clock. It measures the offset between the local
 * clock and the server time from the RPC API once, at construction.
 */
package com.lanmeren.trinity.web.sse.trinityrpc;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.api.TrinityRPCAPI;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.Date;

public class TrinityRPCTimestamp {
    // Offset of the local clock against the server clock, in milliseconds
    private final long timeDiff;

    public TrinityRPCTimestamp() {
        try {
            TrinityRPCAPI trinityRPCAPI = SpringContextUtil.getContext().getBean(TrinityRPCAPI.class);
            this.timeDiff = System.currentTimeMillis() - trinityRPCAPI.getServerTime().getTime();
        } catch (Exception e) {
            throw new JCSRuntimeException("Get server time failed, error : " + e.getMessage());
        }
    }

    public Date getTimestamp() {
        // Example: local time 1000 and server time 400 give a timeDiff of 600, so a later local
        // time of 1500 yields 900.
        return new Date(System.currentTimeMillis() - this.timeDiff);
    }

}
