package com.lanmeren.metadata.dto;

public class Metaattribute {
	/**
	 * Static and not final, so one value is shared by every instance and caller; the names follow
	 * the field order below, from entityuuid to extendattribute, each joined by a comma and a
	 * space with none after the last.
	 */
	public static String getAllColumnString="entityuuid, "
		+"sequence, "
		+"attributename, "
		+"secondname, "
		+"description, "
		+"attributetype, "
		+"physicaltype, "
		+"key, "
		+"nullable, "
		+"size, "
		+"decimaldigit, "
		+"fixedlength, "
		+"defaultvalue, "
		+"ordinalposition, "
		+"autoincrement, "
		+"remark, "
		+"extendattribute";
	
	/**
	 * Same name as the entityuuid field of Metaentity.
	 */
	String entityuuid;
	int sequence;
	String attributename;
	String secondname;
	String description;
	/**
	 * The char fields here (attributetype, key, nullable, fixedlength, autoincrement) accept any
	 * character, as their setters store whatever they are given.
	 */
	char   attributetype;
	String physicaltype;
	char   key;
	char   nullable;
	int    size;
	int    decimaldigit;
	char   fixedlength;
	String defaultvalue;
	int    ordinalposition;
	char   autoincrement;
	String remark;
	String extendattribute;
	public String getEntityuuid() {
		return entityuuid;
	}
	public void setEntityuuid(String entityuuid) {
		this.entityuuid = entityuuid;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public String getAttributename() {
		return attributename;
	}
	public void setAttributename(String attributename) {
		this.attributename = attributename;
	}
	public String getSecondname() {
		return secondname;
	}
	public void setSecondname(String secondname) {
		this.secondname = secondname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public char getAttributetype() {
		return attributetype;
	}
	public void setAttributetype(char attributetype) {
		this.attributetype = attributetype;
	}
	public String getPhysicaltype() {
		return physicaltype;
	}
	public void setPhysicaltype(String physicaltype) {
		this.physicaltype = physicaltype;
	}
	public char getKey() {
		return key;
	}
	public void setKey(char key) {
		this.key = key;
	}
	public char getNullable() {
		return nullable;
	}
	public void setNullable(char nullable) {
		this.nullable = nullable;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getDecimaldigit() {
		return decimaldigit;
	}
	public void setDecimaldigit(int decimaldigit) {
		this.decimaldigit = decimaldigit;
	}
	public char getFixedlength() {
		return fixedlength;
	}
	public void setFixedlength(char fixedlength) {
		this.fixedlength = fixedlength;
	}
	public String getDefaultvalue() {
		return defaultvalue;
	}
	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}
	public int getOrdinalposition() {
		return ordinalposition;
	}
	public void setOrdinalposition(int ordinalposition) {
		this.ordinalposition = ordinalposition;
	}
	public char getAutoincrement() {
		return autoincrement;
	}
	public void setAutoincrement(char autoincrement) {
		this.autoincrement = autoincrement;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getExtendattribute() {
		return extendattribute;
	}
	public void setExtendattribute(String extendattribute) {
		this.extendattribute = extendattribute;
	}
	
	
	
}
