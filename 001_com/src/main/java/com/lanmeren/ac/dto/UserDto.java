/*
 * Mutable holder filled by the user DAO and read by the access rules. Fields are stored exactly as
 * given. updatets is a Long, so an unknown time stays null instead of 0. The roles list is never
 * null through the shown constructor and setter.
 */
package com.lanmeren.ac.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the access control rules see it. type "R" is the root user; localaccount "1" marks an
 * account that logs in with its local credentials even when LDAP authentication is on.
 */
public class UserDto {

    private String useruid;
    private String userid;
    private String type;
    private boolean activate;
    private boolean onlyForExecution;
    private String localaccount;
    private Long updatets;
    /**
     * Starts as an empty list, so getRoles on a fresh object can be iterated without a null check.
     */
    private List<RoleDto> roles = new ArrayList<>();

    public String getUseruid() {
        return useruid;
    }

    public void setUseruid(String useruid) {
        this.useruid = useruid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    public boolean isOnlyForExecution() {
        return onlyForExecution;
    }

    public void setOnlyForExecution(boolean onlyForExecution) {
        this.onlyForExecution = onlyForExecution;
    }

    public String getLocalaccount() {
        return localaccount;
    }

    public void setLocalaccount(String localaccount) {
        this.localaccount = localaccount;
    }

    public Long getUpdatets() {
        return updatets;
    }

    public void setUpdatets(Long updatets) {
        this.updatets = updatets;
    }

    public List<RoleDto> getRoles() {
        return roles;
    }

    public void setRoles(List<RoleDto> roles) {
        // A null argument becomes a new empty list. A non-null list is kept as the same object, so
        // later changes to it by the caller change this user's roles.
        this.roles = null == roles ? new ArrayList<>() : roles;
    }
}
