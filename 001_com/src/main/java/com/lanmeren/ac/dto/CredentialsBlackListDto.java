/*
 * Plain holder for one black-list entry with getters and setters and no checks. updatets is a
 * primitive long, so it reads 0 when never set.
 */
package com.lanmeren.ac.dto;

/**
 * A barred password: the secret as entered, its hash and a description.
 */
public class CredentialsBlackListDto {

    private String secret;
    private String hash;
    private long updatets;
    private String description;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getUpdatets() {
        return updatets;
    }

    public void setUpdatets(long updatets) {
        this.updatets = updatets;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
