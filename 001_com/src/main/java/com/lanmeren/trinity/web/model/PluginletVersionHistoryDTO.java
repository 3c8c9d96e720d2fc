/*
 * Records one pluginlet version entry: pluginletversionuid, pluginletuid, a numeric versionid,
 * checkinuseruid, fromip, checkintime and a comment. Jackson maps it through its accessors under
 * the root PluginletVersionHistory and ignores unknown properties. None of its fields carries a
 * validation constraint.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "PluginletVersionHistory")
public class PluginletVersionHistoryDTO {
	
	private String pluginletversionuid;

    private String pluginletuid;

    /**
     * A boxed Short, so it may be null; any value it holds lies between -32768 and 32767.
     */
    private Short versionid;

    private String checkinuseruid;

    private String fromip;

    /**
     * Stored as text, with no parsing or format check in this class.
     */
    private String checkintime;

    private String comment;

	public String getPluginletversionuid() {
		return pluginletversionuid;
	}

	public void setPluginletversionuid(String pluginletversionuid) {
		this.pluginletversionuid = pluginletversionuid;
	}

	public String getPluginletuid() {
		return pluginletuid;
	}

	public void setPluginletuid(String pluginletuid) {
		this.pluginletuid = pluginletuid;
	}

	public Short getVersionid() {
		return versionid;
	}

	public void setVersionid(Short versionid) {
		this.versionid = versionid;
	}

	public String getCheckinuseruid() {
		return checkinuseruid;
	}

	public void setCheckinuseruid(String checkinuseruid) {
		this.checkinuseruid = checkinuseruid;
	}

	public String getFromip() {
		return fromip;
	}

	public void setFromip(String fromip) {
		this.fromip = fromip;
	}

	public String getCheckintime() {
		return checkintime;
	}

	public void setCheckintime(String checkintime) {
		this.checkintime = checkintime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String toString() {
		return "PluginletVersionHistoryDTO [pluginletversionuid=" + pluginletversionuid + ", pluginletuid="
				+ pluginletuid + ", versionid=" + versionid + ", checkinuserid=" + checkinuseruid + ", fromip="
				+ fromip + ", checkintime=" + checkintime + ", comment=" + comment + "]";
	}

    
}
