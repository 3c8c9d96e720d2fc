/*
 * Produces the deployable XML for a stream job by rewriting the job's stored XML with values taken
 * from the database. parsePublishJobXml loads either the current job or one saved version, derives
 * the job's full category path, and passes both to parsePublicJobXml. parsePublicJobXml replaces
 * the config props and appends each plugin's connection attributes, which it reads through
 * parseConnectionAttr after resolving "$" aliases. parseDocumentToXml then serializes the result.
 * All lookups use the one stored connection, and every XML parse goes through createReader.
 */
package com.lanmeren.trinity.streamjob.lib.impl;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.streamjob.db.impl.DBConnection;
import com.lanmeren.trinity.streamjob.db.impl.DBNotification;
import com.lanmeren.trinity.streamjob.db.impl.DBObjectAlias;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamAction;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamJobVersion;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamPublishJob;
import com.lanmeren.trinity.streamjob.db.impl.DBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.ObjectAliasDTO;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;
import com.lanmeren.trinity.streamjob.db.model.StreamJobVersionDTO;
import com.lanmeren.trinity.streamjob.lib.StreamJobXmlParser;
import com.lanmeren.trinity.streamjob.service.ConnectionService;
import com.lanmeren.trinity.streamjob.service.ObjectAliasService;
import com.lanmeren.trinity.streamjob.service.StreamJobVersionService;
import com.lanmeren.trinity.streamjob.service.StreamStreamJobService;
import com.lanmeren.trinity.streamjob.service.ViewStreamJobCategoryFullPathService;
import com.lanmeren.trinity.streamjob.util.Dom4jXMLWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class StreamJobXmlParserImpl implements StreamJobXmlParser {

    private Connection con;
    private StreamStreamJobService jobService;
    private StreamJobVersionService jobVersionService;
    private ConnectionService connectionService;
    private ObjectAliasService objectAliasService;
    private ViewStreamJobCategoryFullPathService cateFullPathService;
    private XmlMapper mapper;


    /**
     * The constructor stores the connection unconditionally, even null, unlike setConnection,
     * which ignores null or closed connections.
     */
    public StreamJobXmlParserImpl(Connection con){
        this.con = con;
        jobService = new StreamStreamJobService(DBStreamAction.getInstance(), DBStreamStreamJob.getInstance(), DBStreamPublishJob.getInstance(), DBNotification.getInstance());
        jobVersionService = new StreamJobVersionService(DBStreamJobVersion.getInstance(), DBStreamStreamJob.getInstance());
        connectionService = new ConnectionService(DBConnection.getInstance());
        objectAliasService = new ObjectAliasService(DBObjectAlias.getInstance());
        cateFullPathService = new ViewStreamJobCategoryFullPathService();
        mapper = new XmlMapper();
    }


    @Override
    public void setConnection(Connection con) {
        try {
            if(null != con && !con.isClosed()){
                this.con = con;
            }
        }catch (SQLException e){

        }
    }

    @Override
    public String parsePublishJobXml(String jobuid, Integer version) throws Exception {

        StreamJobDTO job = null;
        // A negative version selects the live job row. Any other value loads that saved version
        // and converts it to StreamJobDTO by serializing it with XmlMapper and reading it back,
        // which relies on the two classes sharing property names.
        if (version < 0) {
            job = jobService.getStreamJobByUid(con, jobuid);
        } else {
            StreamJobVersionDTO jobVersion = jobVersionService.getStreamJobVersion(con, jobuid, version);
            job = mapper.readValue(mapper.writeValueAsBytes(jobVersion), StreamJobDTO.class);
        }

        //get categorypath
        String fullPath = "/" + job.getJobname();
        if (null != job.getCategoryuid() && !job.getCategoryuid().trim().equals("STREAMJOB")) {
            String catPath = cateFullPathService.getByCategoryUid(con, job.getCategoryuid()).getCategorypath();
            fullPath = catPath + fullPath;
        }
        // The version is passed on unchanged, so a live-job request writes its negative value, for
        // example "-1", into the version prop.
        return parsePublicJobXml(job, fullPath, version);

    }

    @Override
    public String parsePublicJobXml(StreamJobDTO job, String fullPath, Integer version) throws Exception {

        SAXReader reader = createReader();
        Document document = reader.read(new StringReader(job.getJobxml()));
        Element root = document.getRootElement();

        // A missing config node throws a RuntimeException, while a missing head node below throws
        // a checked Exception.
        Element config = root.element("config");
        if (null == config) {
            throw new RuntimeException("Error occured during parsing jobXml, config node missing.");
        }

        // Every existing config prop except the one named "schedule" is removed, so the nine props
        // added next replace any stale values instead of duplicating them.
        for (Element oldProp : config.elements("prop")) {
            if ("schedule".equals(oldProp.attributeValue("name"))) {
                continue;
            }
            oldProp.detach();
        }

        // minmem, maxmem and version are converted with toString, so they must be non-null. The
        // string fields may be null because createProp turns null into an empty value.
        config.add(createProp("minmem", job.getMinmem().toString()));
        config.add(createProp("maxmem", job.getMaxmem().toString()));
        config.add(createProp("uuid", job.getJobuid()));
        config.add(createProp("name", job.getJobname()));
        config.add(createProp("javaoption", job.getJavaoption()));
        config.add(createProp("joboption", job.getJoboption()));
        config.add(createProp("path", fullPath));
        config.add(createProp("version", version.toString()));
        config.add(createProp("scheduleflag", job.getScheduleflag()));


        Element head = root.element("head");
        if (null == head) {
            throw new Exception("Error occured during parsing jobXml, head node missing.");
        }

        // Only plugins that have a connectionuid child with non-empty text are enriched. Others
        // pass through unchanged.
        List<Element> pluginList = head.elements("plugin").stream()
                .filter(p -> p.element("connectionuid") != null)
                .filter(p -> !"".equals(p.elementText("connectionuid")))
                .collect(Collectors.toList());

        Map<String, String> info = null;
        for (Element plugin : pluginList) {

            String connectionUid = plugin.elementText("connectionuid");

            // A uid starting with "$" after trimming is treated as a global object alias and must
            // resolve to an alias of type "Connection". The lookup uses the untrimmed uid.
            if (connectionUid.trim().startsWith("$")) {
                ObjectAliasDTO alias = objectAliasService.getObjectAlias(con, "global", connectionUid);
                if (!alias.getAliastype().equals("Connection")) {
                    throw new RuntimeException("Error occured during parsing jobXml, invalid aliasType.");
                }
                connectionUid = alias.getObjectuid();
            }
            info = parseConnectionAttr(connectionUid);
            for (Map.Entry<String, String> entry : info.entrySet()) {
                // Attribute names are upper-cased, so a connection prop host="h1" becomes prop
                // name="HOST" value="h1" inside the plugin element.
                plugin.add(createProp(entry.getKey().toUpperCase(), entry.getValue()));
            }
        }

        return parseDocumentToXml(document);

    }

    @Override
    public Map<String, String> parseConnectionAttr(String connectionuid) throws Exception {

        String xmlData = connectionService.getConnectionByUid(con, connectionuid).getXmldata();
        SAXReader reader = createReader();
        Element connectionRoot = reader.read(new StringReader(xmlData)).getRootElement();


        Map<String, String> connAttr = new HashMap<>();

        for (Element prop : connectionRoot.elements("prop")) {
            connAttr.put(prop.attributeValue("name"), prop.attributeValue("value"));
        }
        return connAttr;
    }

    @Override
    public String parseDocumentToXml(Document document) {
        StringWriter out = null;
        Dom4jXMLWriter writer = null;
        try {
            out = new StringWriter();
            writer = new Dom4jXMLWriter(out, new OutputFormat());
            writer.write(document);
            writer.flush();
            return out.toString();
        } catch (IOException e) {
            throw new RuntimeException("IOException while generating textual representation: " + e.getMessage());
        } finally {
            try {
                if (writer != null) writer.close();
                if (out != null) out.close();
            } catch (IOException e) {
                throw new RuntimeException("Resource release failed while generating textual represantation: " + e.getMessage());
            }
        }
    }

    // reader that does not resolve external entities or DTDs
    private SAXReader createReader() throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    /**
     * Value is never left absent. A null value becomes an empty string, so every generated prop
     * carries both attributes.
     */
    private Element createProp(String name, String value) {
        Element element = DocumentHelper.createElement("prop");
        element.addAttribute("name", name);
        element.addAttribute("value", value != null ? value : "");
        return element;
    }


}
