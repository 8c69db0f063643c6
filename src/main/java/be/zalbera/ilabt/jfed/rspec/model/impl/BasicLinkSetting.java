/*
 * Models traffic shaping in one direction between two interfaces of a link: optional capacity,
 * latency and packet loss, plus a flag for showing the setting while it holds no values. Each
 * value is a nullable box. The is...Set methods test it for null, the getters map null to -1, and
 * isActive is true once any of the three is set. setSameAs copies the values and the flag from
 * another setting while keeping this one's two interfaces.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;

/** Shaping from one interface of a link to another. Unset values are null; the getters give -1 for them. */
public class BasicLinkSetting implements LinkSetting {
    private final RspecInterface from;
    private final RspecInterface to;
    /**
     * Null means unset, and the getter then gives -1, so a caller must check isCapacitySet before
     * trusting a -1.
     */
    private Long capacity;
    private Integer latency;
    private Double packetLoss;
    private boolean shownIfNotActive;

    public BasicLinkSetting(RspecInterface from, RspecInterface to) {
        this.from = from;
        this.to = to;
    }

    @Override public RspecInterface getFromIface() { return from; }
    @Override public RspecInterface getToIface() { return to; }
    @Override public long getCapacity_Kbps() { return capacity == null ? -1 : capacity; }
    @Override public void setCapacity_Kbps(Long capacity) { this.capacity = capacity; }
    @Override public boolean isCapacitySet() { return capacity != null; }
    @Override public int getLatency_ms() { return latency == null ? -1 : latency; }
    @Override public void setLatency_ms(Integer latency) { this.latency = latency; }
    @Override public boolean isLatencySet() { return latency != null; }
    @Override public double getPacketLoss() { return packetLoss == null ? -1 : packetLoss; }
    @Override public void setPacketLoss(Double packetLoss) { this.packetLoss = packetLoss; }
    @Override public boolean isPacketLossSet() { return packetLoss != null; }
    /**
     * Example: setting only latency 10 makes this active; setLatency_ms(null) makes it inactive
     * again if capacity and loss are still unset. shownIfNotActive has no effect here.
     */
    @Override public boolean isActive() { return isCapacitySet() || isLatencySet() || isPacketLossSet(); }
    @Override public boolean isShownIfNotActive() { return shownIfNotActive; }
    @Override public void setShownIfNotActive(boolean shownIfNotActive) { this.shownIfNotActive = shownIfNotActive; }

    @Override
    public void setSameAs(LinkSetting o) {
        // Reading through isCapacitySet keeps an unset value null here instead of copying the -1
        // sentinel, which would then count as set.
        capacity = o.isCapacitySet() ? o.getCapacity_Kbps() : null;
        latency = o.isLatencySet() ? o.getLatency_ms() : null;
        packetLoss = o.isPacketLossSet() ? o.getPacketLoss() : null;
        shownIfNotActive = o.isShownIfNotActive();
    }
}
