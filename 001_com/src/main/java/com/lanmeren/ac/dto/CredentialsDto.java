package com.lanmeren.ac.dto;

/**
 * One stored credential of a user: the hashed or encrypted secret and when it was set.
 */
public class CredentialsDto {

    private String userid;
    private String secret;
    private long updateTimestamp;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getSecret() {
        return secret == null ? "" : secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
