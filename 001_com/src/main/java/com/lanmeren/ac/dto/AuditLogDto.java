package com.lanmeren.ac.dto;

/**
 * One audit entry written by the access control services.
 */
public class AuditLogDto {

    private String module;
    private String userid;
    private String action;
    private String targetType;
    private String parameteruid;
    private String parameterDescription;
    private char level;
    private String ip;
    /**
     * Defaults to 0 when never set, because this is a primitive long.
     */
    private long updateTimestamp;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getParameteruid() {
        return parameteruid;
    }

    public void setParameteruid(String parameteruid) {
        this.parameteruid = parameteruid;
    }

    public String getParameterDescription() {
        return parameterDescription;
    }

    public void setParameterDescription(String parameterDescription) {
        this.parameterDescription = parameterDescription;
    }

    public char getLevel() {
        return level;
    }

    public void setLevel(char level) {
        this.level = level;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
