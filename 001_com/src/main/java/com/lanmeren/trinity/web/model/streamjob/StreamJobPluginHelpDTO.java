/*
 * Reuses PluginHelpDTO unchanged, adding only a streamjobpluginhelp XML root name and skipping
 * unknown JSON properties.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.PluginHelpDTO;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name="streamjobpluginhelp")
public class StreamJobPluginHelpDTO extends PluginHelpDTO {

}
