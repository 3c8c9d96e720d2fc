/*
 * Holds the jobs of one DAG, as read by fromXML through JAXB, and gives each job a level with a
 * breadth-first topological sort that also detects cycles. fromXML only builds the object, so
 * levels read from XML stay 0 until levelSort runs.
 */
package com.lanmeren.trinity.jobdag;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A job DAG as stored in jobdag.dagmap: jobs with their next links.
 */
@XmlRootElement(name = "dag")
public class DAG {

    @XmlElement(name = "job")
    private List<Job> jobs = new ArrayList<>();

    public void addJob(Job job) {
        jobs.add(job);
    }

    public List<Job> getAllJobs() {
        return jobs;
    }

    /**
     * Gives every job its level: 1 for a job that no other job links to, else one more than its
     * highest parent. Links to uids that are no job of this DAG are left out.
     */
    public void levelSort() throws DAGValidateException {
        Map<String, Job> byUid = new HashMap<>();
        for (Job job : jobs) {
            byUid.put(job.getJobUid(), job);
        }
        Map<String, Integer> inDegree = new HashMap<>();
        for (Job job : jobs) {
            inDegree.putIfAbsent(job.getJobUid(), 0);
            for (Next next : job.getAllNexts()) {
                if (byUid.containsKey(next.getJobUid())) {
                    // Only links to jobs of this DAG are counted, each one separately, so two
                    // links from one parent to the same child add 2.
                    inDegree.merge(next.getJobUid(), 1, Integer::sum);
                }
            }
        }
        List<Job> ready = new ArrayList<>();
        for (Job job : jobs) {
            // Every level is reset to 1 first, so running the sort again gives the same result.
            job.setLevel(1);
            if (inDegree.get(job.getJobUid()) == 0) {
                ready.add(job);
            }
        }
        int done = 0;
        while (!ready.isEmpty()) {
            // Jobs are taken from the front. A child enters ready only after its last parent has
            // been processed, so its level is final by the time it is taken.
            Job job = ready.remove(0);
            done++;
            for (Next next : job.getAllNexts()) {
                Job child = byUid.get(next.getJobUid());
                if (child == null) {
                    continue;
                }
                // For example, if A links to B and C and B links to C: A is 1 and B becomes 2; C
                // first gets 2 from A, then max(2, 3) = 3 from B.
                child.setLevel(Math.max(child.getLevel(), job.getLevel() + 1));
                if (inDegree.merge(child.getJobUid(), -1, Integer::sum) == 0) {
                    ready.add(child);
                }
            }
        }
        // Fewer processed jobs than known uids means some jobs lie on a cycle or below one. The
        // first such job in list order is reported, and the levels set so far are kept.
        if (done < byUid.size()) {
            for (Job job : jobs) {
                if (inDegree.get(job.getJobUid()) > 0) {
                    throw new DAGValidateException("DAG has a cycle at job " + job.getJobUid(), job.getJobUid());
                }
            }
        }
    }

    public static DAG fromXML(String xmlString) throws JAXBException {
        // A new JAXBContext is built on each call, and the root element must be dag for the cast
        // to succeed.
        JAXBContext context = JAXBContext.newInstance(DAG.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // Parse without DTDs or external entities
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader;
        try {
            reader = inputFactory.createXMLStreamReader(new StringReader(xmlString));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
        return (DAG) unmarshaller.unmarshal(reader);
    }
}
