/*
 * Reads rows from an XML document with XPath. The stream constructor parses the input into a DOM
 * with external entity and external DTD loading switched off, and evaluates the base XPath once to
 * get the row nodes. Each readRow call takes the next node and evaluates every mapped column
 * expression against it as a string. When the node list is used up, readRow returns null.
 */
package com.lanmeren.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDomExtrator extends DataExtrator {

    private XPathFactory factory;
    private XPath xpath;
    private NodeList nodeList;
    private java.util.Map<String, String> mapping;
    /**
     * Index of the next row node; readRow stops when it reaches the node count.
     */
    private int rowIndex = 0;

    public XmlDomExtrator(InputStream in, String baseXPath, java.util.Map<String, String> mapping)
            throws XPathExpressionException, IOException, ParserConfigurationException, SAXException {

        // The stream is closed in the finally block whether parsing succeeds or throws, so close()
        // has nothing left to release.
        try {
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
            this.mapping = mapping;
            InputSource is = new InputSource(in);
            nodeList = (NodeList) xpath.evaluate(baseXPath, document, XPathConstants.NODESET);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Works on an existing DOM node with the base XPath evaluated relative to it; no stream is
     * read or closed.
     */
    public XmlDomExtrator(Node node, String baseXPath, java.util.Map<String, String> mapping)
            throws XPathExpressionException, IOException {

        factory = XPathFactory.newInstance();
        xpath = factory.newXPath();
        this.mapping = mapping;
        nodeList = (NodeList) xpath.evaluate(baseXPath, node, XPathConstants.NODESET);
    }

     /**
      * Total number of row nodes, no matter how many have been read.
      */
     public int getRowCount() {
        return nodeList.getLength();
    }

    @Override
     public java.util.Map<String, Object> readRow() throws IOException {
        if (rowIndex == nodeList.getLength()) {
            return null;
        }
        java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
        Node node = nodeList.item(rowIndex);

        // Keys are output column names and values are XPath expressions evaluated with the row
        // node as context. A null expression leaves that column out of the row. A string result is
        // the text of the first matching node, or "" when nothing matches.
        for (java.util.Map.Entry<String, String> cols : mapping.entrySet()) {
            String stemp = null;
            try {
                String exp = cols.getValue();
                if (exp == null) {
                    continue;
                }
                stemp = (String) xpath.evaluate(exp, node);
                row.put(cols.getKey(), stemp);
            } catch (XPathExpressionException e1) {
                e1.printStackTrace();
                // Because expressions are evaluated only here, a malformed column expression
                // surfaces as an IOException on the first row.
                throw new IOException("Unable to match column content", e1);
            }
        }
        ++rowIndex;
        return row;
    }

    @Override
     public void close() throws IOException {
    }
}
