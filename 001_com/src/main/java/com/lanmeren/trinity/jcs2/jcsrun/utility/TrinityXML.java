/*
 * A plain mutable holder for a set of string fields plus two string arrays, exposed through one
 * getter and setter pair per field. No method validates, copies or derives anything: each setter
 * stores its argument as given, null included, and each getter returns the stored reference. All
 * fields start null until set, so readers must handle unset values.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

public class TrinityXML {
   
    private String jcs_cmd;
    private String jcs_domain_uid;
    private String jcs_domain_name;
    private String jcs_category_uid;
    private String jcs_category_name;
    private String jcs_job_uid;
    private String jcs_job_name;
    private String jcs_job_step_uid;
    private String jcs_job_step_name;
    private String jcs_job_step_type;
    private String jcs_job_command_str;
    private String jcs_job_step;
    private String jcs_job_log;
    private String jcs_job_profile;
    /**
     * Arrays are stored and returned by reference, so a caller that changes an element after
     * setJcs_job_profile_var_name also changes what this object holds. Nothing ties this array's
     * length to the values array.
     */
    private String[] jcs_job_profile_var_name;
    /**
     * Like the names array, this keeps the caller's own instance and is not checked against it in
     * length or order.
     */
    private String[] jcs_job_profile_var_value;
    
    private String dm;
    
    private String receiver;
    
    public String getReceiver() {
        return receiver;
    }
    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
    /**
     * Returns the command exactly as set; no case folding happens here, so case-insensitive
     * comparison is left to the caller.
     */
    public String getJcs_cmd() {
        return jcs_cmd;
    }
    public void setJcs_cmd(String jcs_cmd) {
        this.jcs_cmd = jcs_cmd;
    }
    public String getJcs_domain_uid() {
        return jcs_domain_uid;
    }
    public void setJcs_domain_uid(String jcs_domain_uid) {
        this.jcs_domain_uid = jcs_domain_uid;
    }
    public String getJcs_domain_name() {
        return jcs_domain_name;
    }
    public void setJcs_domain_name(String jcs_domain_name) {
        this.jcs_domain_name = jcs_domain_name;
    }
    public String getJcs_category_uid() {
        return jcs_category_uid;
    }
    public void setJcs_category_uid(String jcs_category_uid) {
        this.jcs_category_uid = jcs_category_uid;
    }
    public String getJcs_category_name() {
        return jcs_category_name;
    }
    public void setJcs_category_name(String jcs_category_name) {
        this.jcs_category_name = jcs_category_name;
    }
    public String getJcs_job_uid() {
        return jcs_job_uid;
    }
    public void setJcs_job_uid(String jcs_job_uid) {
        this.jcs_job_uid = jcs_job_uid;
    }
    public String getJcs_job_name() {
        return jcs_job_name;
    }
    public void setJcs_job_name(String jcs_job_name) {
        this.jcs_job_name = jcs_job_name;
    }
    public String getJcs_job_step_uid() {
        return jcs_job_step_uid;
    }
    public void setJcs_job_step_uid(String jcs_job_step_uid) {
        this.jcs_job_step_uid = jcs_job_step_uid;
    }
    public String getJcs_job_step_name() {
        return jcs_job_step_name;
    }
    public void setJcs_job_step_name(String jcs_job_step_name) {
        this.jcs_job_step_name = jcs_job_step_name;
    }
    public String getJcs_job_step_type() {
        return jcs_job_step_type;
    }
    public void setJcs_job_step_type(String jcs_job_step_type) {
        this.jcs_job_step_type = jcs_job_step_type;
    }
    public String getJcs_job_command_str() {
        return jcs_job_command_str;
    }
    public void setJcs_job_command_str(String jcs_job_command_str) {
        this.jcs_job_command_str = jcs_job_command_str;
    }
    public String getJcs_job_step() {
        return jcs_job_step;
    }
    public void setJcs_job_step(String jcs_job_step) {
        this.jcs_job_step = jcs_job_step;
    }
    public String getJcs_job_log() {
        return jcs_job_log;
    }
    public void setJcs_job_log(String jcs_job_log) {
        this.jcs_job_log = jcs_job_log;
    }
    public String getJcs_job_profile() {
        return jcs_job_profile;
    }
    public void setJcs_job_profile(String jcs_job_profile) {
        this.jcs_job_profile = jcs_job_profile;
    }
    /**
     * Returns the live array, not a copy, or null if the setter was never called.
     */
    public String[] getJcs_job_profile_var_name() {
        return jcs_job_profile_var_name;
    }
    public void setJcs_job_profile_var_name(String[] jcs_job_profile_var_name) {
        this.jcs_job_profile_var_name = jcs_job_profile_var_name;
    }
    /**
     * Also the live array, so edits through it change this object's state.
     */
    public String[] getJcs_job_profile_var_value() {
        return jcs_job_profile_var_value;
    }
    public void setJcs_job_profile_var_value(String[] jcs_job_profile_var_value) {
        this.jcs_job_profile_var_value = jcs_job_profile_var_value;
    }
    public String getDm() {
        return dm;
    }
    public void setDm(String dm) {
        this.dm = dm;
    }

}
