/*
 * Maps one pipe element of the delay extension to Java through JAXB, with each setting held as an
 * XML attribute. Field access means JAXB reads and writes the private fields directly, so the
 * accessors serve Java callers only and play no part in binding.
 */
package be.zalbera.ilabt.jfed.rspec.request.ext.delay;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/** One shaping pipe of a delay node (delay extension): traffic from interface source to interface dest. Unset values are null. */
@XmlRootElement(name = "pipe", namespace = SliverTypeShaping.NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class Pipe {
    /**
     * The XML name comes from each annotation, not from the field, so renaming a field leaves the
     * document format unchanged while changing a name string changes it.
     */
    @XmlAttribute(name = "source")
    private String source;
    @XmlAttribute(name = "dest")
    private String dest;
    @XmlAttribute(name = "capacity")
    private Integer capacity;
    @XmlAttribute(name = "latency")
    private Integer latency;
    /**
     * Several attribute names use underscores where the Java fields use camel case, as here and
     * for queue_in_bytes and q_weight.
     */
    @XmlAttribute(name = "packet_loss")
    private Float packetLoss;
    /**
     * Boxed types let an absent attribute read as null and be left out when written, rather than
     * showing a default such as false or 0.
     */
    @XmlAttribute(name = "gentle")
    private Boolean gentle;
    @XmlAttribute(name = "red")
    private Boolean red;
    @XmlAttribute(name = "queue_in_bytes")
    private Boolean queueInBytes;
    @XmlAttribute(name = "limit")
    private Integer limit;
    @XmlAttribute(name = "maxthresh")
    private Integer maxthresh;
    @XmlAttribute(name = "thresh")
    private Integer thresh;
    @XmlAttribute(name = "linterm")
    private Integer linterm;
    @XmlAttribute(name = "q_weight")
    private Float qWeight;

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getDest() { return dest; }
    public void setDest(String dest) { this.dest = dest; }
    public Integer getCapacity() { return capacity; }
    public void setCapacity(Integer capacity) { this.capacity = capacity; }
    public Integer getLatency() { return latency; }
    public void setLatency(Integer latency) { this.latency = latency; }
    public Float getPacketLoss() { return packetLoss; }
    public void setPacketLoss(Float packetLoss) { this.packetLoss = packetLoss; }
    /**
     * These Boolean accessors return the boxed value, so a caller that unboxes an unset one into a
     * boolean gets a NullPointerException.
     */
    public Boolean isGentle() { return gentle; }
    public void setGentle(Boolean gentle) { this.gentle = gentle; }
    public Boolean isRed() { return red; }
    public void setRed(Boolean red) { this.red = red; }
    public Boolean isQueueInBytes() { return queueInBytes; }
    public void setQueueInBytes(Boolean queueInBytes) { this.queueInBytes = queueInBytes; }
    public Integer getLimit() { return limit; }
    public void setLimit(Integer limit) { this.limit = limit; }
    public Integer getMaxthresh() { return maxthresh; }
    public void setMaxthresh(Integer maxthresh) { this.maxthresh = maxthresh; }
    public Integer getThresh() { return thresh; }
    public void setThresh(Integer thresh) { this.thresh = thresh; }
    public Integer getLinterm() { return linterm; }
    public void setLinterm(Integer linterm) { this.linterm = linterm; }
    public Float getQWeight() { return qWeight; }
    public void setQWeight(Float qWeight) { this.qWeight = qWeight; }
}
