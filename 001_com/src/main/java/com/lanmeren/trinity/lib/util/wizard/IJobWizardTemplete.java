/*
 * Contract for rendering a job's layout XML and DM XML as strings.
 */
package com.lanmeren.trinity.lib.util.wizard;

public interface IJobWizardTemplete {
	public String getXMLString();

	public String getDMXml();
}
