/*
 * Holds a set of per-job masks for a job DAG, keyed by job uid, plus an optional start level, and
 * converts the whole set to and from XML with JAXB. Callers add, look up and remove masks through
 * the uid-based methods, which all compare uids with equals. Only addMask checks that uids stay
 * unique. toXML writes a jobdagmask element with one mask child per entry and a startlevel
 * attribute, and fromXML rebuilds an instance from such text through a StAX reader.
 */
package com.lanmeren.trinity.jobdag;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import java8.lang.Iterables;
import java8.util.Optional;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name = "jobdagmask")
public class DAGMask {

    /**
     * Each entry becomes a mask child element; the list starts empty and is handed directly to
     * callers of getAllMasks.
     */
    @XmlElement(name = "mask")
    private List<Mask> masks = new ArrayList<>();

    /**
     * Boxed so an absent startlevel attribute stays null rather than becoming zero.
     */
    @XmlAttribute(name = "startlevel")
    private Integer startLevel;

    /**
     * Scans the current list for an equal uid before appending, so adding a second mask for job
     * "A" throws a RuntimeException and leaves the list unchanged.
     */
    public void addMask(final Mask mask) {
        if (StreamSupport.stream(masks).parallel().anyMatch(new Predicate<Mask>() {
                        @Override
                        public boolean test(Mask m) {
                            return m.getJobUid().equals(mask.getJobUid());
                        }
                    })) {
            throw new RuntimeException("Mask with jobuid '" + mask.getJobUid() + "' already exists in this DAGMask.");
        }
        masks.add(mask);
    }

    /**
     * Returns null when no mask has this uid; if several matched, findAny on the parallel stream
     * could return any one of them.
     */
    public Mask getMaskByJobUid(final String jobUid) {
        Optional<Mask> result = StreamSupport.stream(masks).parallel().filter(new Predicate<Mask>() {
                    @Override
                    public boolean test(Mask m) {
                        return m.getJobUid().equals(jobUid);
                    }
                })
                .findAny();

        if (result.isPresent()) {
            return result.get();
        }
        return null;
    }

    public boolean removeMask(Mask mask) {
        return removeMaskByJobUid(mask.getJobUid());
    }

    /**
     * Removes every mask with this uid and returns true only if at least one was removed.
     */
    public boolean removeMaskByJobUid(final String jobUid) {
        return Iterables.removeIf(masks, new Predicate<Mask>() {
                    @Override
                    public boolean test(Mask m) {
                        return m.getJobUid().equals(jobUid);
                    }
                });
    }

    /**
     * Returns the live backing list, not a copy, so adding to it skips the duplicate-uid check in
     * addMask.
     */
    public List<Mask> getAllMasks() {
        return masks;
    }

    /**
     * The fields carry the XML mapping, so the getter is marked transient to keep JAXB from
     * mapping startLevel a second time through the property.
     */
    @XmlTransient
    public Integer getStartLevel() {
        return startLevel;
    }

    public void setStartLevel(Integer startLevel) {
        this.startLevel = startLevel;
    }

    public String toXML(boolean prettyPrint) {
        try {
            JAXBContext context = JAXBContext.newInstance(DAGMask.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.toString());
            // Fragment mode leaves out the XML declaration, so the result is just the jobdagmask
            // element.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, prettyPrint);

            StringWriter writer = new StringWriter();
            marshaller.marshal(this, writer);

            return writer.toString();
        } catch (JAXBException e) {
            // JAXB failures surface as unchecked exceptions here, unlike fromXML, which declares
            // JAXBException.
            throw new RuntimeException(e);
        }
    }

    public static DAGMask fromXML(String xmlString) throws JAXBException {
        JAXBContext context = JAXBContext.newInstance(DAGMask.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();

        // Parse without DTDs or external entities
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader;
        try {
            reader = inputFactory.createXMLStreamReader(new StringReader(xmlString));
        } catch (XMLStreamException e) {
            // Reader setup errors are rewrapped so callers handle a single checked exception type.
            throw new JAXBException(e);
        }
        DAGMask dagMask = (DAGMask) unmarshaller.unmarshal(reader);

        return dagMask;
    }

}
