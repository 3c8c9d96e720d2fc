/*
 * Parses an XML string once at construction, then on request rewrites ${NAME} tokens in three
 * kinds of attribute and serializes the tree back to a UTF-8 string. The rule attributes of
 * columns under column-meta-output, and the path and name of every file element, each pass through
 * domain substitution first and date substitution second. The domain map feeds the first pass and
 * the two date strings feed the second. A failed parse leaves the document null, and
 * parseTransformerXML then returns null instead of throwing.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.common.util.SystemVariableDrawer;
import com.lanmeren.jcs.agent.utility.SystemDataGenerator;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TrinityDMTransformerHandler
{
    /**
     * Null after a failed parse; parseTransformerXML edits this tree in place, so getXMLDoc sees
     * the rewritten attributes afterwards.
     */
    private Document xml;

    private String xmlString;
    
    /**
     * Nothing in this class sets it true, so parseXML always installs the silent error handler.
     */
    private boolean printXMLSyntaxErrorMsgflag = false;
    
    /**
     * Name-to-value lookup for ${NAME} tokens; null switches domain substitution off, and names
     * match case-sensitively.
     */
    private HashMap<String, String>  DomainMap =null;
    
    /**
     * This and pretxdate are converted to Calendars again on every replaceTXDate call.
     */
    private String txdate;
    
    private String pretxdate;
    
    /**
     * Parsing runs here after all fields are set; bad XML does not throw but leaves the document
     * null.
     */
    public TrinityDMTransformerHandler( String xml, HashMap<String, String>  DomainMap, String txdate, String pretxdate )
    {
        this.xmlString  = xml;
        this.DomainMap = DomainMap;
        this.txdate = txdate;
        this.pretxdate = pretxdate;
        parseXML();
    }

    public Document getXMLDoc()
    {
        return this.xml;
    }  
    
    public String parseTransformerXML() throws Exception    
    {
        if ( this.xml == null )
            return null;
        
        NodeList nd = xml.getElementsByTagName("column-meta-output");
        if ( nd != null && nd.getLength() > 0 ) {
            // The node list is fetched again on each pass; only attributes change, so index
            // positions stay stable.
            int metaoutputSize = xml.getElementsByTagName("column-meta-output").getLength();
            for ( int index = 0; index < metaoutputSize; index++ ) {
                Element el_metaout = (Element) xml.getElementsByTagName("column-meta-output").item(index);
                if ( el_metaout != null ) {
                    // Matches columns at any depth under this element, not just its direct
                    // children.
                    NodeList nlist = el_metaout.getElementsByTagName("column");
                    for ( int counter  = 0; counter < nlist.getLength(); counter++ ) {
                        Element ele = (Element)nlist.item(counter);
                        String rule = ele.getAttribute("rule");
                        // A missing rule reads as an empty string, so such columns are skipped and
                        // gain no attribute.
                        if ( rule != null && rule.length() > 0 ) {
                            // Domain names go first: with BASE mapped to /data, ${BASE}/${TXDATE}
                            // becomes /data/${TXDATE} before the date pass sees it.
                            rule = replaceTXDate(replaceDomainVariables(rule));
                            ele.setAttribute("rule", rule);
                        }
                    }
                }
            }
        }
        
        nd = xml.getElementsByTagName("file");
        if ( nd != null && nd.getLength() > 0 ) {
            int fileSize = xml.getElementsByTagName("file").getLength();
            for ( int index = 0; index < fileSize; index++ ) {
                Element el_file = (Element) xml.getElementsByTagName("file").item(index);
                if ( el_file != null ) {
                    // Unlike rule, these are written back even when absent, so each file element
                    // leaves with both attributes, possibly empty.
                    String path = el_file.getAttribute("path");
                    String name = el_file.getAttribute("name");
                    path = replaceTXDate(replaceDomainVariables(path));
                    name = replaceTXDate(replaceDomainVariables(name));
                    el_file.setAttribute("path", path);
                    el_file.setAttribute("name", name);
                }
            }
        }
        
        TransformerFactory transfac = TransformerFactory.newInstance();
        transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer trans = transfac.newTransformer();
        trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(xml);
        trans.transform(source, result);
        String xmlString = sw.toString();
        return xmlString;        
    }
    
    /**
     * Collects the distinct ${...} tokens, then replaces every occurrence of each token whose
     * inner name is a DomainMap key; unknown names stay as written. Trace: a${X}b${Y}c splits into
     * a, X}b and Y}c, giving the tokens ${X} and ${Y}.
     */
    public String replaceDomainVariables( String text)
    {
        if ( DomainMap == null )
            return text;
        
        String[] StringPair = text.split("\\$\\{");
        String finalText = text;
        HashMap<String, String> strPairs = new HashMap<String,String>();
        for (String str:StringPair){
            if (str.indexOf("}")>-1){
                String temp = "${"+str.substring(0, str.indexOf("}")+1);
                strPairs.put(temp,temp);
            }
        }
        
        for (String ikey: strPairs.keySet()){
            // Strips the leading ${ and the trailing } to form the key, so ${HOME} looks up HOME.
            String key = ikey.trim().substring(2,ikey.length()-1);
            if (DomainMap.get(key)!=null){
                // A literal replace keeps the name and any "$" or "\" in the value literal.
                finalText = finalText.replace(ikey, DomainMap.get(key)); 
            }
        }
        return finalText;
    }
    
    public String replaceTXDate(String text)
    {
        Calendar ca = SystemDataGenerator.changeYYYYMMDD2Calendar(txdate);
        Calendar capretxdate = SystemDataGenerator.changeYYYYMMDD2Calendar(pretxdate);
        String[] StringPair = text.split("\\$\\{");
        String finalText = text;
        HashMap<String, String> strPairs = new HashMap<String,String>();
        SystemVariableDrawer draw = new SystemVariableDrawer(ca, capretxdate);
        for (String str:StringPair){
            if (str.indexOf("}")>-1){
                // Upper-casing merges ${txdate} and ${TXDATE} into one map entry and one lookup.
                String temp = "${"+str.substring(0, str.indexOf("}")+1).toUpperCase();
                strPairs.put(temp, draw.getSystemVariables(temp));
            }
        }
        for (String ikey: strPairs.keySet()){
            String key = ikey.trim().substring(2,ikey.length()-1);
            // A result equal to the token, ignoring case, means the drawer did not resolve it, so
            // the text keeps the token.
            if (strPairs.get(ikey).equalsIgnoreCase(ikey) ) 
                continue;
            // The (?i) flag matches the name in any case, so every spelling in the text is
            // replaced, not only the upper-case one.
            finalText = finalText.replaceAll("\\$\\{(?i)"+key+"\\}", strPairs.get(ikey)); 
        }
        return finalText;
    }
    
    private void parseXML()
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); 
        try {
            // Any DOCTYPE now fails the parse, and a parser without this feature throws
            // ParserConfigurationException here; either way the catch logs it and xml stays null.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            if ( !printXMLSyntaxErrorMsgflag ) {
                ErrorHandler h= new EmptyErrorHandler();
                b.setErrorHandler(h);
            }
            xml = b.parse(new InputSource(new StringReader(xmlString)));
        } catch (ParserConfigurationException e) {
            JCSLog.error(TrinityJCSXMLHandler.class, e );
        } catch (SAXException e) {
            JCSLog.error(TrinityJCSXMLHandler.class, e);
        } catch (IOException e) {
            JCSLog.error(TrinityJCSXMLHandler.class, e );
    
        }
 
    }
 
    /**
     * Ignores every callback, so the parser reports nothing through its handler; parse still
     * throws on malformed input.
     */
    private static class EmptyErrorHandler implements ErrorHandler {
        public void error(SAXParseException exception) throws SAXException {    }
        public void fatalError(SAXParseException exception) throws SAXException {    }
        public void warning(SAXParseException exception) throws SAXException {    }
    }
}
