package com.lanmeren.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Helpers for JDOM2 parsing and simple checks on elements.
 */
public class XmlUtil {
	 
    
    /**
     * 读取xml文件到文档对象
     *
     * @param fileName 文件路径地址
     * @return  文档对象，文件不存在时返回 null
     * @throws JDOMException
     * @throws IOException
     */

    public static Document FileToDocument(String fileName) throws JDOMException, IOException{

    	// A missing file returns null instead of throwing; other read and parse errors propagate.
    	Document doc = null;
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or external DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	File f = new File(fileName);
    	if (!f.exists())
    	{
    		return null;
    	}
    	doc = builder.build(f);
    	return doc;
    }
    
    public static Document InputSourceToDocument(InputSource is) throws JDOMException, IOException{
        Document doc = null; 
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or external DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	// Parses with the same entity and DTD settings as FileToDocument.
    	doc = builder.build(is);
    	return doc;
    }
    
    /**
     * 验证某个节点的属性相对于规则是否合法
     * 
     * @param   element    某个节点
     * @param   attributes 指定属性
     * @return  boolean    如果指定的节点属性合法那么返回 true，否则 false
     */

    public static boolean isLegalAttribute(Element element, Map<String, Boolean> attributes){

    	// Only presence is checked: an empty attribute value counts as present, and an empty map
    	// passes. A null flag in the map throws on unboxing.
    	java.util.Set<Map.Entry<String, Boolean>> entrySet = attributes.entrySet();
    	Iterator<Map.Entry<String, Boolean>> entries = entrySet.iterator();
    	while(entries.hasNext()){
    		Map.Entry<String, Boolean> entry = entries.next();
    		String name = entry.getKey();
    		boolean necessary = entry.getValue();
    		// 如果该属性是必须属性并且为空的话，  验证失败
    		if(necessary || element.getAttributeValue(name) != null){
    			// A present optional attribute passes too, so only a missing required one fails.
    			if(element.getAttributeValue(name) == null){
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
    
    /**
     * 验证某个节点的内容相对于规则是否合法
     * 
     * @param   element    某个节点
     * @return  boolean    如果指定的节点内容合法那么返回 true，否则 false
     */

    public static boolean isLegalElement(Element element){

    	// Uses the element's own trimmed text, so an element holding only child elements fails.
    	if(StringUtil.isBlank(element.getTextTrim())){
    		return false;
    	}else{
    		return true;
    	}
    }
    
    /**
     * 验证某个节点相对于规则是否合法
     * 
     * @param   element    某个节点
     * @return  boolean    如果指定的节点合法那么返回 true，否则 false
     */

    public static boolean isValidElement(Element element){

    	// A null element is reported invalid instead of throwing.
    	if(element == null){
    		return false;
    	}
    	
    	return isLegalElement(element);
    }

}
