/*
 * Converts DAG XML and mask XML into the dry-run DAGMap and DAGMask models, reading the XML
 * through DAG.fromXML and the jobdag DAGMask.fromXML. getInstance creates one parser on the first
 * call and returns it afterwards, and the parser keeps no state between calls. parseMapFromXml
 * makes one DAGCell for each job uid it meets, whether as a job or as a next target, and links
 * each edge into both ends.
 */
package com.lanmeren.trinity.lib.dryrun.jobdag;

import com.lanmeren.trinity.jobdag.DAG;
import com.lanmeren.trinity.jobdag.DAGValidateException;
import com.lanmeren.trinity.jobdag.Job;
import com.lanmeren.trinity.jobdag.Mask;
import com.lanmeren.trinity.jobdag.Next;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

public class JCSDAGParser {
    private static JCSDAGParser parser;

    /**
     * Private, so instances come only from getInstance.
     */
    private JCSDAGParser() {
    }

    public static JCSDAGParser getInstance() {
        if(parser==null) {
            parser = new JCSDAGParser();
        }
        return parser;
    }

    public DAGMap parseMapFromXml(String xmlString) {
        // Null or empty input gives an empty DAGMap rather than null.
        if(xmlString==null || xmlString.isEmpty()) {
            return new DAGMap();
        }

        try {
            DAG dag = DAG.fromXML(xmlString);
            dag.levelSort();
            
            DAGMap dagMap = new DAGMap();
            Map<String, DAGCell> dagCells = dagMap.getDAGCells();

            List<Job> jobs = dag.getAllJobs();
            for( Job job : jobs ) {
                String jobUid = job.getJobUid();

                // The cell may already exist because an earlier job listed this uid as a next
                // target, so it is looked up before a new one is created.
                DAGCell cell = dagCells.get(jobUid);
                if( cell == null ) {
                    cell = new DAGCell();
                    dagCells.put(jobUid, cell);
                    cell.setUuid(jobUid);
                }
                // The date-rule flag and level are set for every listed job, including cells first
                // created as targets.
                cell.setDateRule(job.isCheckDateRule());

                cell.setLevel(job.getLevel());

                List<Next> nexts = job.getAllNexts();
                for( Next next : nexts) {
                    String nextJobUid = next.getJobUid();
                    DAGCell childCell = dagCells.get(nextJobUid);
                    if( childCell == null) {
                        childCell = new DAGCell();
                        dagCells.put(nextJobUid, childCell);
                        childCell.setUuid(nextJobUid);
                    }

                    String parentJobUid = job.getJobUid();
                    String childJobUid = next.getJobUid();
                    String condition = next.getCondition();
                    Boolean group = next.getGroup();
                    Boolean mandatory = next.getMandatory();
                    Boolean defaultValue = next.getDefaultValue();
                    // One element object is shared: it is added to the parent's children and to
                    // the child's parents.
                    JCSDAGElement element = new JCSDAGElement(parentJobUid, condition, group, childJobUid, mandatory, defaultValue);

                    cell.getChildren().add(element);
                    childCell.getParents().add(element);
                }
            }

            return dagMap;
        } catch (JAXBException e) {
            e.printStackTrace();
        } catch (DAGValidateException e) {
            e.printStackTrace();
        }
        // Reached only after a JAXBException or DAGValidateException has been printed, so callers
        // get null here but an empty DAGMap for empty input.
        return null;
    }

    /**
     * Never returns null. A JAXBException is printed, not rethrown, leaving start level 1 and only
     * the entries added before it.
     */
    public DAGMask parseMaskFromXml(String xmlString) {
        DAGMask dagMask = new DAGMask();
        try {
            com.lanmeren.trinity.jobdag.DAGMask mask = com.lanmeren.trinity.jobdag.DAGMask.fromXML(xmlString);
            Integer startLevel = mask.getStartLevel();
            // A missing start level, or one below 1, keeps the default of 1.
            if(startLevel!=null && startLevel>=1) {
                dagMask.setStartLevel(startLevel);
            }
            List<Mask> masks = mask.getAllMasks();
            for(Mask m : masks) {
                String jobUid = m.getJobUid();
                String type = m.getType();
                String tmpStatus = m.getTmpStatus();
                String tmpReturn = m.getTmpReturn();
                
                DAGMaskElement maskElement = new DAGMaskElement();
                maskElement.setJobUID(jobUid);
                maskElement.setType(type);
                maskElement.setTmpStatus(tmpStatus);
                maskElement.setTmpReturn(tmpReturn);

                // Types match case-insensitively; any other type, or none, drops the entry.
                if("skip".equalsIgnoreCase(type)) {
                    dagMask.addSkipMap(jobUid, maskElement);
                } else if("endpointrun".equalsIgnoreCase(type)) {
                    dagMask.addEndpointRunMap(jobUid, maskElement);
                } else if("endpointignore".equalsIgnoreCase(type)) {
                    dagMask.addEndpointIgnoreMap(jobUid, maskElement);
                } else if("branch".equalsIgnoreCase(type)) {
                    dagMask.addBranchList(jobUid);
                } else if("tag".equalsIgnoreCase(type)) {
                    dagMask.addTagList(jobUid);
                }
            }
        } catch (JAXBException e) {
            e.printStackTrace();
        }

        return dagMask;
    }
}
