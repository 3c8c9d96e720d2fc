/*
 * Extracts rows from a parsed XML DOM with XPath in the same way as XmlDomExtrator, but each
 * non-null column expression is compiled once in the constructor and reused for every row. readRow
 * evaluates the compiled expressions against a deep copy of the next base node. The input stream
 * stays open after parsing until close() is called.
 */
package com.lanmeren.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDomExtrator2 extends DataExtrator {

    private XPathFactory factory;
    private XPath xpath;
    private NodeList nodeList;
    /**
     * Column name mapped to its compiled expression; null expressions from the mapping have no
     * entry, so those columns never appear in rows.
     */
    private java.util.Map<String, XPathExpression> mappingEvl;
    private int rowIndex;
    private InputStream in;
    private InputSource is;
    private java.util.Map<String, Object> row;

    public XmlDomExtrator2(InputStream in, String baseXPath, java.util.Map<String, String> mapping)
            throws XPathExpressionException, IOException, ParserConfigurationException, SAXException {

        this.in = in;
        factory = XPathFactory.newInstance();
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        dfactory.setNamespaceAware(false);
        // do not resolve external entities or external DTDs
        dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dfactory.newDocumentBuilder();
        Document document = builder.parse(in);
        xpath = factory.newXPath();
        this.mappingEvl = new java.util.HashMap<String, XPathExpression>();
        row = new java.util.HashMap<String, Object>();
        // Compiling here makes a malformed column expression fail construction instead of the
        // first readRow call.
        for (java.util.Map.Entry<String, String> cols : mapping.entrySet()) {
            String exp = cols.getValue();
            if (exp == null) {
                continue;
            }
            XPathExpression expr = xpath.compile(exp);
            mappingEvl.put(cols.getKey(), expr);
        }
        this.is = new InputSource(in);
        nodeList = (NodeList) xpath.evaluate(baseXPath, document, XPathConstants.NODESET);

    }

     /**
      * Counts the rows returned so far; it reaches the node count after the last row.
      */
     public int getRowCount() {
        return this.rowIndex;
    }

    @Override
     public java.util.Map<String, Object> readRow() throws IOException {
        if (rowIndex == nodeList.getLength()) {
            return null;
        }

        java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
        Node node = nodeList.item(rowIndex);
        // The clone has no parent, so expressions that step to the parent or other ancestors find
        // no node and yield "".
        Node next = node.cloneNode(true);
        for (java.util.Map.Entry<String, XPathExpression> cols : mappingEvl.entrySet()) {
            String stemp = null;
            try {
                stemp = (String) cols.getValue().evaluate(next);
                row.put(cols.getKey(), stemp);
            } catch (XPathExpressionException e1) {
                e1.printStackTrace();
                throw new IOException("Unable to match column content", e1);
            }
        }

        // Advanced only after every column has been evaluated, so an exception leaves the same
        // node to be read again.
        ++rowIndex;

        return row;
    }

    @Override
     public void close() throws IOException {
        // Closes the stream that was parsed in the constructor.
        in.close();
    }
}
