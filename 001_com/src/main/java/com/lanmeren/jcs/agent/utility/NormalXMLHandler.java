/*
 * Parses an XML string into a DOM document at construction and answers lookups by a
 * slash-separated path. Each step in the path names a child element and its zero-based position
 * among children of that name. getPathValue walks from the root element one step at a time through
 * getNode. It returns the reached element's text only when that element's first child is a text
 * node. A step without brackets surfaces as XMLSyntaxException, and XML that fails to parse makes
 * the constructor throw.
 */
package com.lanmeren.jcs.agent.utility;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 此類為處理XML檔案之解析。使用方法：<br>
 * 傳入String 格式之XML資訊，即透過getPathValue()傳入xPATH指定所需之Value
 */
public class NormalXMLHandler
{
    String xmlString;
    Document doc;
    private boolean printXMLSyntaxErrorMsgflag = true;

    public class XMLSyntaxException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public XMLSyntaxException()
        {
            super("Invalid XML Syntax");
        }
    }

    /**
     * Discards every parser diagnostic; it is installed only when printXMLSyntaxErrorMsgflag is
     * false, and otherwise the builder's default error reporting applies.
     */
    private static class EmptyErrorHandler implements ErrorHandler {
        @Override
        public void error(SAXParseException arg0) throws SAXException {

        }

        @Override
        public void fatalError(SAXParseException arg0) throws SAXException {
        }

        @Override
        public void warning(SAXParseException arg0) throws SAXException {
        }
    }

    /**
     * 在產生NormalXMLHandler才進行parser
     * @param xml
     * @throws Exception
     */
    public NormalXMLHandler(String xml) throws Exception
    {
        this.xmlString = xml;
        parseXML();
    }

    /**
     * 實際產生parser
     * @throws Exception
     */
    private void parseXML() throws Exception
	{
    	DocumentBuilderFactory f= DocumentBuilderFactory.newInstance();
    	
		// With this feature on, any input carrying a DOCTYPE declaration makes parse throw, so no
		// DTD or entity declarations are read.
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		if (!this.printXMLSyntaxErrorMsgflag) {
			ErrorHandler h = new EmptyErrorHandler();
			b.setErrorHandler(h);
		}

        doc = b.parse(new InputSource(new StringReader(this.xmlString)));
    }

    /**
     * 傳入指定Pattern的之XML值 
     * @param path
     * @return
     * @throws Exception
     */
    public String getPathValue(String path) throws Exception
    {
        if(doc == null) parseXML();
        // The path starts with a slash and names the root element first, so elem[0] is empty and
        // elem[1] is the root, which is already doc.getDocumentElement(). For example,
        // "/root[0]/item[1]" walks only "item[1]", the second child named item.
        String[] elem = path.split("/");
        Node	node = doc.getDocumentElement();
        int		counter = 2;
        
    	if(elem.length > 2)
    	{
    		for(counter = 2; counter < elem.length; counter++)
    		{
    			node = getNode(node, elem[counter]);
    			if(node == null) break;
    		}
    	}
    	
        // An element with no children yields null rather than an empty string, and getTextContent
        // joins the text of all descendants, so "<a>x<b>y</b></a>" gives "xy".
        if(node != null && node.getChildNodes().item(0) != null && node.getChildNodes().item(0).getNodeName().equalsIgnoreCase("#text"))
            return node.getTextContent();
        else
            return null;
    }
    
    private Node getNode(Node node, String valuePair) throws XMLSyntaxException
    {
        NodeList childlist = node.getChildNodes();
        String name = "";
        int number = 0;
        int picker;
        int i;
        
        try
        {
            // A step without "[" or "]" makes indexOf return -1 and the substring calls throw,
            // which is turned into XMLSyntaxException, so a bare "item" step is rejected.
            name = valuePair.substring(0, valuePair.indexOf("["));
            number = Integer.valueOf(valuePair.subSequence(valuePair.indexOf("[") + 1, valuePair.indexOf("]")).toString());
            picker = 0;
            i = 0;
        }
        catch(StringIndexOutOfBoundsException e)
        {
            throw new XMLSyntaxException();
        }
        
        // Names match ignoring case, and picker counts only matching children, so "item[1]" skips
        // text nodes and other elements and returns the second item; fewer matches than requested
        // gives null.
        for( ; i < childlist.getLength(); i++)
            if(childlist.item(i).getNodeName().equalsIgnoreCase(name))
            {
                if(picker == number)
                    return childlist.item(i);
                picker++;
            }
        return null;
    }
}
