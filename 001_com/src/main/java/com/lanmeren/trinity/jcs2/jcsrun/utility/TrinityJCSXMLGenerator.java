/*
 * Turns the fields of a TrinityJCSXML object into a reply document and returns it as an XML
 * string. The command field picks the body: replystatus yields one stepstatus element, and
 * replyfile yields either a filesource or a task element plus an optional filelist. Any other
 * command, query and system included, leaves reply empty and the cmd attribute unset. Every run
 * builds a fresh document, so one generator can be reused, and DOM or transformer failures are
 * logged and turn into an empty string.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.StringWriter;
import java.util.List;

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

public class TrinityJCSXMLGenerator
{
    /**
     * Source of every value written; it is read only during generateXML, so changes made to it
     * between calls show up in the next output.
     */
    private TrinityJCSXML dao;    
    
    public TrinityJCSXMLGenerator( TrinityJCSXML myDao ) {
        dao = myDao;
    }
      
    /**
     * The output is a trinity element, with a cmd attribute, holding one reply element whose
     * children depend on the command. getTrinity_cmd() must return non-null because
     * equalsIgnoreCase is called on it.
     */
    public String generateXML()
    {
        // Create a new XML Document
        
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("trinity");
            doc.appendChild(root);
            Element root_reply = doc.createElement("reply");
            root.appendChild(root_reply);
            
            String command = dao.getTrinity_cmd();
            // The match ignores case but the attribute is always written in lower case, so
            // REPLYSTATUS yields cmd="replystatus".
            if ( command.equalsIgnoreCase("replystatus") ) {
                root.setAttribute("cmd", "replystatus") ;
                Element reply_stepstatus = doc.createElement("stepstatus");
                root_reply.appendChild(reply_stepstatus);
                reply_stepstatus.setAttribute( "taskuuid",      dao.getTask_uuid() );
                reply_stepstatus.setAttribute( "jobuuid",       dao.getJob_uuid()  );
                reply_stepstatus.setAttribute( "stepuuid",      dao.getStep_uuid() );
                reply_stepstatus.setAttribute( "startdate",     dao.getTask_startdate() );
                reply_stepstatus.setAttribute( "starttime",     dao.getTask_starttime() );
                reply_stepstatus.setAttribute( "enddate",       dao.getTask_enddate() );
                reply_stepstatus.setAttribute( "endtime",       dao.getTask_endtime() );
                reply_stepstatus.setAttribute( "elapsedtime",   dao.getElapsedtime() );
                reply_stepstatus.setAttribute( "status",        dao.getReply_status() );
                reply_stepstatus.setAttribute( "returncode",    dao.getReturncode() );    
                
                // The key alone decides whether both report attributes are written; the file name
                // is not checked.
                String sqlreportkey = dao.getSqlReportKey();
                String sqlreportfilename = dao.getReport_zipfilename();
                if ( sqlreportkey != null) {
                    reply_stepstatus.setAttribute( "sqlreportkey",  sqlreportkey );
                    reply_stepstatus.setAttribute( "sqlreportfilename", sqlreportfilename );
                }
            } else if ( command.equalsIgnoreCase("replyfile") ) {
                root.setAttribute("cmd", "replyfile");
                String filesource_status = dao.getFilesource_status();
                
                // A non-empty filesource status chooses the filesource form; a null or empty
                // status falls back to a task element built from the task fields.
                if ( filesource_status != null && filesource_status.length() > 0 ) {
                
                Element reply_filesource = doc.createElement("filesource");
                root_reply.appendChild(reply_filesource);
                reply_filesource.setAttribute( "name",  dao.getFilesource_name());
                reply_filesource.setAttribute( "triggerjob",  dao.getFilesource_triggerjob());
                reply_filesource.setAttribute( "uuid",  dao.getFilesource_uuid());
                reply_filesource.setAttribute( "status",  dao.getFilesource_status());    
                } else {
                    Element jcs_task  = doc.createElement("task");
                    root_reply.appendChild(jcs_task );
                    jcs_task.setAttribute("uuid", dao.getTask_uuid() );
                    jcs_task.setAttribute("taskdate", dao.getTask_taskdate() );
                    jcs_task.setAttribute("tasktime", dao.getTask_tasktime() );
                    jcs_task.setAttribute("txdate", dao.getTask_txdate() );
                }
                
                // The filelist is added in either form whenever the item list is non-null; an
                // empty list still yields an empty filelist element.
                if ( dao.getFileitem() != null ) {
                    Element jcs_filelist = doc.createElement("filelist");
                    root_reply.appendChild( jcs_filelist);
                    jcs_filelist.setAttribute("filesourceuuid", dao.getTask_uuid() );
                    List<FileItem> fList = dao.getFileitem();
                    // Items are written in list order, one fileitem per entry, with eight
                    // attributes copied straight from the item.
                    for ( FileItem item : fList ) {
                        Element filelist_fileitem  = doc.createElement("fileitem");
                        jcs_filelist.appendChild( filelist_fileitem) ;
                        filelist_fileitem.setAttribute("filename",  item.getFileitem_filename() );
                        filelist_fileitem.setAttribute("filepath",  item.getFileitem_filepath() );
                        filelist_fileitem.setAttribute("createdatetime", item.getFileitem_createdatetime() );
                        filelist_fileitem.setAttribute("receivedatetime", item.getFileitem_receivedatetime() );
                        filelist_fileitem.setAttribute("size", item.getFileitem_size());
                        filelist_fileitem.setAttribute("record", item.getFileitem_record());
                        filelist_fileitem.setAttribute("controlfile",   item.getFileitem_controlfile());
                        filelist_fileitem.setAttribute("result",        item.getFileitem_result() );
                    }
                }
                                
            } else if ( command.equalsIgnoreCase("query") || command.equalsIgnoreCase("system") ) {
               
            }
                      
            // No INDENT property is set, so the reply is serialized without added line breaks; the
            // empty ACCESS_EXTERNAL_DTD value stops any external DTD fetch.
            TransformerFactory transfac = TransformerFactory.newInstance();
            transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            String xmlString = sw.toString();
            return xmlString;
            
        } catch (ParserConfigurationException e) {
            JCSLog.error(TrinityJCSXMLGenerator.class, e);
        } catch (TransformerConfigurationException e) {
            JCSLog.error(TrinityJCSXMLGenerator.class, e);
        } catch (TransformerException e) {
            JCSLog.error(TrinityJCSXMLGenerator.class, e);
        }
        // Reached only after a caught failure; callers can tell a failed build by the empty
        // string, since a successful one always contains the trinity element.
        return "";
    }
}
