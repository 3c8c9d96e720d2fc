/*
 * Parses a job-control XML message into a DOM once, at construction, then maps its attributes into
 * a TrinityJCSXML value object when asked. The constructor stores the raw string and calls
 * parseXML, so a malformed string or one with a DOCTYPE makes construction throw, and no instance
 * is produced. parseTrinityXML reads the cmd attribute of the first trinity element and picks a
 * branch. run and file read server, domain, job, flow and task data, then either file-service
 * settings or step settings keyed on the step type; the query, reply and move commands read
 * smaller subsets. Most reads go through getElementAttr, which looks only at the first element of
 * a tag anywhere in the document, while repeated elements such as var, fileitem and ftp are walked
 * in document order, and domain variable values pass through replaceSystemVar.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import com.lanmeren.trinity.jcs2.jcsrun.cryptogram.Base64Handler;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.DMParser;
import com.lanmeren.trinity.jcs2.jcsrun.dmparser.VODataManagement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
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

/**
 * Holds exactly one parsed message: xmlString is set only in the constructor and xml only by
 * parseXML, so a new instance is needed for each XML string.
 */
public class TrinityJCSXMLHandler {
    
    /**
     * Parsed DOM that every reader method shares; it is assigned only when parse returns, so it is
     * never left half-built.
     */
    private Document xml;
    /**
     * Raw XML text from the constructor; parseXML reads it as characters through a StringReader,
     * so the parser does no byte-level charset detection on it.
     */
    private String xmlString;
    /**
     * Initialized false and not set anywhere in this class, so parseXML installs the silent error
     * handler on every parse.
     */
    private boolean printXMLSyntaxErrorMsgflag = false;

    /**
     * Parses immediately; parser configuration errors and syntax errors both propagate, so any
     * instance that finishes construction holds a Document.
     */
    public TrinityJCSXMLHandler(String xml) throws Exception {
        this.xmlString = xml;
        // Must run after xmlString is assigned, because parseXML reads the field rather than
        // taking the text as an argument.
        parseXML();
    }

    /**
     * Returns the same Document that parseTrinityXML reads, not a copy, so changes a caller makes
     * to it are seen by later parseTrinityXML calls.
     */
    public Document getXMLDoc() {
        return xml;
    }

    /**
     * Builds a fresh DocumentBuilder for each call with the factory defaults, which are not
     * namespace-aware; getElementsByTagName then matches the literal tag name, so a prefixed
     * element such as x:task does not match "task".
     */
    private void parseXML() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // With this feature set, any DOCTYPE declaration is a fatal parse error, so input that
        // carries a DTD fails and the constructor throws. The feature name belongs to the
        // Xerces-based parser in the JDK, and setFeature throws ParserConfigurationException if
        // the parser in use does not support it.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        // The silent handler replaces the parser's default error reporting; it affects only how
        // problems are reported, not whether a fatal error stops the parse.
        if (!printXMLSyntaxErrorMsgflag) {
            ErrorHandler h = new EmptyErrorHandler();
            b.setErrorHandler(h);
        }
        // Input is read as characters, so the encoding named in the XML declaration does not
        // change decoding. A fatal syntax error still ends parse with a SAXParseException even
        // though the handler ignores it, and xml is then left unassigned.
        xml = b.parse(new InputSource(new StringReader(xmlString)));
    }

    /**
     * Because the constructor throws when parsing fails, this returns true for every instance that
     * finished construction.
     */
    public boolean isValidXML() {
        return xml != null;
    }

    /**
     * Looks up only the first element with the given tag name in document order, at any depth. It
     * returns an empty string, never null, when the element or the attribute is absent, so callers
     * can call equalsIgnoreCase on the result directly. Example: with two step elements,
     * getElementAttr("step", "name") reads the first one only.
     */
    public String getElementAttr(String ele, String attr) {
        NodeList nod = xml.getElementsByTagName(ele);
        // getElementsByTagName returns an empty list rather than null when nothing matches, so the
        // length test is the check that handles a missing element.
        if (nod == null || nod.getLength() < 1) {
            return "";
        }
        // getElementsByTagName returns only Element nodes, so this cast cannot fail.
        Element element = (Element) nod.item(0);
        String attri = element.getAttribute(attr);
        // DOM getAttribute gives an empty string for a missing attribute; this guard keeps the
        // never-null contract even if an implementation returns null.
        if (attri == null) {
            attri = "";
        }
        return attri;
    }

    /**
     * Returns null only when no Document is held; otherwise it returns a TrinityJCSXML whose
     * command is set and whose other fields depend on the command. Commands compare
     * case-insensitively, and an unknown or missing cmd yields an object with only the command
     * set, which is an empty string when there is no trinity element. Exceptions from number
     * conversion, base64 and gzip decoding, data-management parsing and XML serialization
     * propagate to the caller.
     */
    public TrinityJCSXML parseTrinityXML() throws Exception {
        if (xml == null) {
            return null;
        }
        // A new value object is built on every call, so calling this twice gives two independent
        // objects filled from the same Document.
        TrinityJCSXML txml = new TrinityJCSXML();
        String cmd = "";
        // cmd is never null because getElementAttr returns an empty string at worst, so the
        // equalsIgnoreCase calls below cannot throw NullPointerException.
        cmd = getElementAttr("trinity", "cmd");
        txml.setTrinity_cmd(cmd);
        // run and file share the server, domain, job, flow and task fields. The inner test on file
        // picks the file-service fields and the other case takes step handling, so run is the only
        // command that reaches the step-type chain.
        if (cmd.equalsIgnoreCase("run") || cmd.equalsIgnoreCase("file")) {
            txml.setJcsserver_ip(getElementAttr("jcsserver", "ip"));

            txml.setJcsserver_mode(getElementAttr("jcsserver", "mode"));
            // Port values stay strings with no numeric check, so a missing port attribute is
            // stored as an empty string.
            txml.setJcsserver_udp_port(getElementAttr("jcsserver", "port"));
            txml.setJcsserver_tcp_port(getElementAttr("jcsserver", "tcpport"));

            //domain
            txml.setDomain_name(getElementAttr("domain", "name"));
            // Collects every var element in the whole document, not only those nested under
            // domain.
            NodeList nlist = xml.getElementsByTagName("var");
            HashMap<String, String> map = new HashMap<String, String>();
            for (int counter = 0; counter < nlist.getLength(); ++counter) {
                Element ele = (Element) nlist.item(counter);
                String varname = ele.getAttribute("name");
                String varvalue = ele.getAttribute("value");
                // Keeps the same never-null rule as getElementAttr, so toUpperCase and
                // replaceSystemVar below always receive a string.
                if (varname == null) {
                    varname = "";
                }
                if (varvalue == null) {
                    varvalue = "";
                }
                // Names are upper-cased to form keys, so name="home" and name="HOME" collide and
                // the later var in document order wins. Values pass through replaceSystemVar
                // first; for example, value "${PATH}" stores the process PATH when that variable
                // is set.
                map.put(varname.toUpperCase(), replaceSystemVar(varvalue));
            }
            txml.setDomain_var(map);
            //job
            txml.setJob_uuid(getElementAttr("job", "uuid"));
            txml.setJob_category(getElementAttr("job", "category"));
            txml.setJob_bussentity(getElementAttr("job", "bussentity"));
            txml.setJob_name(getElementAttr("job", "name"));
            txml.setJob_type(getElementAttr("job", "type"));
            //flow
            txml.setFlow_name(getElementAttr("flow", "name"));
            txml.setFlow_uuid(getElementAttr("flow", "uuid"));
            //Task
            txml.setTask_taskdate(getElementAttr("task", "taskdate"));
            txml.setTask_tasktime(getElementAttr("task", "tasktime"));
            txml.setTask_txdate(getElementAttr("task", "txdate"));
            txml.setTask_pretxdate(getElementAttr("task", "pretxdate"));
            txml.setTask_uuid(getElementAttr("task", "uuid"));
            txml.setTask_nodeid(getElementAttr("task", "nodeid"));
            // Only file reads the file-service elements; the step-type chain below is skipped
            // entirely for it.
            if (cmd.equalsIgnoreCase("file")) { //file service handler
                txml.setFileservice_ip(getElementAttr("fileservice", "ip"));
                txml.setFileservice_port(getElementAttr("fileservice", "port"));
                
                //file source
                txml.setFilesource_name(getElementAttr("filesource", "name"));
                txml.setFilesource_triggerjob(getElementAttr("filesource", "triggerjob"));
                txml.setFilesource_uuid(getElementAttr("filesource", "uuid"));

                //file service directory
                txml.setFsdirectory_corruptdir(getElementAttr("fsdirectory", "corruptdir"));
                txml.setFsdirectory_duplicatedir(getElementAttr("fsdirectory", "duplicatedir"));
                txml.setFsdirectory_receivedir(getElementAttr("fsdirectory", "receivedir"));
                txml.setFsdirectory_targetdir(getElementAttr("fsdirectory", "targetdir"));
                txml.setFsdirectory_completedir(getElementAttr("fsdirectory", "completedir"));

                //file service filename and other attributes
                txml.setFsname_bypasszero(getElementAttr("fsname", "bypasszero"));
                txml.setFsname_checkdup(getElementAttr("fsname", "checkdup"));
                txml.setFsname_endpos(getElementAttr("fsname", "endpos"));
                txml.setFsname_filename(getElementAttr("fsname", "filename"));
                // Only a case-insensitive "data" yields D; every other value, including a missing
                // attribute, yields C.
                String filetype="";
                filetype=getElementAttr("fsname", "filetype");
                if(filetype.equalsIgnoreCase("data")){
                    filetype="D";
                }
                else{
                    filetype="C";
                }
                txml.setFsname_filetype(filetype);
                txml.setFsname_filterdup(getElementAttr("fsname", "filterdup"));
                // Integer.valueOf takes the raw attribute, so a missing maxfile ("" here) throws
                // NumberFormatException out of parseTrinityXML, as does a value with surrounding
                // spaces such as " 5"; "5" becomes 5.
                txml.setFsname_maxfile(Integer.valueOf(getElementAttr("fsname", "maxfile"))); 
                // Same conversion rule as maxfile: minfile has to be present and a plain integer,
                // or the whole parse fails.
                txml.setFsname_minfile(Integer.valueOf(getElementAttr("fsname", "minfile")));
                txml.setFsname_datafilecountmode(getElementAttr("fsname", "datafilecountmode"));
                // The override setter receives the txdateformat attribute value unchanged.
                txml.setFsname_isoverridetxdate(getElementAttr("fsname", "txdateformat"));

                //file pattern: 1-begin; 2-end; 3-abs; 4-full
                String patt = "";
                // Maps the pattern word to a code: begin is 1, end 2, abs 3 and full 4, matched
                // case-insensitively. Any other value, including empty, calls no setter, so the
                // field keeps whatever TrinityJCSXML starts with.
                patt = getElementAttr("fsname", "pattern");
                if (patt.equalsIgnoreCase("begin")) {
                    txml.setFsname_pattern("1");
                } else if (patt.equalsIgnoreCase("end")) {
                    txml.setFsname_pattern("2");
                } else if (patt.equalsIgnoreCase("abs")) {
                    txml.setFsname_pattern("3");
                } else if (patt.equalsIgnoreCase("full")) {
                    txml.setFsname_pattern("4");
                }
                txml.setFsname_startpos(getElementAttr("fsname", "startpos"));
                // timeout is converted like maxfile, so it too has to be present and a plain
                // integer.
                txml.setFsname_timeout(Integer.valueOf(getElementAttr("fsname", "timeout")));
                // The checksum flag, file extension and algorithm are copied as text; no algorithm
                // name is checked here.
                txml.setCheck_sum(getElementAttr("fsname", "checksum"));
                txml.setCheck_sum_file_extension(getElementAttr("fsname", "checksumfe"));
                txml.setCheck_sum_algorithm(getElementAttr("fsname", "checksumalg"));
                txml.setFscf_impl_class(getElementAttr("fsname", "cfImpClass"));
                //file service ftp
                txml.setFsftp_ftpget(getElementAttr("fsftp", "ftpget"));
                txml.setFsftp_ftpmovedir(getElementAttr("fsftp", "ftpmovedir"));
                txml.setFsftp_ftppassword(getElementAttr("fsftp", "ftppassword"));
                // none maps to 0 and move to 1; anything else, including an absent attribute, maps
                // to 2.
                String postaction = getElementAttr("fsftp", "ftppostaction");
                if (postaction.equalsIgnoreCase("none")) {
                    txml.setFsftp_ftppostaction("0");
                } else if (postaction.equalsIgnoreCase("move")) {
                    txml.setFsftp_ftppostaction("1");
                } else {
                    txml.setFsftp_ftppostaction("2");
                }
                txml.setFsftp_ftpremotedir(getElementAttr("fsftp", "ftpremotedir"));
                txml.setFsftp_ftpserver(getElementAttr("fsftp", "ftpserver"));
                txml.setFsftp_ftpuser(getElementAttr("fsftp", "ftpuser"));
                txml.setFtp_binary(getElementAttr("fsftp", "binary"));
                txml.setFtp_passive(getElementAttr("fsftp", "passive"));
                txml.setFtp_sftp(getElementAttr("fsftp", "sftp"));
            }
            else { //job run handler
                //step 
                txml.setStep_command(getElementAttr("step", "command"));
                txml.setStep_name(getElementAttr("step", "name"));
                txml.setStep_seq(getElementAttr("step", "seq"));
                txml.setStep_type(getElementAttr("step", "type"));
                txml.setStep_uuid(getElementAttr("step", "uuid"));
                //success rule
                txml.setSuccessrule_rule(getElementAttr("successrule", "rule"));
                txml.setSuccessrule_value1(getElementAttr("successrule", "value1"));
                // value2 is read only when the rule equals "2"; for any other rule it is set to
                // null on purpose, so consumers see null rather than an empty string.
                if (txml.getSuccessrule_rule().equalsIgnoreCase("2")) {
                    txml.setSuccessrule_value2(getElementAttr("successrule", "value2"));
                } else {
                    txml.setSuccessrule_value2(null);
                }

                // Step types are compared case-insensitively and tried in order. A type that
                // matches none of them leaves only the step, success rule and common fields set.
                if (txml.getStep_type().equalsIgnoreCase("external command")) {
                    txml.setCommand_args(getElementAttr("command", "args"));
                    txml.setCommand_cmd(getElementAttr("command", "cmd"));
                    txml.setEmbeddedsql(getElementAttr("command", "embeddedsql"));
                    txml.setFileextensions(getElementAttr("command", "fileext"));
                    txml.setScriptsql(getElementAttr("command", "scriptsql"));
                    txml.setScriptencoding(getElementAttr("command", "scriptencoding"));
                    // The attribute donotapplyfilearg is stored through the DNTApplyFileArg setter
                    // and loadprofile through the LoadUserProfile setter; both stay as raw
                    // strings.
                    txml.setDNTApplyFileArg(getElementAttr("command", "donotapplyfilearg"));
                    txml.setLoadUserProfile(getElementAttr("command", "loadprofile"));

                    NodeList n2list = null;
                    n2list = xml.getElementsByTagName("fileitem");
                    List<FileItem> list = new ArrayList<FileItem>();
                    // Builds one FileItem per fileitem element anywhere in the document, in
                    // document order, with every attribute kept as a string and absent ones as
                    // empty. With no fileitem elements an empty list is stored, never null.
                    for (int counter = 0; counter < n2list.getLength(); ++counter) {
                        Element ele = (Element) n2list.item(counter);
                        FileItem item = new FileItem();
                        item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                        item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                        item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                        item.setFileitem_filename(ele.getAttribute("filename"));
                        item.setFileitem_filepath(ele.getAttribute("filepath"));
                        item.setFileitem_record(ele.getAttribute("record"));
                        item.setFileitem_result(ele.getAttribute("result"));
                        item.setFileitem_size(ele.getAttribute("size"));
                        list.add(item);
                    }
                    txml.setFileitem(list);

                    //source connection 
                    String sourcetype = "";
                    sourcetype = getElementAttr("sourceconnection", "type");
                    // A missing or empty type skips the source connection. A type other than jdbc,
                    // database or ftp also sets nothing. jdbc reads the jdbc-prefixed credentials
                    // plus url and driver, database and ftp read userid, password and server, and
                    // ftp also adds targetdir.
                    if (sourcetype != null && sourcetype.length() > 0) {
                        if (sourcetype.equalsIgnoreCase("jdbc")) {
                            txml.setSource_type(ConnectionType.JDBC);
                            txml.setSource_userid(getElementAttr("sourceconnection", "jdbcuserid"));
                            txml.setSource_password(getElementAttr("sourceconnection", "jdbcpassword"));
                            txml.setSource_url(getElementAttr("sourceconnection", "jdbcurl"));
                            txml.setSource_driver(getElementAttr("sourceconnection", "jdbcdriver"));
                        } else if (sourcetype.equalsIgnoreCase("database")) {
                            txml.setSource_type(ConnectionType.DATABASE);
                            txml.setSource_userid(getElementAttr("sourceconnection", "userid"));
                            txml.setSource_password(getElementAttr("sourceconnection", "password"));
                            txml.setSource_server(getElementAttr("sourceconnection", "server"));
                        } else if (sourcetype.equalsIgnoreCase("ftp")) {
                            txml.setSource_type(ConnectionType.FTP);
                            txml.setSource_userid(getElementAttr("sourceconnection", "userid"));
                            txml.setSource_password(getElementAttr("sourceconnection", "password"));
                            txml.setSource_server(getElementAttr("sourceconnection", "server"));
                            txml.setSource_targetdir(getElementAttr("sourceconnection", "targetdir"));
                        } 
                    }

                    //Target Connection
                    String targettype = "";
                    targettype = getElementAttr("targetconnection", "type");
                    // Same type rules as the source connection, applied to the first
                    // targetconnection element.
                    if (targettype != null && targettype.length() > 0) {
                        if (targettype.equalsIgnoreCase("jdbc")) {
                            txml.setTarget_type(ConnectionType.JDBC);
                            txml.setTarget_userid(getElementAttr("targetconnection", "jdbcuserid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "jdbcpassword"));
                            txml.setTarget_url(getElementAttr("targetconnection", "jdbcurl"));
                            txml.setTarget_driver(getElementAttr("targetconnection", "jdbcdriver"));
                        } else if (targettype.equalsIgnoreCase("database")) {
                            txml.setTarget_type(ConnectionType.DATABASE);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                        } else if (targettype.equalsIgnoreCase("ftp")) {
                            txml.setTarget_type(ConnectionType.FTP);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                            txml.setTarget_targetdir(getElementAttr("targetconnection", "targetdir"));
                        } 
                    }
                    // Each runas element overwrites the previous values, so with several runas
                    // elements the last one in document order wins, unlike getElementAttr, which
                    // takes the first.
                    NodeList runaslist = xml.getElementsByTagName("runas");
                    for (int counter = 0; counter < runaslist.getLength(); ++counter) {
                        Element ele = (Element) runaslist.item(counter);
                        txml.setRunas_user(ele.getAttribute("user"));
                        txml.setRunas_pwd(ele.getAttribute("pwd"));
                        txml.setRunas_port(ele.getAttribute("port"));
                    }
                } else if (txml.getStep_type().equalsIgnoreCase("data management")||txml.getStep_type().equalsIgnoreCase("data management recovery")) {
                    //data management
                    NodeList dmZipNL=xml.getElementsByTagName("dmzip");
                    DMParser parser = null;
                    // A dmzip element takes precedence: its text is base64-decoded, gunzipped by
                    // GZIPHandler into a string and handed to DMParser as text. Without dmzip, the
                    // first dm element is passed as a DOM node instead, and item(0) gives null
                    // when there is no dm element either.
                    if (dmZipNL != null&&dmZipNL.getLength()>0) {
                        Element dmZip=(Element)dmZipNL.item(0);
                        // getTextContent joins all descendant text, so any whitespace or line
                        // breaks around the encoded payload are part of the string passed to the
                        // decoder.
                        String dmZipText=dmZip.getTextContent();
                        InputStream is=new ByteArrayInputStream(Base64Handler.decode(dmZipText));
                        GZIPHandler gh=new GZIPHandler();
                        dmZipText=gh.decompress(is);
                        parser = new DMParser(dmZipText);
                    }else{
                        Element dm = (Element) xml.getElementsByTagName("dm").item(0);
                        parser = new DMParser(dm);
                    }
                    
                    // Both construction paths end in this same parse call, so the data management
                    // and data management recovery types are handled alike here.
                    VODataManagement datamgt = parser.parseDataMamangementXML();
                    txml.setDm(datamgt);
                    // Same fileitem collection as the external command branch.
                    NodeList n2list = xml.getElementsByTagName("fileitem");
                    List<FileItem> list = new ArrayList<FileItem>();
                    for (int counter = 0; counter < n2list.getLength(); ++counter) {
                        Element ele = (Element) n2list.item(counter);
                        FileItem item = new FileItem();
                        item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                        item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                        item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                        item.setFileitem_filename(ele.getAttribute("filename"));
                        item.setFileitem_filepath(ele.getAttribute("filepath"));
                        item.setFileitem_record(ele.getAttribute("record"));
                        item.setFileitem_result(ele.getAttribute("result"));
                        item.setFileitem_size(ele.getAttribute("size"));
                        list.add(item);
                    }
                    txml.setFileitem(list);
                } else if (txml.getStep_type().equalsIgnoreCase("script file")) {
                    //source connection 
                    String sourcetype = "";
                    // script file reads both source and target connections with the same type
                    // rules as external command, then the script element attributes.
                    sourcetype = getElementAttr("sourceconnection", "type");
                    if (sourcetype != null && sourcetype.length() > 0) {
                        if (sourcetype.equalsIgnoreCase("jdbc")) {
                            txml.setSource_type(ConnectionType.JDBC);
                            txml.setSource_userid(getElementAttr("sourceconnection", "jdbcuserid"));
                            txml.setSource_password(getElementAttr("sourceconnection", "jdbcpassword"));
                            txml.setSource_url(getElementAttr("sourceconnection", "jdbcurl"));
                            txml.setSource_driver(getElementAttr("sourceconnection", "jdbcdriver"));
                        } else if (sourcetype.equalsIgnoreCase("database")) {
                            txml.setSource_type(ConnectionType.DATABASE);
                            txml.setSource_userid(getElementAttr("sourceconnection", "userid"));
                            txml.setSource_password(getElementAttr("sourceconnection", "password"));
                            txml.setSource_server(getElementAttr("sourceconnection", "server"));
                        } else if (sourcetype.equalsIgnoreCase("ftp")) {
                            txml.setSource_type(ConnectionType.FTP);
                            txml.setSource_userid(getElementAttr("sourceconnection", "userid"));
                            txml.setSource_password(getElementAttr("sourceconnection", "password"));
                            txml.setSource_server(getElementAttr("sourceconnection", "server"));
                            txml.setSource_targetdir(getElementAttr("sourceconnection", "targetdir"));
                        } 
                    }
                    //Target Connection
                    String targettype = "";
                    targettype = getElementAttr("targetconnection", "type");
                    if (targettype != null && targettype.length() > 0) {
                        if (targettype.equalsIgnoreCase("jdbc")) {
                            txml.setTarget_type(ConnectionType.JDBC);
                            txml.setTarget_userid(getElementAttr("targetconnection", "jdbcuserid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "jdbcpassword"));
                            txml.setTarget_url(getElementAttr("targetconnection", "jdbcurl"));
                            txml.setTarget_driver(getElementAttr("targetconnection", "jdbcdriver"));
                        } else if (targettype.equalsIgnoreCase("database")) {
                            txml.setTarget_type(ConnectionType.DATABASE);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                        } else if (targettype.equalsIgnoreCase("ftp")) {
                            txml.setTarget_type(ConnectionType.FTP);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                            txml.setTarget_targetdir(getElementAttr("targetconnection", "targetdir"));
                        }
                    }
                    // Script attributes come from the first script element; its encoding attribute
                    // goes through the same encoding setter that external command fills from
                    // scriptencoding.
                    txml.setScriptargs(getElementAttr("script", "args"));
                    txml.setScriptname(getElementAttr("script", "name"));
                    txml.setScriptpath(getElementAttr("script", "path"));
                    txml.setScripttype(getElementAttr("script", "type"));
                    txml.setEmbeddedsql(getElementAttr("script", "embeddedsql"));
                    txml.setScriptsql(getElementAttr("script", "scriptsql"));
                    txml.setScriptencoding(getElementAttr("script", "encoding"));

                    // checkertable is read only for script file, not for sql script, which
                    // otherwise reads the same script attributes.
                    txml.setCheckertable(getElementAttr("script", "checkertable"));
                    
                    NodeList n2list = null;
                    n2list = xml.getElementsByTagName("fileitem");
                    List<FileItem> list = new ArrayList<FileItem>();
                    for (int counter = 0; counter < n2list.getLength(); ++counter) {
                        Element ele = (Element) n2list.item(counter);
                        FileItem item = new FileItem();
                        item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                        item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                        item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                        item.setFileitem_filename(ele.getAttribute("filename"));
                        item.setFileitem_filepath(ele.getAttribute("filepath"));
                        item.setFileitem_record(ele.getAttribute("record"));
                        item.setFileitem_result(ele.getAttribute("result"));
                        item.setFileitem_size(ele.getAttribute("size"));
                        list.add(item);
                    }
                    
                    txml.setFileitem(list);
                } else if (txml.getStep_type().equalsIgnoreCase("sql script")) {
                    //Target Connection
                    String targettype = "";
                    // sql script reads only a target connection; no source connection is parsed
                    // for this step type.
                    targettype = getElementAttr("targetconnection", "type");
                    if (targettype != null && targettype.length() > 0) {
                        if (targettype.equalsIgnoreCase("jdbc")) {
                            txml.setTarget_type(ConnectionType.JDBC);
                            txml.setTarget_userid(getElementAttr("targetconnection", "jdbcuserid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "jdbcpassword"));
                            txml.setTarget_url(getElementAttr("targetconnection", "jdbcurl"));
                            txml.setTarget_driver(getElementAttr("targetconnection", "jdbcdriver"));
                        } else if (targettype.equalsIgnoreCase("database")) {
                            txml.setTarget_type(ConnectionType.DATABASE);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                        } else if (targettype.equalsIgnoreCase("ftp")) {
                            txml.setTarget_type(ConnectionType.FTP);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                            txml.setTarget_targetdir(getElementAttr("targetconnection", "targetdir"));
                        } 
                    }
                    txml.setScriptargs(getElementAttr("script", "args"));
                    txml.setScriptname(getElementAttr("script", "name"));
                    txml.setScriptpath(getElementAttr("script", "path"));
                    txml.setScripttype(getElementAttr("script", "type"));
                    txml.setEmbeddedsql(getElementAttr("script", "embeddedsql"));
                    txml.setScriptsql(getElementAttr("script", "scriptsql"));
                    txml.setScriptencoding(getElementAttr("script", "encoding"));
                    
                    NodeList n2list = null;
                    n2list = xml.getElementsByTagName("fileitem");
                    List<FileItem> list = new ArrayList<FileItem>();
                    for (int counter = 0; counter < n2list.getLength(); ++counter) {
                        Element ele = (Element) n2list.item(counter);
                        FileItem item = new FileItem();
                        item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                        item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                        item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                        item.setFileitem_filename(ele.getAttribute("filename"));
                        item.setFileitem_filepath(ele.getAttribute("filepath"));
                        item.setFileitem_record(ele.getAttribute("record"));
                        item.setFileitem_result(ele.getAttribute("result"));
                        item.setFileitem_size(ele.getAttribute("size"));
                        list.add(item);
                    }
                    txml.setFileitem(list);
                } else if (txml.getStep_type().equalsIgnoreCase("send mail")) {
                    // All mail settings come from the first mail element. account feeds the user
                    // setter and ntlmdomain feeds the domain setter, so the XML attribute names
                    // differ from the stored field names in those places.
                    String eleName = "mail";
                    txml.setStep_mail_server(getElementAttr(eleName, "server"));
                    txml.setStep_mail_port(getElementAttr(eleName, "port"));
                    txml.setStep_mail_user(getElementAttr(eleName, "account"));
                    txml.setStep_mail_password(getElementAttr(eleName, "password"));
                    txml.setStep_mail_to_path(getElementAttr(eleName, "mail_to_path"));
                    txml.setStep_mail_tolist(getElementAttr(eleName, "tolist"));
                    txml.setStep_mail_cctolist(getElementAttr(eleName, "cctolist"));
                    txml.setStep_mail_bcctolist(getElementAttr(eleName, "bcctolist"));
                    txml.setStep_mail_attach_path(getElementAttr(eleName, "mail_attach_path"));
                    txml.setStep_mail_subject(getElementAttr(eleName, "subject"));
                    txml.setStep_mail_content(getElementAttr(eleName, "content"));

                    txml.setStep_mail_from(getElementAttr(eleName, "mailFrom"));
                    txml.setStep_mail_attach_send(getElementAttr(eleName, "mail_attach_send"));
                    txml.setStep_mail_ssl(getElementAttr(eleName, "mailssl"));
                    txml.setStep_mail_tls(getElementAttr(eleName, "mailtls"));
                    txml.setStep_mail_move_act(getElementAttr(eleName, "move_act"));
                    txml.setStep_mail_move_path(getElementAttr(eleName, "move_path"));
                    txml.setStep_mail_mechanisms(getElementAttr(eleName, "mechanisms"));
                    txml.setStep_mail_domain(getElementAttr(eleName, "ntlmdomain"));
                    txml.setStep_mail_signature(getElementAttr(eleName, "signature"));
                    // The signature keystore file, password and type are copied as text; no
                    // keystore is opened here.
                    txml.setStep_mail_signature_keystore_file(getElementAttr(eleName, "keystore_file"));
                    txml.setStep_mail_signature_keystore_password(getElementAttr(eleName, "keystore_password"));
                    txml.setStep_mail_signature_keystore_type(getElementAttr(eleName, "keystore_type"));
                } else if (txml.getStep_type().equalsIgnoreCase("ftp")) {
                    //Target Connection
                    String targettype = "";
                    // The ftp step accepts only an ftp target type; jdbc and database targets are
                    // ignored in this branch.
                    targettype = getElementAttr("targetconnection", "type");
                    if (targettype != null && targettype.length() > 0) {
                        if (targettype.equalsIgnoreCase("ftp")) {
                            txml.setTarget_type(ConnectionType.FTP);
                            txml.setTarget_userid(getElementAttr("targetconnection", "userid"));
                            txml.setTarget_password(getElementAttr("targetconnection", "password"));
                            txml.setTarget_server(getElementAttr("targetconnection", "server"));
                            txml.setTarget_targetdir(getElementAttr("targetconnection", "targetdir"));
                        }
                    }
                    
                    NodeList n2list = null;
                    n2list = xml.getElementsByTagName("fileitem");
                    List<FileItem> list = new ArrayList<FileItem>();
                    for (int counter = 0; counter < n2list.getLength(); ++counter) {
                        Element ele = (Element) n2list.item(counter);
                        FileItem item = new FileItem();
                        item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                        item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                        item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                        item.setFileitem_filename(ele.getAttribute("filename"));
                        item.setFileitem_filepath(ele.getAttribute("filepath"));
                        item.setFileitem_record(ele.getAttribute("record"));
                        item.setFileitem_result(ele.getAttribute("result"));
                        item.setFileitem_size(ele.getAttribute("size"));
                        list.add(item);
                    }
                    
                    txml.setFileitem(list);
                    
                    NodeList n3list = null;
                    // Collects every element named ftp anywhere in the document as a map with
                    // exactly the keys path, name and remote; absent attributes map to empty
                    // strings and the list follows document order.
                    n3list = xml.getElementsByTagName("ftp");
                    List<Map<String, String>> ftp_data = new ArrayList<Map<String, String>>();
                    for (int counter = 0; counter < n3list.getLength(); ++counter) {
                        Element ele = (Element) n3list.item(counter);
                        Map<String, String> hm = new HashMap<String, String>();
                        hm.put("path", ele.getAttribute("path"));
                        hm.put("name", ele.getAttribute("name"));
                        hm.put("remote", ele.getAttribute("remote"));
                        ftp_data.add(hm);
                    }
                    txml.setFtp_data(ftp_data);
                    
                    // Transfer options come from the first setting element and are stored as raw
                    // strings.
                    String eleName = "setting";
                    txml.setFtp_mode(getElementAttr(eleName, "mode"));
                    txml.setFtp_binary(getElementAttr(eleName, "binary"));
                    txml.setFtp_passive(getElementAttr(eleName, "passive"));
                    txml.setFtp_checksize(getElementAttr(eleName, "checksize"));
                    txml.setFtp_sftp(getElementAttr(eleName, "sftp"));
                    txml.setFtp_file_check(getElementAttr(eleName, "file_check"));
                    txml.setFtp_move_act(getElementAttr(eleName, "move_act"));
                    txml.setFtp_move_path(getElementAttr(eleName, "move_path"));
                    txml.setFtp_file_type(getElementAttr(eleName, "file_type"));
                }else if (txml.getStep_type().equalsIgnoreCase("bigdata")) {
                    // Requires a bigdata-step element that contains a bigdata-operation element;
                    // if either is absent, item(0) returns null and the next dereference throws
                    // NullPointerException.
                    Element bd=(Element) xml.getElementsByTagName("bigdata-step").item(0);
                    Element bo=(Element)bd.getElementsByTagName("bigdata-operation").item(0);
                    // prop elements are taken from any depth under the operation, and a repeated
                    // name keeps the value of the later prop.
                    NodeList nl=bo.getElementsByTagName("prop");
                    Map<String,String> pmap=new HashMap<String,String>();
                    for(int i=0;i<nl.getLength();i++){
                        Element e=(Element)nl.item(i);
                        pmap.put(e.getAttribute("name"), e.getAttribute("value"));
                    }
                    txml.setBdProp(pmap);

                    // The whole bigdata-step subtree, not only the operation, is serialized back
                    // to text for the value object.
                    TransformerFactory transfac = TransformerFactory.newInstance();
                    // The external-DTD access attribute is set on the factory before
                    // newTransformer, so it applies to the transformer created from it.
                    transfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        
                    Transformer trans= transfac.newTransformer();
                    // Only the declared output encoding is set. The result goes to a StringWriter,
                    // so no bytes are encoded; the XML declaration in the output simply names
                    // UTF-8.
                    trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
                    StringWriter sw = new StringWriter();
                    StreamResult result;
                    result = new StreamResult(sw);
                    DOMSource source = new DOMSource(bd);
                    trans.transform(source, result);
                    txml.setBdXML(sw.toString());
                    // The string has already been taken from the writer, and closing a
                    // StringWriter does not affect it.
                    sw.close();
                }else if (txml.getStep_type().equalsIgnoreCase("sql report")) {
                    // sql report reads the fixed elements mail, report, srcconnection and
                    // ftpconnection, each the first of its name; if any is missing, item(0) is
                    // null and the following getAttribute throws NullPointerException. Unlike send
                    // mail, the attribute names here are ssl, user and topath.
                    NodeList nod=xml.getElementsByTagName("mail");
                    Element e=(Element)nod.item(0);
                    txml.setStep_mail_ssl(e.getAttribute("ssl"));
                    txml.setStep_mail_server(e.getAttribute("server"));
                    txml.setStep_mail_user(e.getAttribute("user"));
                    txml.setStep_mail_password(e.getAttribute("password"));
                    txml.setStep_mail_from(e.getAttribute("mailFrom"));
                    txml.setStep_mail_subject(e.getAttribute("subject"));
                    txml.setStep_mail_to_path(e.getAttribute("topath"));
                    txml.setStep_mail_tolist(e.getAttribute("tolist"));        
                    txml.setStep_mail_cctolist(e.getAttribute("cctolist"));
                    txml.setStep_mail_bcctolist(e.getAttribute("bcctolist"));
                    txml.setStep_mail_footer(e.getAttribute("footer"));
                    txml.setStep_mail_signature(e.getAttribute("signature"));
                    txml.setStep_mail_signature_keystore_file(e.getAttribute("keystore_file"));
                    txml.setStep_mail_signature_keystore_password(e.getAttribute("keystore_password"));
                    txml.setStep_mail_signature_keystore_type(e.getAttribute("keystore_type"));
                    
                    nod=xml.getElementsByTagName("report");
                    e=(Element)nod.item(0);
                    // The report SQL goes into the same scriptsql field the script step types use,
                    // and localpath goes into movefiledir.
                    txml.setScriptsql(e.getAttribute("script"));
                    txml.setReport_type(e.getAttribute("reporttype"));
                    txml.setSqlReportKey(e.getAttribute("encryptkey"));
                    txml.setReport_isautofile(e.getAttribute("isautofile"));
                    txml.setReport_autofilepattern(e.getAttribute("autofilepattern"));
                    txml.setReport_outfilelist(e.getAttribute("outfilelist"));
                    txml.setReport_isvartext(e.getAttribute("isvartext"));
                    txml.setReport_delimiter(e.getAttribute("delimiter"));
                    txml.setReport_outputtitle(e.getAttribute("outputtitle"));
                    txml.setReport_outputseparator(e.getAttribute("outputseparator"));
                    txml.setReport_separatorline(e.getAttribute("separatorline"));
                    txml.setReport_outfileencoding(e.getAttribute("fileencoding"));
                    txml.setReport_iszipfile(e.getAttribute("iszipfile"));
                    txml.setReport_encryptfile(e.getAttribute("encryptfile"));
                    txml.setReport_bundlekey(e.getAttribute("bundlekey"));
                    txml.setReport_notsendempty(e.getAttribute("notsendempty"));
                    txml.setReport_zipfilename(e.getAttribute("zipfilename"));
                    txml.setReport_outputtype(e.getAttribute("outputtype"));
                    txml.setMovefiledir(e.getAttribute("localpath"));
                    txml.setReport_sensitive(e.getAttribute("sensitive"));
                    txml.setReport_sensitivedelimiter(e.getAttribute("sensitivedelimiter"));
                    txml.setReport_sensitivefilepath(e.getAttribute("sensitivefilepath"));
                    txml.setReport_sensitivefields(e.getAttribute("sensitivefields"));
                    
                    nod=xml.getElementsByTagName("srcconnection");
                    e=(Element)nod.item(0);
                    // Source type is stored as the raw dbtype string rather than one of the
                    // ConnectionType constants used in the other branches, and the user id comes
                    // from the useruid attribute.
                    txml.setSource_type(e.getAttribute("dbtype"));
                    txml.setSource_driver(e.getAttribute("driver"));
                    txml.setSource_url(e.getAttribute("url"));
                    txml.setSource_userid(e.getAttribute("useruid"));
                    txml.setSource_password(e.getAttribute("password"));
                    
                    nod=xml.getElementsByTagName("ftpconnection");
                    e=(Element)nod.item(0);
                    // ftpconnection fills the target directory, credentials and FTP flags; no
                    // target type is set in this branch.
                    txml.setTarget_targetdir(e.getAttribute("targetdir"));
                    txml.setFtp_binary(e.getAttribute("binary"));
                    txml.setFtp_checksize(e.getAttribute("checksize"));
                    txml.setFtp_passive(e.getAttribute("passive"));
                    txml.setFtp_sftp(e.getAttribute("sftp"));

                    txml.setTarget_userid(e.getAttribute("userid"));
                    txml.setTarget_password(e.getAttribute("password"));
                    txml.setTarget_server(e.getAttribute("server"));
                }else if(txml.getStep_type().equalsIgnoreCase("rest client")){
                    // Only the first rest element is used; when none exists, null is passed and
                    // the helper's first getAttribute throws NullPointerException.
                    NodeList nod=xml.getElementsByTagName("rest");
                    Element element=(Element)nod.item(0);
                    parseRestTrinityXML(txml,element);
                }
            }
        } else if (cmd.equalsIgnoreCase("querystatus") || cmd.equalsIgnoreCase("queryfile")) {
            // Query commands carry no server, domain or step-type data. Both read task and job
            // identity, then querystatus adds step identity and queryfile adds file-source
            // identity.
            txml.setTask_taskdate(getElementAttr("task", "taskdate"));
            txml.setTask_tasktime(getElementAttr("task", "tasktime"));
            txml.setTask_txdate(getElementAttr("task", "txdate"));
            txml.setTask_uuid(getElementAttr("task", "uuid"));
            txml.setJob_uuid(getElementAttr("job", "uuid"));
            txml.setJob_category(getElementAttr("job", "category"));
            txml.setJob_name(getElementAttr("job", "name"));
            txml.setJob_type(getElementAttr("job", "type"));
            if (cmd.equalsIgnoreCase("querystatus")) {
                txml.setStep_name(getElementAttr("step", "name"));
                txml.setStep_seq(getElementAttr("step", "seq"));
                txml.setStep_type(getElementAttr("step", "type"));
                txml.setStep_uuid(getElementAttr("step", "uuid"));
            } else if (cmd.equalsIgnoreCase("queryfile")) {
                txml.setFilesource_name(getElementAttr("filesource", "name"));
                txml.setFilesource_triggerjob(getElementAttr("filesource", "triggerjob"));
                txml.setFilesource_uuid(getElementAttr("filesource", "uuid"));
            }
        } else if (cmd.equalsIgnoreCase("replystatus") || cmd.equalsIgnoreCase("replyfile")) {
            // The reply shape is chosen by the filesource status. A value of two or more
            // characters, such as "OK", takes the file-source branch; an empty or one-character
            // status, such as "Y", falls to the task and file list branch.
            String filesource_status = getElementAttr("filesource", "status");
            if (filesource_status != null && filesource_status.length() > 1) {
                txml.setFilesource_name(getElementAttr("filesource", "name"));
                txml.setFilesource_uuid(getElementAttr("filesource", "uuid"));
                txml.setFilesource_triggerjob(getElementAttr("filesource", "triggerjob"));
                txml.setFilesource_status(getElementAttr("filesource", "status"));
            } else {
                txml.setTask_taskdate(getElementAttr("task", "taskdate"));
                txml.setTask_tasktime(getElementAttr("task", "tasktime"));
                txml.setTask_txdate(getElementAttr("task", "txdate"));
                txml.setTask_uuid(getElementAttr("task", "uuid"));
                // The filesourceuuid attribute of the first filelist element links the listed
                // items to their file source.
                txml.setFilelist_filesourceuid(getElementAttr("filelist", "filesourceuuid"));
                NodeList n2list = null;
                n2list = xml.getElementsByTagName("fileitem");
                List<FileItem> list = new ArrayList<FileItem>();
                for (int counter = 0; counter < n2list.getLength(); ++counter) {
                    Element ele = (Element) n2list.item(counter);
                    FileItem item = new FileItem();
                    item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                    item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                    item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                    item.setFileitem_filename(ele.getAttribute("filename"));
                    item.setFileitem_filepath(ele.getAttribute("filepath"));
                    item.setFileitem_record(ele.getAttribute("record"));
                    item.setFileitem_result(ele.getAttribute("result"));
                    item.setFileitem_size(ele.getAttribute("size"));
                    list.add(item);
                }
                txml.setFileitem(list);
            }
        } else if (cmd.equalsIgnoreCase("move")) {
            // move reads task identity plus the move options, the domain variables and the file
            // list; no server or step data is read.
            txml.setTask_taskdate(getElementAttr("task", "taskdate"));
            txml.setTask_tasktime(getElementAttr("task", "tasktime"));
            txml.setTask_txdate(getElementAttr("task", "txdate"));
            txml.setTask_uuid(getElementAttr("task", "uuid"));
            // appendUid and action are read from the task element, not from a file-service
            // element.
            txml.setFsname_appendtaskuid(getElementAttr("task", "appendUid"));
            txml.setFilesource_action(getElementAttr("task", "action"));
            //domain
            txml.setDomain_name(getElementAttr("domain", "name"));
            // Unlike run and file, var names are stored exactly as written, not upper-cased, so
            // lookups in this map are case-sensitive; values still pass through replaceSystemVar.
            NodeList nlist = xml.getElementsByTagName("var");
            HashMap<String, String> map = new HashMap<String, String>();
            for (int counter = 0; counter < nlist.getLength(); ++counter) {
                Element ele = (Element) nlist.item(counter);
                map.put(ele.getAttribute("name"), replaceSystemVar(ele.getAttribute("value")));
            }
            txml.setDomain_var(map);

            // The destination directory comes from the first filemove element.
            txml.setMovefiledir(getElementAttr("filemove", "directory"));

            NodeList n2list = null;
            n2list = xml.getElementsByTagName("fileitem");
            List<FileItem> list = new ArrayList<FileItem>();
            for (int counter = 0; counter < n2list.getLength(); ++counter) {
                Element ele = (Element) n2list.item(counter);
                FileItem item = new FileItem();
                item.setFileitem_controlfile(ele.getAttribute("controlfile"));
                item.setFileitem_createdatetime(ele.getAttribute("createdatetime"));
                item.setFileitem_receivedatetime(ele.getAttribute("receivedatetime"));
                item.setFileitem_filename(ele.getAttribute("filename"));
                item.setFileitem_filepath(ele.getAttribute("filepath"));
                item.setFileitem_record(ele.getAttribute("record"));
                item.setFileitem_result(ele.getAttribute("result"));
                item.setFileitem_size(ele.getAttribute("size"));
                list.add(item);
            }
            txml.setFileitem(list);
        }

        // Both recognized and unrecognized commands reach this return; only an absent Document
        // returns null earlier.
        return txml;
    }

    /**
     * Copies the rest element's attributes one-to-one into the value object, with absent
     * attributes as empty strings; no URL, timeout or parameter value is parsed or checked here.
     * Names such as header_User-Agent are ordinary XML attribute names, since hyphens are allowed
     * in them.
     */
    private void parseRestTrinityXML(TrinityJCSXML txml, Element element) {
        txml.setRCTimeout(element.getAttribute("timeout"));
        txml.setRCEncoding(element.getAttribute("encoding"));
        txml.setRCAction(element.getAttribute("action"));
        txml.setRCUrl(element.getAttribute("url"));
        txml.setHeaderUserAg(element.getAttribute("header_User-Agent"));
        txml.setHeaderAcc(element.getAttribute("header_Accept"));
        txml.setHeaderAccEncoding(element.getAttribute("header_Accept-Encoding"));
        txml.setBodyType(element.getAttribute("body_type"));
        txml.setBodyRawType(element.getAttribute("body_rawtype"));
        txml.setBodyRawContent(element.getAttribute("body_rawcontent"));
        txml.setResponseType(element.getAttribute("response_type"));
        txml.setResponsePrint(element.getAttribute("response_printout"));
        txml.setResponseSave(element.getAttribute("response_save"));
        txml.setResponseSavePath(element.getAttribute("response_savefilepath"));
        txml.setQueryParam(element.getAttribute("query_param"));
        txml.setHeaderParam(element.getAttribute("header_param"));
        txml.setBodyParam(element.getAttribute("body_param"));
    }

    /**
     * Replaces a value only when the whole string is a single ${NAME} reference; text around it
     * stops replacement, so "x${HOME}" and "${HOME}/bin" come back unchanged. Null and empty input
     * are returned as they are.
     */
    private String replaceSystemVar(String var) {
        if (var == null || var.isEmpty()) {
            return var;
        }

        boolean b1 = var.startsWith("${");
        boolean b2 = var.endsWith("}");
        if (b1 && b2) {
            // only replace system environmental variable if it is in format such as the following "${extvar}"
            String v = var.substring(2, var.length() - 1);
            String sysVar = System.getenv(v);
            // An undefined variable leaves the reference text in place, so the caller sees
            // "${NAME}" rather than null or an empty string.
            if (sysVar == null) {
                return var;
            } else {
                return sysVar;
            }
        } else {
            return var;
        }
    }

    /**
     * Swallows every parser report by returning normally, so warnings and recoverable errors do
     * not stop parsing and are not printed.
     */
    private static class EmptyErrorHandler implements ErrorHandler {
        @Override
        public void error(SAXParseException exception) throws SAXException {
            
        }

        /**
         * Returning here does not let parsing go on; the parser still ends parse with the fatal
         * error as an exception.
         */
        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            
        }

    }
}
