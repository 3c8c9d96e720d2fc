/*
 * Holds one date rule of a job's execution schedule, an element of JobExecutionDTO.dateRuleList.
 * It carries the rule type, first-day and last-day flags, a day number, a plusOrMinus string with
 * a plusOrMinusDay count, an interval, and month, day and action text, all bound by public field
 * name.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement(name = "JobExecutionDateRule")
public class JobExecutionDateRuleDTO {
    @XmlElement
    public String rule_type;
    /**
     * Boxed types stay null when a field is absent, so readers must check them before unboxing.
     */
    @XmlElement
    public Boolean is_first_day;
    @XmlElement
    public Boolean is_last_day;
    @XmlElement
    public Integer theNumberDay;
    @XmlElement
    public String plusOrMinus;
    @XmlElement
    public Integer plusOrMinusDay;
    @XmlElement
    public Integer interval;
    @XmlElement
    public String in_month;
    @XmlElement
    public String days;
    @XmlElement
    public String action;

    @Override
    public String toString() {
        return "JobExecutionDateRuleDTO [rule_type=" + rule_type + ", is_first_day=" + is_first_day + ", is_last_day="
                + is_last_day + ", theNumberDay=" + theNumberDay + ", plusOrMinus=" + plusOrMinus + ", plusOrMinusDay="
                + plusOrMinusDay + ", interval=" + interval + ", in_month=" + in_month + ", days=" + days + ", action="
                + action + "]";
    }

}
