/*
 * Binds the shaping element that groups a delay node's pipes, sharing its namespace constant with
 * Pipe.
 */
package be.zalbera.ilabt.jfed.rspec.request.ext.delay;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The sliver_type_shaping element of a delay node: its pipes. */
@XmlRootElement(name = "sliver_type_shaping", namespace = SliverTypeShaping.NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class SliverTypeShaping {
    /** Namespace of the delay extension. */
    static final String NS = "http://www.protogeni.net/resources/rspec/ext/delay/1";

    /**
     * Each pipe child element read becomes one Pipe here in document order; the list is final and
     * never null, and getPipe returns this live list for callers to add to.
     */
    @XmlElement(name = "pipe", namespace = NS)
    private final List<Pipe> pipe = new ArrayList<>();

    public List<Pipe> getPipe() {
        return pipe;
    }
}
