/*
 * Serializable pair of handler uids, handleruid and preHandlerUid. It defines no column list,
 * equals or hashCode, so instances compare by identity.
 */
package com.lanmeren.dp.dto;

import java.io.Serializable;

public class DpHandlerDepends implements Serializable {
    private static final long serialVersionUID = 7154154717018108765L;
    String handleruid;
    String preHandlerUid;

    public String getHandleruid() {
        return handleruid;
    }

    public void setHandleruid(String handleruid) {
        this.handleruid = handleruid;
    }

    public String getPreHandlerUid() {
        return preHandlerUid;
    }

    public void setPreHandlerUid(String preHandlerUid) {
        this.preHandlerUid = preHandlerUid;
    }
}
