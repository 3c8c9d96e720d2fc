/*
 * Reuses PluginPropertyDTO unchanged, adding only a streamjobpluginproperty XML root name and
 * skipping unknown JSON properties.
 */
package com.lanmeren.trinity.web.model.streamjob;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanmeren.trinity.web.model.PluginPropertyDTO;

import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement(name="streamjobpluginproperty")
public class StreamJobPluginPropertyDTO extends PluginPropertyDTO{

	
}
