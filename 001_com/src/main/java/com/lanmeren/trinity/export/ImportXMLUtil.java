/*
 * Turns an exported XML document into in-memory tables and answers lookups on them. The String
 * constructor parses the text with external entity loading turned off. It then reads the meta
 * Version to set the hex flags. Next it walks the job, flow, DAG, stream job and stream API
 * elements, and finally the resource elements; the flags must be set first because every table
 * walk reads them. Each element's children are read as table, then row, then column, with
 * whitespace text nodes skipped, into TableVO lists stored by uid in one map per kind. After
 * construction the get methods only read those maps and the uid, name, main-job and dependency
 * records gathered along the way.
 */
package com.lanmeren.trinity.export;

import com.lanmeren.trinity.export.vo.ColumnVO;
import com.lanmeren.trinity.export.vo.ParseDataToXML;
import com.lanmeren.trinity.export.vo.RowVO;
import com.lanmeren.trinity.export.vo.TableVO;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * State is filled once by the String constructor; no method clears or rebuilds the maps, so a
 * second document needs a new instance.
 */
public class ImportXMLUtil {

    /**
     * Parsed document; assigned only by the String constructor, so it stays null with the
     * no-argument constructor.
     */
    private Document doc;
    /**
     * Uid of the last job, flow or DAG element whose IsMainJob attribute reads true. Parse order
     * is jobs, then flows, then DAGs, so a main DAG overrides a main job. Stays null if no element
     * is marked.
     */
    private String mainJobUid;

    // 保存JobElement、FlowElement、DAGElement、StreamJobElement和StreamApiElement节点
    private Map<String, Node> jobNodeMap = new HashMap<String, Node>();
    /**
     * Tables per uid for JobElement, StreamJobElement and StreamApiElement nodes. The linked map
     * keeps insertion order, so iteration yields plain jobs first, then stream jobs, then stream
     * APIs.
     */
    private Map<String, List<TableVO>> jobTableMap = new LinkedHashMap<String, List<TableVO>>();
    /**
     * Tables per FlowElement uid, kept in document order.
     */
    private Map<String, List<TableVO>> flowTableMap = new LinkedHashMap<String, List<TableVO>>();
    /**
     * Tables per DAGElement uid, kept in document order.
     */
    private Map<String, List<TableVO>> dagTableMap = new LinkedHashMap<String, List<TableVO>>();

    /**
     * Set by checkVersion when Version is 1.2 or higher; turns on hex-to-UTF-8 decoding of the
     * columns listed in ParseDataToXML.needHexColumn.
     */
    protected boolean reconvertHexValue = false;
    /**
     * Set only when Version parses to exactly 1.2f; during resource parsing it exempts columns
     * listed in ParseDataToXML.patchNeedHexColumn from hex decoding.
     */
    protected boolean reconvertLostColumn = false;

    /**
     * Resource tables per trimmed uid, one map per resource kind, all filled by
     * parseResourceElement; the agent and virtual agent maps both come from the same AgentElement,
     * split by child tag.
     */
    private Map<String, List<TableVO>> connTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> domainTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> filesourceTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> frequencyTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> wcalendarTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> mutexTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> agentTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> vAgentTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> excFreqTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> aliasTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> userTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> roleTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> permissionTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> beVarTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> groupTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> notificationTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> metaDBTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> categoryVarTableMap = new HashMap<String, List<TableVO>>();
    private Map<String, List<TableVO>> pluginletTableMap = new HashMap<String, List<TableVO>>();
    /**
     * Maps a uid to a record with the keys UID, BusEntityName, CategoryName and JobName, read from
     * the attributes of JobNameElement children.
     */
    private Map<String, Map<String, String>> jobFullNameMap = new HashMap<String, Map<String, String>>();
    /**
     * Name attributes of VariableElement children; duplicates collapse, and a child without Name
     * adds the empty string.
     */
    private Set<String> variableSet = new HashSet<>();

    /**
     * Uids of JobElements whose IsDepStrJob attribute reads true, in document order; being a list,
     * contains is a linear scan.
     */
    private List<String> depStrJobList = new ArrayList<String>();
    /**
     * Maps a uid to the full-name attribute of every job, flow, DAG, stream job and stream API
     * element; a missing attribute stores the empty string.
     */
    private Map<String, String> jobNameMap = new HashMap<String, String>();

    /**
     * Leaves doc null and every map empty; nothing is parsed, so lookups return null or empty
     * results.
     */
    public ImportXMLUtil() {
    }

    /**
     * 解析XML并读取相关数据。
     *
     * @param xmlData XML文档的内容
     */
    public ImportXMLUtil(String xmlData) {
        // Order matters: checkVersion sets the hex flags that every later parse method reads, so
        // it has to run first.
        this.doc = parseXML(xmlData);
        checkVersion();
        parseJob();
        parseFlow();
        parseDAG();
        parseStreamJob();
        parseStreamApi();
        parseResource();
    }

    /**
     * 解析XML文档数据
     */
    public Document parseXML(String xmlString) {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();    //拿到DocumentBuilderFactory对象
        DocumentBuilder b = null;

        // Assigned only when parsing succeeds. If feature setup or parsing throws, the error is
        // rethrown unchecked with its original cause.
        Document doc = null;
        // Features are set before newDocumentBuilder so the builder picks them up. A parser that
        // does not recognise one of these feature names throws here, and that is wrapped in the
        // same IllegalArgumentException as a parse failure.
        try {
            // 禁止解析外部实体
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            b = f.newDocumentBuilder();
            // The text is supplied as a character stream, so an encoding declared in the XML
            // prolog does not change how characters are read.
            doc = b.parse(new InputSource(new StringReader(xmlString)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse XML document", e);
        }
        return doc;
    }

    /**
     * 检查导出工具的版本。
     * 如果版本号大于等于1.2，那么通过原始文本文件获取16进制字符串时进行转换。
     */
    public void checkVersion() {
        // Only the first meta element is consulted; its Version attribute is expected to be a
        // decimal string such as 1.2.
        Node metaNode = doc.getElementsByTagName("meta").item(0);
        NamedNodeMap attrMap = metaNode.getAttributes();

        String utilVersion = getAttrValue("Version", attrMap);
        // Float.valueOf throws NumberFormatException for an empty or non-numeric Version. That
        // includes a missing attribute, because getAttrValue returns the empty string.
        Float utilVersionf = Float.valueOf(utilVersion);
        // Example: Version 1.1 leaves both flags false, 1.2 sets both, and 1.3 sets only
        // reconvertHexValue.
        this.reconvertHexValue = (utilVersionf >= 1.2f);
        // Exact float equality holds for text such as 1.2 or 1.20, since both parse to the same
        // float as the literal.
        if (utilVersionf == 1.2f)
            this.reconvertLostColumn = true;
    }

    /**
     * 读取导出文档中所需Job的数据内容
     */
    private void parseJob() {
        // getElementsByTagName searches the whole tree in document order, so nested JobElements
        // are also found.
        NodeList jobList = doc.getElementsByTagName("JobElement");
        for (int i = 0; i < jobList.getLength(); i++) {
            Node jobNode = jobList.item(i);
            String jobUid = getAttrValue("uid", jobNode.getAttributes());
            String isMainJob = getAttrValue("IsMainJob", jobNode.getAttributes());
            String jobName = getAttrValue("JobFullName", jobNode.getAttributes());
            String isDepStrJob = getAttrValue("IsDepStrJob", jobNode.getAttributes());
            // Boolean.valueOf accepts true in any letter case; anything else, including a missing
            // attribute, counts as false. A later main job replaces an earlier one.
            if (Boolean.valueOf(isMainJob)) {
                this.mainJobUid = jobUid;
            }
            if (Boolean.valueOf(isDepStrJob)) {
                depStrJobList.add(jobUid);
            }
            // A repeated uid overwrites the name, node and table entry of the earlier element,
            // here and in the other element parsers.
            jobNameMap.put(jobUid, jobName);
            this.jobNodeMap.put(jobUid, jobNode);

            this.parseElement(jobNode, jobUid, this.jobTableMap);
        }
    }

    /**
     * flow
     */
    private void parseFlow() {
        // Same steps as parseJob, but the name comes from FlowFullName, there is no dependency
        // flag, and tables go to flowTableMap.
        NodeList flowList = doc.getElementsByTagName("FlowElement");
        for (int i = 0; i < flowList.getLength(); i++) {
            Node flowNode = flowList.item(i);
            String flowUid = getAttrValue("uid", flowNode.getAttributes());
            // Flows read the same IsMainJob attribute as jobs, so a main flow replaces any main
            // job seen before it.
            String isMainFlow = getAttrValue("IsMainJob", flowNode.getAttributes());
            String flowName = getAttrValue("FlowFullName", flowNode.getAttributes());
            if (Boolean.valueOf(isMainFlow)) {
                this.mainJobUid = flowUid;
            }
            jobNameMap.put(flowUid, flowName);
            this.jobNodeMap.put(flowUid, flowNode);

            this.parseElement(flowNode, flowUid, this.flowTableMap);
        }
    }

    /**
     * dag
     */
    private void parseDAG() {
        // Same steps as parseFlow, with DAGFullName as the name; tables go to dagTableMap, and a
        // main DAG overrides any earlier main job or flow.
        NodeList dagList = doc.getElementsByTagName("DAGElement");
        for (int i = 0; i < dagList.getLength(); i++) {
            Node dagNode = dagList.item(i);
            String dagUid = getAttrValue("uid", dagNode.getAttributes());
            String isMainDAG = getAttrValue("IsMainJob", dagNode.getAttributes());
            String dagName = getAttrValue("DAGFullName", dagNode.getAttributes());
            if (Boolean.valueOf(isMainDAG)) {
                this.mainJobUid = dagUid;
            }
            jobNameMap.put(dagUid, dagName);
            this.jobNodeMap.put(dagUid, dagNode);

            this.parseElement(dagNode, dagUid, this.dagTableMap);
        }
    }

    /**
     * Stream jobs carry no main or dependency flag. They share jobTableMap with plain jobs, so
     * getJobTables returns both kinds together; a stream job's list holds a streamjob.streamjob
     * table when it has rows.
     */
    private void parseStreamJob() {
        NodeList jobList = doc.getElementsByTagName("StreamJobElement");
        for (int i = 0; i < jobList.getLength(); i++) {
            Node jobNode = jobList.item(i);
            String jobUid = getAttrValue("uid", jobNode.getAttributes());
            String jobName = getAttrValue("JobFullName", jobNode.getAttributes());
            jobNameMap.put(jobUid, jobName);
            this.jobNodeMap.put(jobUid, jobNode);

            this.parseElement(jobNode, jobUid, this.jobTableMap);
        }
    }

    /**
     * Stream APIs are stored like stream jobs, also in jobTableMap, with their name taken from
     * JobFullName.
     */
    private void parseStreamApi() {
        NodeList apiList = doc.getElementsByTagName("StreamApiElement");
        for (int i = 0; i < apiList.getLength(); i++) {
            Node apiNode = apiList.item(i);
            String apiUid = getAttrValue("uid", apiNode.getAttributes());
            String apiName = getAttrValue("JobFullName", apiNode.getAttributes());
            jobNameMap.put(apiUid, apiName);
            this.jobNodeMap.put(apiUid, apiNode);

            this.parseElement(apiNode, apiUid, this.jobTableMap);
        }
    }

    /**
     * resource
     */
    private void parseResource() {

        // Each resource kind is read from the first element with its tag only, and later elements
        // with the same tag are ignored. A missing tag yields null, which the parsers treat as
        // nothing to read.
        Node connectionNode = doc.getElementsByTagName("ConnectionElement").item(0);
        Node dmainNode = doc.getElementsByTagName("DomainElement").item(0);
        Node filesourceNode = doc.getElementsByTagName("FileSourceElement").item(0);
        Node frequencyNode = doc.getElementsByTagName("FrequencyElement").item(0);
        Node wcalendarNode = doc.getElementsByTagName("WCalendarElement").item(0);
        Node mutexNode = doc.getElementsByTagName("MutexElement").item(0);
        Node agentNode = doc.getElementsByTagName("AgentElement").item(0);
        Node excFreqNode = doc.getElementsByTagName("ExcludeFrequencyElement").item(0);
        Node aliasNode = doc.getElementsByTagName("AliasElement").item(0);
        Node userNode = doc.getElementsByTagName("UserElement").item(0);
        Node roleNode = doc.getElementsByTagName("RoleElement").item(0);
        Node permissionNode = doc.getElementsByTagName("PermissionElement").item(0);
        Node beVarNode = doc.getElementsByTagName("BusEntityVariableElement").item(0);
        Node groupNode = doc.getElementsByTagName("GroupElement").item(0);
        Node categoryVarNode = doc.getElementsByTagName("CategoryVariableElement").item(0);
        Node notificationNode = doc.getElementsByTagName("NotificationElement").item(0);
        Node metaDBNode = doc.getElementsByTagName("MetaDatabaseElement").item(0);
        Node jobNameNode = doc.getElementsByTagName("JobNameElement").item(0);
        Node variableNode = doc.getElementsByTagName("VariableElement").item(0);
        Node pluginletNode = doc.getElementsByTagName("PluginletElement").item(0);

        parseResourceElement(connectionNode, this.connTableMap);
        parseResourceElement(dmainNode, this.domainTableMap);
        parseResourceElement(filesourceNode, this.filesourceTableMap);
        parseResourceElement(frequencyNode, this.frequencyTableMap);
        parseResourceElement(wcalendarNode, this.wcalendarTableMap);
        parseResourceElement(mutexNode, this.mutexTableMap);
        // AgentElement holds both kinds. The name filter sends Agent children to agentTableMap and
        // VAgent children to vAgentTableMap, so both calls walk the same node.
        parseResourceElement(agentNode, "Agent", this.agentTableMap);
        parseResourceElement(agentNode, "VAgent", this.vAgentTableMap);
        parseResourceElement(excFreqNode, this.excFreqTableMap);
        parseResourceElement(aliasNode, this.aliasTableMap);
        parseResourceElement(userNode, this.userTableMap);
        parseResourceElement(roleNode, this.roleTableMap);
        parseResourceElement(permissionNode, this.permissionTableMap);
        parseResourceElement(beVarNode, this.beVarTableMap);
        parseResourceElement(groupNode, this.groupTableMap);
        parseResourceElement(notificationNode, this.notificationTableMap);
        parseResourceElement(metaDBNode, this.metaDBTableMap);
        parseResourceElement(categoryVarNode, this.categoryVarTableMap);
        parseResourceElement(pluginletNode, this.pluginletTableMap);
        // These two read attributes rather than tables, so they use their own parsers.
        parseJobFullNameMap(jobNameNode);
        parseVariable(variableNode);
    }

    /**
     * A null name means no filter, so every non-text child is taken as a resource.
     */
    private void parseResourceElement(Node elementNode, Map<String, List<TableVO>> map) {
        parseResourceElement(elementNode, null, map);
    }

    /**
     * Expected layout is element, then resource (with a uid attribute), then table, then row, then
     * column, with whitespace text nodes between levels that are skipped.
     */
    protected void parseResourceElement(Node elementNode, String name, Map<String, List<TableVO>> map) {
        if (elementNode == null) {
            return;
        }
        NodeList connList = elementNode.getChildNodes();
        for (int i = 0; i < connList.getLength(); i++) {
            Node resourceNode = connList.item(i);

            // 过滤文本节点以及非所要名字的节点
            if (Node.TEXT_NODE == resourceNode.getNodeType()) {
                continue;
            }
            // An empty name also disables the filter; the child's tag is trimmed before it is
            // compared.
            if (name != null && !name.isEmpty() && !name.equals(resourceNode.getNodeName().trim())) {
                continue;
            }
            // The uid is trimmed so it matches the trimmed keys used by the get methods; a missing
            // uid becomes the empty-string key.
            String uid = getAttrValue("uid", resourceNode.getAttributes()).trim();

            List<TableVO> list = new ArrayList<>();
            // 遍历该节点的表数据
            NodeList tablesList = resourceNode.getChildNodes();
            for (int j = 0; j < tablesList.getLength(); j++) {
                Node tableNode = tablesList.item(j);
                if (Node.TEXT_NODE == tableNode.getNodeType()) {
                    continue;
                }

                String tableName = tableNode.getNodeName();
                // Either list is null when the table has no entry, which switches the matching
                // check off for that table.
                List<String> hexColumnList = ParseDataToXML.needHexColumn.get(tableName);
                List<String> patchHexColumnList = ParseDataToXML.patchNeedHexColumn.get(tableName);

                TableVO table = new TableVO(tableName);
                NodeList tableRowList = tableNode.getChildNodes();
                for (int k = 0; k < tableRowList.getLength(); k++) {
                    Node rowNode = tableRowList.item(k);
                    if (Node.TEXT_NODE == rowNode.getNodeType()) {
                        continue;
                    }

                    RowVO row = new RowVO();
                    NodeList columnList = rowNode.getChildNodes();
                    for (int l = 0; l < columnList.getLength(); l++) {
                        Node columnNode = columnList.item(l);
                        if (Node.TEXT_NODE == columnNode.getNodeType()) {
                            continue;
                        }
                        String columnName = columnNode.getNodeName();
                        // Surrounding whitespace is trimmed before any hex decoding, so indented
                        // hex text still parses.
                        String columnValue = columnNode.getTextContent().trim();

                        boolean doPatchHexValue = false;
                        // For version 1.2 exports, a column found in the patch list is left as it
                        // is, and the hex step below is skipped for it.
                        if (this.reconvertLostColumn) {
                            doPatchHexValue = (patchHexColumnList != null && patchHexColumnList.contains(columnName));
                        }
                        // Example: under version 1.2, a column in both lists stays raw. Under
                        // version 1.3, a column in needHexColumn is decoded, because the patch
                        // list is ignored when reconvertLostColumn is false.
                        if (this.reconvertHexValue && !doPatchHexValue) {
                            if (hexColumnList != null && hexColumnList.contains(columnName)) {
                                try {
                                    // parseHexBinary turns pairs of hex digits into bytes, which
                                    // are decoded as UTF-8; for example, 4142 becomes AB. An odd
                                    // length or a non-hex character throws
                                    // IllegalArgumentException, which is not caught here and ends
                                    // construction.
                                    columnValue = new String(DatatypeConverter.parseHexBinary(columnValue), "utf8");
                                } catch (UnsupportedEncodingException e) {
                                    // On this exception the column keeps its trimmed text
                                    // undecoded.
                                    e.printStackTrace();
                                }
                            }
                        }
                        row.addColumn(new ColumnVO(columnName, columnValue));
                    }
                    table.addRow(row);
                }

                // 避免无数据的表
                if (table.getRow().size() != 0) {
                    list.add(table);
                }
            }
            // A resource with no non-empty tables is still stored with an empty list, so a lookup
            // of its uid returns an empty list rather than null.
            map.put(uid, list);
        }
    }

    /**
     * 将非资源文件的元素节点的表数据（TableVO）读取出来并存入map
     *
     * @param elementNode 要解析的元素节点
     */
    private void parseElement(Node elementNode, String uid, Map<String, List<TableVO>> map) {
        if (elementNode == null)
            return;

        List<TableVO> list = new ArrayList<TableVO>();

        // 遍历该节点的表数据
        NodeList tablesList = elementNode.getChildNodes();
        for (int j = 0; j < tablesList.getLength(); j++) {
            Node tableNode = tablesList.item(j);
            if (Node.TEXT_NODE == tableNode.getNodeType()) {
                continue;
            }

            String tableName = tableNode.getNodeName();
            List<String> hexColumnList = ParseDataToXML.needHexColumn.get(tableName);
            TableVO table = new TableVO(tableName);
            NodeList tableRowList = tableNode.getChildNodes();
            for (int k = 0; k < tableRowList.getLength(); k++) {
                Node rowNode = tableRowList.item(k);
                if (Node.TEXT_NODE == rowNode.getNodeType()) {
                    continue;
                }

                RowVO row = new RowVO();
                NodeList columnList = rowNode.getChildNodes();
                for (int l = 0; l < columnList.getLength(); l++) {
                    Node columnNode = columnList.item(l);
                    if (Node.TEXT_NODE == columnNode.getNodeType()) {
                        continue;
                    }
                    String columnName = columnNode.getNodeName();
                    String columnValue = columnNode.getTextContent().trim();

                    if (this.reconvertHexValue && hexColumnList != null && hexColumnList.contains(columnName)) {
                        try {
                            columnValue = new String(DatatypeConverter.parseHexBinary(columnValue), "utf8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    row.addColumn(new ColumnVO(columnName, columnValue));
                }
                table.addRow(row);
            }

            // avoid empty table
            if (table.getRow().size() != 0) {
                list.add(table);
            }
        }

        // The list is stored even when it is empty, so every parsed element uid appears in its
        // map.
        map.put(uid, list);
    }

    /**
     * Returns the empty string for a missing attribute, so callers never receive null and cannot
     * tell absence apart from an empty value.
     */
    private String getAttrValue(String attrName, NamedNodeMap attrMap) {
        Node node = attrMap.getNamedItem(attrName);
        if (node == null) {
            return "";
        }
        return node.getTextContent();
    }

    // 获取指定的ConnectionVO对象
    public List<TableVO> getConnection(String uid) {
        // A null or blank uid returns null. Otherwise the uid is trimmed to match the keys stored
        // by parseResourceElement, so " c1 " finds the entry for c1. An unknown uid also returns
        // null. The single-resource getters below follow the same steps on their own maps.
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.connTableMap.get(uid);
    }

    // 获取指定的DomainVO对象
    public List<TableVO> getDomain(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.domainTableMap.get(uid);
    }

    public List<TableVO> getFileSource(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.filesourceTableMap.get(uid);
    }

    public List<TableVO> getFrequency(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.frequencyTableMap.get(uid);
    }

    public List<TableVO> getWCalendar(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.wcalendarTableMap.get(uid);
    }

    public List<TableVO> getMutex(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.mutexTableMap.get(uid);
    }

    /**
     * Only entries from Agent children of AgentElement are found here.
     */
    public List<TableVO> getAgent(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.agentTableMap.get(uid);
    }

    /**
     * Only entries from VAgent children of AgentElement are found here.
     */
    public List<TableVO> getVAgent(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.vAgentTableMap.get(uid);
    }

    public List<TableVO> getExcFrequency(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.excFreqTableMap.get(uid);
    }

    public List<TableVO> getAlias(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.aliasTableMap.get(uid);
    }

    public List<TableVO> getUser(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.userTableMap.get(uid);
    }

    public List<TableVO> getRole(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.roleTableMap.get(uid);
    }

    public List<TableVO> getPermission(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.permissionTableMap.get(uid);
    }

    public List<TableVO> getBeVar(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.beVarTableMap.get(uid);
    }

    public List<TableVO> getGroup(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.groupTableMap.get(uid);
    }

    /**
     * Same trimmed lookup, on the map read from the first MetaDatabaseElement.
     */
    public List<TableVO> getMetaDB(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.metaDBTableMap.get(uid);
    }

    public List<TableVO> getCategoryVar(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.categoryVarTableMap.get(uid);
    }

    public List<TableVO> getPluginlet(String uid) {
        if (uid == null || uid.trim().isEmpty())
            return null;

        uid = uid.trim();
        return this.pluginletTableMap.get(uid);
    }

    /**
     * Notifications are handed out as the whole map rather than by uid; it is the live field, so
     * caller changes affect this instance.
     */
    public Map<String, List<TableVO>> getNotificationAll() {
        return this.notificationTableMap;
    }

    /**
     * No trimming or blank check here, unlike the resource getters; an unknown uid returns null.
     */
    public String getFullName(String jobUid) {
        return jobNameMap.get(jobUid);
    }

    public String getCategoryUid(String jobUid) {
        // Works on the stored DOM node rather than the parsed tables, reading the first table's
        // first row by child position.
        Node jobNode = this.jobNodeMap.get(jobUid);
        // 索引1跳过前面的空白文本节点，取第一个表的第一行
        Node jobTable = jobNode.getChildNodes().item(1);
        Node rowNode = jobTable.getChildNodes().item(1);
        NodeList columnList = rowNode.getChildNodes();
        // Returns the trimmed text of the first CategoryUID column in that row, or the empty
        // string if the row has none.
        for (int i = 0; i < columnList.getLength(); i++) {
            Node columnNode = columnList.item(i);
            if (Node.TEXT_NODE == columnNode.getNodeType()) {
                continue;
            }
            String columnName = columnNode.getNodeName();
            String columnValue = columnNode.getTextContent().trim();
            if ("CategoryUID".equals(columnName)) {
                return columnValue;
            }
        }
        return "";
    }

    /**
     * @param jobUid 要查询的Job的UID
     * @return 指定的Job是否为入口Job
     */
    public boolean isMainJob(String jobUid) {
        // Compares against the uid recorded while parsing jobs, flows and DAGs; this expects a
        // main element to have been marked.
        return this.mainJobUid.equals(jobUid);
    }

    /**
     * @return 所有存放Job及其相关内容的Map
     */
    public Map<String, List<TableVO>> getJobTables() {
        // Returns the live linked map holding jobs, stream jobs and stream APIs in document order.
        return this.jobTableMap;
    }

    /**
     * @return 所有存放Flow及其相关内容的Map
     */
    public Map<String, List<TableVO>> getFlowTables() {
        return this.flowTableMap;
    }

    /**
     * @return 所有存放DAG及其相关内容的Map
     */
    public Map<String, List<TableVO>> getDAGTables() {
        return this.dagTableMap;
    }

    public boolean isDepStrJob(String jobUid) {
        // Linear search in the list filled by parseJob; only JobElements can be marked this way.
        return this.depStrJobList.contains(jobUid);
    }

    /**
     * @param tables 该Job的信息列表
     * @return Job的业务实体名
     */
    public String getBusEntityName(List<TableVO> tables) {
        // Scans the tables in stored order and reads the busentityname column from the first row
        // of the first BusEntity table. Tables built by this class always have at least one row,
        // since empty ones are dropped. No matching table gives the empty string.
        for (TableVO table : tables) {
            if ("BusEntity".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("busentityname");
        }

        // should not be here
        return "";
    }

    /**
     * @param tables 该Job的信息列表
     * @return Job的分类名
     */
    public String getCategoryName(List<TableVO> tables) {
        // Same scan as getBusEntityName, reading categoryname from the first JobCategory table.
        for (TableVO table : tables) {
            if ("JobCategory".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("categoryname");
        }

        // should not be here
        return "";
    }

    /**
     * @param tables 该Job的信息列表
     * @return Job的任务名
     */
    public String getJobName(List<TableVO> tables) {
        // Same scan, reading jobname from the first Job table.
        for (TableVO table : tables) {
            if ("Job".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("jobname");
        }

        // should not be here
        return "";
    }
    /**
     * @param tables 该Flow的信息列表
     * @return Flow的任务名
     */
    public String getFlowName(List<TableVO> tables) {
        // Same scan, reading flowname from the first JobFlow table.
        for (TableVO table : tables) {
            if ("JobFlow".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("flowname");
        }

        // should not be here
        return "";
    }

    /**
     * @param tables 该DAG的信息列表
     * @return DAG的任务名
     */
    public String getDAGName(List<TableVO> tables) {
        // Same scan, reading dagname from the first JobDAG table.
        for (TableVO table : tables) {
            if ("JobDAG".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("dagname");
        }

        // should not be here
        return "";
    }

    /**
     * @param tables StreamJob的信息列表
     * @return StreamJob的任务名
     */
    public String getStreamJobName(List<TableVO> tables) {
        // Same scan, reading jobname from the first streamjob.streamjob table; this is how a
        // stream job's name is taken from the shared job map.
        for (TableVO table : tables) {
            if ("streamjob.streamjob".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("jobname");
        }

        // should not be here
        return "";
    }

    /**
     * @param tables StreamApi的信息列表
     * @return StreamApi的任务名
     */
    public String getStreamApiName(List<TableVO> tables) {
        // Same scan, reading apiname from the first streamjob.api table.
        for (TableVO table : tables) {
            if ("streamjob.api".equals(table.getTableName()))
                return table.getRow().get(0).getMapColumns().get("apiname");
        }

        // should not be here
        return "";
    }

    /**
     * 读取XML内指定存放UID、BusEntityName、CategoryName及JobName的节点
     *
     * @param jobNameNode 指向存放UID、BusEntityName、CategoryName及JobName的节点
     */
    private void parseJobFullNameMap(Node jobNameNode) {
        // Without a JobNameElement, the record map stays empty.
        if (jobNameNode == null) {
            return;
        }

        NodeList tablesList = jobNameNode.getChildNodes();
        for (int j = 0; j < tablesList.getLength(); j++) {
            Node node = tablesList.item(j);
            if (Node.TEXT_NODE == node.getNodeType()) {
                continue;
            }

            NamedNodeMap attr = node.getAttributes();

            // Missing attributes are stored as empty strings. Records are keyed by uid, so a
            // repeated uid keeps only the last record.
            String uid = getAttrValue("uid", attr);
            String busEntityName = getAttrValue("BusEntityName", attr);
            String categoryName = getAttrValue("CategoryName", attr);
            String jobName = getAttrValue("JobName", attr);

            Map<String, String> map = new HashMap<String, String>();
            map.put("UID", uid);
            map.put("BusEntityName", busEntityName);
            map.put("CategoryName", categoryName);
            map.put("JobName", jobName);

            jobFullNameMap.put(uid, map);
        }
    }

    /**
     * Reads only the Name attribute of each non-text child of VariableElement; a missing element
     * leaves the set empty.
     */
    private void parseVariable(Node varsNode) {
        if (varsNode == null) {
            return;
        }
        NodeList tablesList = varsNode.getChildNodes();
        for (int j = 0; j < tablesList.getLength(); j++) {
            Node node = tablesList.item(j);
            if (Node.TEXT_NODE == node.getNodeType()) {
                continue;
            }
            NamedNodeMap attr = node.getAttributes();
            String varName = getAttrValue("Name", attr);
            variableSet.add(varName);
        }
    }

    /**
     * Returns the records built by parseJobFullNameMap, not the uid-to-full-name map filled by the
     * element parsers.
     */
    public Map<String, Map<String, String>> getJobNameMap() {
        return this.jobFullNameMap;
    }

    /**
     * Returns the live set, so caller changes show up in later calls.
     */
    public Set<String> getVariableSet() {
        return this.variableSet;
    }

    /**
     * Like the map getters that follow, this returns the live field; keys are trimmed uids, and
     * values may be empty lists.
     */
    public Map<String, List<TableVO>> getConnTableMap() {
        return connTableMap;
    }

    public Map<String, List<TableVO>> getDomainTableMap() {
        return domainTableMap;
    }

    public Map<String, List<TableVO>> getFilesourceTableMap() {
        return filesourceTableMap;
    }

    public Map<String, List<TableVO>> getFrequencyTableMap() {
        return frequencyTableMap;
    }

    public Map<String, List<TableVO>> getWcalendarTableMap() {
        return wcalendarTableMap;
    }

    public Map<String, List<TableVO>> getMutexTableMap() {
        return mutexTableMap;
    }

    /**
     * Holds only Agent children of AgentElement, keyed by trimmed uid.
     */
    public Map<String, List<TableVO>> getAgentTableMap() {
        return agentTableMap;
    }

    /**
     * Holds only VAgent children of AgentElement, keyed by trimmed uid.
     */
    public Map<String, List<TableVO>> getvAgentTableMap() {
        return vAgentTableMap;
    }

    public Map<String, List<TableVO>> getExcFreqTableMap() {
        return excFreqTableMap;
    }

    public Map<String, List<TableVO>> getAliasTableMap() {
        return aliasTableMap;
    }

    public Map<String, List<TableVO>> getUserTableMap() {
        return userTableMap;
    }

    public Map<String, List<TableVO>> getRoleTableMap() {
        return roleTableMap;
    }

    public Map<String, List<TableVO>> getPermissionTableMap() {
        return permissionTableMap;
    }

    public Map<String, List<TableVO>> getBeVarTableMap() {
        return beVarTableMap;
    }

    public Map<String, List<TableVO>> getGroupTableMap() {
        return groupTableMap;
    }

    public Map<String, List<TableVO>> getMetaDBTableMap() {
        return metaDBTableMap;
    }

    public Map<String, List<TableVO>> getCategoryVarTableMap() {
        return categoryVarTableMap;
    }

    /**
     * Filled from the first PluginletElement; empty if the document has none.
     */
    public Map<String, List<TableVO>> getPluginletTableMap() {
        return pluginletTableMap;
    }
}
