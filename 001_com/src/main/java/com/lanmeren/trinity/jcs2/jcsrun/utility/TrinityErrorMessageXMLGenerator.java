/*
 * Builds an in-memory DOM of the form trinity/error/exception and serializes it on demand. The
 * constructor creates the empty skeleton. Each addErrorMessage call appends one exception element
 * stamped with the current time and JVM memory figures, and sets isEmpty to false for good. toXML
 * can be called at any point and returns the indented UTF-8 text of everything added so far.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import java.io.StringWriter;
import java.util.Calendar;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrinityErrorMessageXMLGenerator
{
    private Document doc;
    private DocumentBuilder docBuilder;
    /**
     * Parent of every exception entry; adds append here in call order.
     */
    private Element errorElement;
    /**
     * Starts true and becomes false on the first add; nothing resets it.
     */
    private boolean isEmpty =true;
    
    public TrinityErrorMessageXMLGenerator() {
        init();
    }
    
    private void init()
    {
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        try {
            docBuilder = dbfac.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        doc = docBuilder.newDocument();
        Element root = doc.createElement("trinity");
        doc.appendChild(root);
        errorElement = doc.createElement("error");
        root.appendChild(errorElement);
    }
    
    /**
     * Records the throwable's toString, which is its class name and message, not its stack trace.
     * The memory attributes are Runtime byte counts at the moment of the call, and the method
     * always returns false.
     */
    public boolean addErrorMessage( Throwable e ) 
    {
        isEmpty = false;
        Runtime rt = Runtime.getRuntime();
        Element errorMessage = doc.createElement("exception");
        // String concatenation renders the time in Date.toString form.
        errorMessage.setAttribute("timestamp", Calendar.getInstance().getTime()+"" );
        errorMessage.setAttribute("freememory", rt.freeMemory()+"");
        errorMessage.setAttribute("totalmemory", rt.totalMemory()+"");
        errorMessage.setTextContent("\n  "+e+"\n  If the information above does not help, please contact your local Trinity support! or Visit www.support-site.example\n");
        errorElement.appendChild(errorMessage);
        return false;
    }
    
   
    /**
     * Writes the same entry as the Throwable overload, with the message text in its place, and
     * also always returns false.
     */
    public boolean addErrorMessage( String msg ) 
    {
        isEmpty = false;
        Runtime rt = Runtime.getRuntime();
        Element errorMessage = doc.createElement("exception");
        errorMessage.setAttribute("timestamp", Calendar.getInstance().getTime()+"" );
        errorMessage.setAttribute("freememory", rt.freeMemory()+"");
        errorMessage.setAttribute("totalmemory", rt.totalMemory()+"");
        errorMessage.setTextContent("\n  "+msg+"\n  If the information above does not help, please contact your local Trinity support! or Visit www.support-site.example\n");
        errorElement.appendChild(errorMessage);
        return false;
    }
    
    public boolean isEmpty()
    {
        return isEmpty;
    }
    
    /**
     * On a transformer failure the stack trace is printed and whatever was written so far,
     * possibly an empty string, is returned.
     */
    public String toXML()
    {
        TransformerFactory transfac = TransformerFactory.newInstance();
        transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        StringWriter sw = new StringWriter();
       
        try {
            Transformer trans;
            trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // INDENT yes adds line breaks to the output; the exception text keeps its own leading
            // and trailing newlines.
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }        
        return sw.toString();
    }
    
}
