/*
 * Holds a role identifier whose getter returns an empty string instead of null.
 */
package com.lanmeren.ac.dto;

public class RoleDto {

    private String roleuid;

    public String getRoleuid() {
        return roleuid == null ? "" : roleuid;
    }

    public void setRoleuid(String roleuid) {
        this.roleuid = roleuid;
    }

}
