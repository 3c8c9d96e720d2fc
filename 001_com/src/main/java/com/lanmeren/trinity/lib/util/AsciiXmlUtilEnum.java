/*
 * Converts control codes between caret notation (such as ^A) and XML hex character references
 * (such as &#x01;), both for single values and inside the value attributes of self-closing <prop
 * .../> elements marked usectrchar="true". Each enum constant holds one pair, and getXmlChar and
 * getAsciiChar look a pair up in either direction. getXmlKeyMap builds the ordered replacement
 * table that replaceCtrChart applies. replaceCtrChartToXML uses the same scan loop but rewrites
 * values through StrUtil.outputXMLText instead.
 */
package com.lanmeren.trinity.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pairs the caret notation of control codes 0x01 to 0x1F with their XML character references. For
 * example, c01 maps "^A" to "&#x01;". Code 0x00 has no entry.
 */
public enum AsciiXmlUtilEnum {
	 c01("^A","&#x01;"),
	 c02("^B","&#x02;"),
	 c03("^C","&#x03;"),
	 c04("^D","&#x04;"),
	 c05("^E","&#x05;"),
	 c06("^F","&#x06;"),
	 c07("^G","&#x07;"),
	 c08("^H","&#x08;"),
	 c09("^I","&#x09;"),
	 c10("^J","&#x0A;"),
	 c11("^K","&#x0B;"),
	 c12("^L","&#x0C;"),
	 c13("^M","&#x0D;"),
	 c14("^N","&#x0E;"),
	 c15("^O","&#x0F;"),
	 c16("^P","&#x10;"),
	 c17("^Q","&#x11;"),
	 c18("^R","&#x12;"),
	 c19("^S","&#x13;"),
	 c20("^T","&#x14;"),
	 c21("^U","&#x15;"),
	 c22("^V","&#x16;"),
	 c23("^W","&#x17;"),
	 c24("^X","&#x18;"),
	 c25("^Y","&#x19;"),
	 c26("^Z","&#x1A;"),
	 c27("^[","&#x1B;"),
	 c28("^\\","&#x1C;"),
	 c29("^]","&#x1D;"),
	 c30("^^","&#x1E;"),
	 c31("^_","&#x1F;");

    /**
     * Set only by the constructor; both lookups compare against these fields with equals.
     */
    String ascii;
    String xmlChar;
    private AsciiXmlUtilEnum(String ascii,String xmlChar) {
        this.ascii = ascii;
        this.xmlChar = xmlChar;
    }
    
    /**
     * Scans every constant in order and returns the reference whose caret form matches exactly, so
     * "^J" gives "&#x0A;"; no match gives null, and a null argument throws NullPointerException.
     */
    public static String getXmlChar(String in){
        for(AsciiXmlUtilEnum item : AsciiXmlUtilEnum.values()){
            if(in.equals(item.ascii)){
                return item.xmlChar;
            }
        }
        return null;
    }
    
    /**
     * Reverse of getXmlChar: "&#x03;" gives "^C", and anything else gives null.
     */
    public static String getAsciiChar(String in){
        for(AsciiXmlUtilEnum item : AsciiXmlUtilEnum.values()){
            if(in.equals(item.xmlChar)){
                return item.ascii;
            }
        }
        return null;
    }
    

    /**
     * Builds a new table on each call, and its keys and values are used as regex and replacement
     * by String.replaceAll. The LinkedHashMap keeps insertion order, so every existing ^ becomes
     * \^ before any reference is turned into a new caret; the other order would escape the carets
     * just produced.
     */
    public static Map<String,String> getXmlKeyMap(){
        Map<String,String> retMap = new LinkedHashMap<String,String>();
        // escape ^
        retMap.put("\\^", "\\\\^");
        for(AsciiXmlUtilEnum item : AsciiXmlUtilEnum.values()){
            // In a replacement string a backslash escapes the next character, so c28's plain "^\"
            // would end on a lone backslash and throw; the added backslash makes it emit ^\
            // literally.
            if(item.equals(c28)) 
            	retMap.put(item.xmlChar, item.ascii + "\\");
            else
            	retMap.put(item.xmlChar, item.ascii);
        }
        return retMap;
    }
    
    /**
     * Returns the input unchanged if it is null or empty, or has no usectrchar="true" or no
     * "<prop". Otherwise it rewrites only the first value="..." of each matching prop through
     * getXmlKeyMap, so value="&#x01;&#x1C;" becomes value="^A^\", and copies all other text as it
     * is.
     */
    public static String replaceCtrChart(String xmldata){
    	if(xmldata ==null || xmldata.isEmpty())
    		return xmldata;
    	StringBuffer sbReturn = new StringBuffer();
    	//<prop name="command" value="^A^Z" usectrchar="true"/>
    	//<prop name="usectrchar" value="true" />
    	int index1 = xmldata.indexOf("usectrchar=\"true\"");
    	if(index1 == -1)
    		return xmldata;
    	index1 = xmldata.indexOf("<prop");
    	if(index1 == -1)
    		return xmldata;
    	Map<String,String> rmap = getXmlKeyMap();
    	//<prop ... usectrchar="true" .../>
    	while(index1 != -1){
    		// find first <prop ???
    		// find /> 
    		// prop string 
    		// if is control character tag
    		// 	replace control character
    		//  join string
    		
            int index2 = xmldata.indexOf("/>");
            // When the next "/>" comes before the next "<prop", it closes some other element, such
            // as <mail .../>; the text through it is copied and the search starts again on the
            // rest.
            if(index1>index2){
            	sbReturn.append(xmldata.substring(0, index2 + 2));
            	xmldata = xmldata.substring(index2 + 2);
            	index1 = xmldata.indexOf("<prop");
            	continue;
            }
            
            sbReturn.append(xmldata.substring(0, index1));
    		String propStr = xmldata.substring(index1, index2 + 2);  
        	xmldata = xmldata.substring(index2 + 2);
    		//<prop usectrchar="true" name="command" value="^F" />
    		int useCCIdx = propStr.indexOf("usectrchar=\"true\"");
        	if(useCCIdx != -1){
        		// containt control character
        		int inxValue = propStr.indexOf("value=\"");
        		// 7 is the length of value=", so the copied prefix ends just after the opening
        		// quote, and the value runs up to the next quote.
        		sbReturn.append(propStr.substring(0, inxValue + 7));
        		propStr = propStr.substring(inxValue + 7);
        		// find closing "
        		int idxEnd = propStr.indexOf("\"");
        		String value = propStr.substring(0, idxEnd);
        		propStr = propStr.substring(idxEnd);
            	for(Map.Entry<String, String> entry : rmap.entrySet()) {
				    value = value.replaceAll(entry.getKey(), entry.getValue());
				}
            	sbReturn.append(value);
            	sbReturn.append(propStr);
        	}else{
        		sbReturn.append(propStr);
        	}
        	// When no "<prop" is left, the remaining tail, such as </xmldata>, is appended and the
        	// loop ends.
        	index1 = xmldata.indexOf("<prop");
        	if(index1 == -1)
        			sbReturn.append(xmldata);
    	}
    	return sbReturn.toString();
    }
    
    /**
     * Uses the same scanning and cutting as replaceCtrChart, but passes each matching value to
     * StrUtil.outputXMLText(value, true) instead.
     */
    public static String replaceCtrChartToXML(String xmldata){
    	if(xmldata ==null || xmldata.isEmpty())
    		return xmldata;
    	StringBuffer sbReturn = new StringBuffer();
    	//<prop name="command" value="^A^Z" usectrchar="true"/>
    	//<prop name="usectrchar" value="true" />
    	int index1 = xmldata.indexOf("usectrchar=\"true\"");
    	if(index1 == -1)
    		return xmldata;
    	index1 = xmldata.indexOf("<prop");
    	if(index1 == -1)
    		return xmldata;
    	//<prop ... usectrchar="true" .../>
    	while(index1 != -1){
    		int index2 = xmldata.indexOf("/>");
            if(index1>index2){
            	sbReturn.append(xmldata.substring(0, index2 + 2));
            	xmldata = xmldata.substring(index2 + 2);
            	index1 = xmldata.indexOf("<prop");
            	continue;
            }
            sbReturn.append(xmldata.substring(0, index1));
    		String propStr = xmldata.substring(index1, index2 + 2);  
        	xmldata = xmldata.substring(index2 + 2);
    		int useCCIdx = propStr.indexOf("usectrchar=\"true\"");
        	if(useCCIdx != -1){
        		// containt control character
        		int inxValue = propStr.indexOf("value=\"");
        		sbReturn.append(propStr.substring(0, inxValue + 7));
        		propStr = propStr.substring(inxValue + 7);
        		// find closing "
        		int idxEnd = propStr.indexOf("\"");
        		String value = propStr.substring(0, idxEnd);
        		propStr = propStr.substring(idxEnd);
            	value = StrUtil.outputXMLText(value, true);
            	sbReturn.append(value);
            	sbReturn.append(propStr);
        	}else{
        		sbReturn.append(propStr);
        	}
        	index1 = xmldata.indexOf("<prop");
        	if(index1 == -1)
        			sbReturn.append(xmldata);
    	}
    	return sbReturn.toString();
    }
    
    /**
     * Prints a mixed sample, its converted form, and that form converted back by replaceCtrChart.
     */
    public static void main(String[] args){

    	String in2 = "<xmldata><prop name=\"command\" value=\"^A^B^^^\\\" usectrchar=\"true\"/><mail type=\"U\" value=\"\" mail=\"N\" />"
    			+ "<mail type=\"U\" value=\"\" mail=\"N\" /><prop usectrchar=\"true\" name=\"command\" value=\"^F\" /><prop name=\"command\" value=\"hello\"/><prop name=\"command\" value=\"^C^D\" usectrchar=\"true\"/></xmldata>";
    	
    	System.out.println(in2);
    	String out2 = replaceCtrChartToXML(in2);
    	System.out.println(out2);
    	System.out.println(replaceCtrChart(out2));
    	
    }
    
}
