/*
 * Holds values grouped by the step1 to step7 prefixes of their names, and the XML root is
 * JobWizardData through the Jackson XML annotation. Jackson binds JSON keys to names taken from
 * the setters, underscores included, and skips keys it does not know. Each value is stored exactly
 * as given. Nothing here checks that values from different steps fit together, such as a reader
 * plugin id against the reader properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobWizardData")
public class JobWizardDataDTO {

    private String step1_src_type;
    private String step1_src_metadb_uid;
    /**
     * Each selected item is a map from strings to strings. A JSON number in an item is coerced to
     * its text, so 5 becomes "5", while a nested object or array fails the read.
     */
    private List<Map<String,String>> step1_selected_Array;
    private String step2_template;
    private String step3_jobname_prefix;
    private String step3_domainuid;
    private String step3_entityuid;
    private String step3_categoryuid;
    private String step3_agentuid;
    private String step4_reader_pluginid;
    private String step4_reader_connectionuid;
    /**
     * The amounts are strings, so "10" and "abc" both bind. Any conversion to a number happens in
     * the code that reads them.
     */
    private String step4_reader_amount;
    private String step4_writer_pluginid;
    private String step4_writer_connectionuid;
    private String step4_writer_amount;
    /**
     * Primitive booleans read false when their key is missing, and under Jackson's default
     * settings a JSON null also becomes false. So an absent flag cannot be told apart from an
     * explicit false.
     */
    private boolean step4_use_union;
    private boolean step4_use_router;
    /**
     * The property maps keep whatever keys arrive. A missing map stays null rather than empty, so
     * code that iterates it needs a null check.
     */
    private Map<String,String> step5_reader_prop;
    private Map<String,String> step6_writer_prop;
    /**
     * Each record is a string-to-string map, bound the same way as the selected items.
     */
    private List<Map<String,String>> step7_records;

    public String getStep1_src_type() {
        return step1_src_type;
    }

    public void setStep1_src_type(String step1_src_type) {
        this.step1_src_type = step1_src_type;
    }

    public String getStep1_src_metadb_uid() {
        return step1_src_metadb_uid;
    }

    public void setStep1_src_metadb_uid(String step1_src_metadb_uid) {
        this.step1_src_metadb_uid = step1_src_metadb_uid;
    }

    /**
     * Jackson keeps the capital A from the setter name, so the JSON key must be exactly
     * step1_selected_Array. With default settings, a lowercase key is treated as unknown and
     * dropped.
     */
    public List<Map<String,String>> getStep1_selected_Array() {
        return step1_selected_Array;
    }

    public void setStep1_selected_Array(List<Map<String,String>> step1_selected_Array) {
        this.step1_selected_Array = step1_selected_Array;
    }

    public String getStep2_template() {
        return step2_template;
    }

    public void setStep2_template(String step2_template) {
        this.step2_template = step2_template;
    }

    public String getStep3_jobname_prefix() {
        return step3_jobname_prefix;
    }

    public void setStep3_jobname_prefix(String step3_jobname_prefix) {
        this.step3_jobname_prefix = step3_jobname_prefix;
    }

    public String getStep3_domainuid() {
        return step3_domainuid;
    }

    public void setStep3_domainuid(String step3_domainuid) {
        this.step3_domainuid = step3_domainuid;
    }

    public String getStep3_entityuid() {
        return step3_entityuid;
    }

    public void setStep3_entityuid(String step3_entityuid) {
        this.step3_entityuid = step3_entityuid;
    }

    public String getStep3_categoryuid() {
        return step3_categoryuid;
    }

    public void setStep3_categoryuid(String step3_categoryuid) {
        this.step3_categoryuid = step3_categoryuid;
    }

    public String getStep3_agentuid() {
        return step3_agentuid;
    }

    public void setStep3_agentuid(String step3_agentuid) {
        this.step3_agentuid = step3_agentuid;
    }

    public String getStep4_reader_pluginid() {
        return step4_reader_pluginid;
    }

    public void setStep4_reader_pluginid(String step4_reader_pluginid) {
        this.step4_reader_pluginid = step4_reader_pluginid;
    }

    public String getStep4_reader_connectionuid() {
        return step4_reader_connectionuid;
    }

    public void setStep4_reader_connectionuid(String step4_reader_connectionuid) {
        this.step4_reader_connectionuid = step4_reader_connectionuid;
    }

    public String getStep4_reader_amount() {
        return step4_reader_amount;
    }

    public void setStep4_reader_amount(String step4_reader_amount) {
        this.step4_reader_amount = step4_reader_amount;
    }

    public String getStep4_writer_pluginid() {
        return step4_writer_pluginid;
    }

    public void setStep4_writer_pluginid(String step4_writer_pluginid) {
        this.step4_writer_pluginid = step4_writer_pluginid;
    }

    public String getStep4_writer_connectionuid() {
        return step4_writer_connectionuid;
    }

    public void setStep4_writer_connectionuid(String step4_writer_connectionuid) {
        this.step4_writer_connectionuid = step4_writer_connectionuid;
    }

    public String getStep4_writer_amount() {
        return step4_writer_amount;
    }

    public void setStep4_writer_amount(String step4_writer_amount) {
        this.step4_writer_amount = step4_writer_amount;
    }

    /**
     * Jackson strips the is prefix from boolean getters, so the property is still named
     * step4_use_union.
     */
    public boolean isStep4_use_union() {
        return step4_use_union;
    }

    public void setStep4_use_union(boolean step4_use_union) {
        this.step4_use_union = step4_use_union;
    }

    public boolean isStep4_use_router() {
        return step4_use_router;
    }

    public void setStep4_use_router(boolean step4_use_router) {
        this.step4_use_router = step4_use_router;
    }

    public Map<String,String> getStep5_reader_prop() {
        return step5_reader_prop;
    }

    public void setStep5_reader_prop(Map<String,String> step5_reader_prop) {
        this.step5_reader_prop = step5_reader_prop;
    }

    public Map<String,String> getStep6_writer_prop() {
        return step6_writer_prop;
    }

    public void setStep6_writer_prop(Map<String,String> step6_writer_prop) {
        this.step6_writer_prop = step6_writer_prop;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes records changes this bean.
     */
    public List<Map<String,String>> getStep7_records() {
        return step7_records;
    }

    public void setStep7_records(List<Map<String,String>> step7_records) {
        this.step7_records = step7_records;
    }
}
