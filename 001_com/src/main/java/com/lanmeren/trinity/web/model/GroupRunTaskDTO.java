/*
 * Carries the parameters for a group run of jobs, bound from JSON or XML through public fields,
 * with unknown incoming properties ignored; toString renders all ten fields in declaration order.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "GroupRunTask")
public class GroupRunTaskDTO {
		@XmlElement
		public String specialdate;
		@XmlElement
		public String specialtime;
		@XmlElement
		public String txdate;
		@XmlElement
		public String entityname;
		@XmlElement
		public String categoryname;
		@XmlElement
		public String jobname;
		/**
		 * The three flags are Boolean wrappers, so a request that omits one leaves it null rather
		 * than false, and readers must handle that third state.
		 */
		@XmlElement
		public Boolean jobstream;
		@XmlElement
		public Boolean jobdependency;
		@XmlElement
		public String virtualsystemdate;
		@XmlElement
		public Boolean bypasserror;
		
		@Override
		public String toString() {
			return "GroupRunTaskDTO [specialdate=" + specialdate + ", specialtime=" + specialtime + ", txdate=" + txdate
					+ ", entityname=" + entityname + ", categoryname="
					+ categoryname + ", jobname=" + jobname + ", jobstream=" + jobstream + ", jobdependency="
					+ jobdependency + ", virtualsystemdate=" + virtualsystemdate + ", bypasserror=" + bypasserror + "]";
		}
}
