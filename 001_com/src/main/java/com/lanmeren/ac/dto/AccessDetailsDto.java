/*
 * Holds one user's access record: access timestamps, a coded lock state, a failed-credential
 * counter, a reset-credentials flag and the current access token. The locked field carries three
 * states: 0 is unlocked, 1 is set by the admin methods and 2 is set by lockAccount. The ordinary
 * lock and unlock calls leave an admin lock unchanged.
 */
package com.lanmeren.ac.dto;

public class AccessDetailsDto {

    private String userid;
    private Long accessts;
    private Long lastaccessts;
    private short locked;
    private short resetcred;
    private short invalidcredcnt;
    private String accesstoken;
    private long updatets;
    private boolean persisted;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public Long getAccessts() {
        return accessts;
    }

    public void setAccessts(Long accessts) {
        this.accessts = accessts;
    }

    public Long getLastaccessts() {
        return lastaccessts;
    }

    public void setLastaccessts(Long lastaccessts) {
        this.lastaccessts = lastaccessts;
    }

    /**
     * An admin lock (1) stays in place. Otherwise the value becomes 2, which isLocked also counts
     * as locked.
     */
    public void lockAccount() {
        if (this.locked != 1) {
            this.locked = 2;
        }
    }

    /**
     * Does nothing while admin-locked. Otherwise it clears the lock and resets invalidcredcnt to
     * 0, so counting failures starts over.
     */
    public void unlockAccount() {
        if (this.locked != 1) {
            this.locked = 0;
            this.invalidcredcnt = 0;
        }
    }

    public boolean isLocked() {
        return this.locked > 0;
    }

    public short getLocked() {
        return locked;
    }

    public void setLocked(short locked) {
        this.locked = locked;
    }

    public short getInvalidcredcnt() {
        return invalidcredcnt;
    }

    public void setInvalidcredcnt(short invalidcredcnt) {
        this.invalidcredcnt = invalidcredcnt;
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

    public short getResetcred() {
        return resetcred;
    }

    public void setResetcred(short resetcred) {
        this.resetcred = resetcred;
    }

    public void resetCredentials() {
        this.resetcred = 1;
    }

    public boolean isResetCredentials() {
        return this.resetcred == 1;
    }

    /**
     * True only when neither access timestamp has been set, that is, both are still null.
     */
    public boolean isFirstTimeAccess() {

        return this.accessts == null && this.lastaccessts == null;
    }

    public void adminLockAccount() {
        this.locked = 1;
    }

    /**
     * Clears either lock value, 1 or 2, together with the failure count.
     */
    public void adminUnlockAccount() {
        this.locked = 0;
        this.invalidcredcnt = 0;
    }

    public boolean isAdminlocked() {
        return this.locked == 1;
    }
}
