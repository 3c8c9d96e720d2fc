/*
 * Holds one session record for a user, identified by its jti value, with its access token, update
 * timestamp, a persisted flag and a revoked code stored as a short.
 */
package com.lanmeren.ac.dto;

public class AccessSessionsDto {

    private String useruid;
    private String jti;
    private short revoked;
    private String accesstoken;
    private long updatets;
    private boolean persisted;

    public String getUseruid() {
        return useruid;
    }

    public void setUseruid(String useruid) {
        this.useruid = useruid;
    }

    public String getJti() {
        return jti;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }

    public short getRevoked() {
        return revoked;
    }

    /**
     * Only the value 1 counts as revoked; 0 or any other number reads as not revoked.
     */
    public boolean isRevoked() {
        return 1 == this.revoked;
    }

    public void setRevoked(short revoked) {
        this.revoked = revoked;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public long getUpdatets() {
        return updatets;
    }

    public void setUpdatets(long updatets) {
        this.updatets = updatets;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }
}
