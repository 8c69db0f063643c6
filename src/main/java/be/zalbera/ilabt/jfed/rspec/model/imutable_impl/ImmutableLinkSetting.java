/*
 * Read-only snapshot of the shaping settings on a link between two interfaces. It holds the from
 * and to interfaces passed in, plus capacity, latency and packet loss copied from another
 * LinkSetting. Each numeric setting is stored as null when the source reports it unset, and the
 * getters turn null into -1, so -1 reads as not set. isActive is true when at least one of the
 * three settings is set, and every setter throws UnsupportedOperationException.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;

import java.util.Objects;

public class ImmutableLinkSetting implements LinkSetting {

    private final ImmutableRspecInterface from;

    private final ImmutableRspecInterface to;

    // --- Capacity ---
    private final Long capacity_kbps;

    // --- latency ---
    private final Integer latency_ms;

    // --- packetLoss ---
    private final Double packetLoss;

    /**
     * Copied as is, whether or not any of the three settings is set.
     */
    private final boolean shownIfNotActive;

    /**
     * The caller supplies interfaces already converted to ImmutableRspecInterface; the asserts,
     * checked only when assertions are enabled, require them to be non-null and to have the same
     * client ids as o's own from and to interfaces.
     */
    public ImmutableLinkSetting(ImmutableRspecInterface fromIface, ImmutableRspecInterface toIface, LinkSetting o) {
        from = fromIface;
        to = toIface;
        assert from != null;
        assert to != null;
        assert Objects.equals(o.getFromIface().getClientId(), getFromIface().getClientId());
        assert Objects.equals(o.getToIface().getClientId(), getToIface().getClientId());

        // Only values the source marks as set are kept; for example a source whose isCapacitySet()
        // is false leads to null here, even if its getter would return a number.
        if (o.isCapacitySet())
            capacity_kbps = o.getCapacity_Kbps();
        else
            capacity_kbps = null;

        if (o.isLatencySet())
            latency_ms = o.getLatency_ms();
        else
            latency_ms = null;

        if (o.isPacketLossSet())
            packetLoss = o.getPacketLoss();
        else
            packetLoss = null;

        shownIfNotActive = o.isShownIfNotActive();
    }

    @Override
    public ImmutableRspecInterface getFromIface() {
        return from;
    }

    @Override
    public ImmutableRspecInterface getToIface() {
        return to;
    }

    // --- Capacity ---
    @Override
    public long getCapacity_Kbps() {
        // A missing capacity reads as -1; for example a source with no capacity gives -1 here and
        // isCapacitySet() false.
        return capacity_kbps ==null ? -1L : capacity_kbps;
    }

    @Override
    public void setCapacity_Kbps(Long capacity_kbps) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCapacitySet() {
        // Also requires a non-negative value, so a stored negative capacity counts as unset.
        return capacity_kbps !=null && capacity_kbps >=0;
    }

    // --- latency ---
    @Override
    public int getLatency_ms() {
        return latency_ms == null ? -1 : latency_ms;
    }

    @Override
    public void setLatency_ms(Integer latency_ms) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLatencySet() {
        return latency_ms !=null && latency_ms >=0;
    }

    // --- packetLoss ---
    @Override
    public double getPacketLoss() {
        return packetLoss ==null ? -1. : packetLoss;
    }

    @Override
    public void setPacketLoss(Double packetLoss) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPacketLossSet() {
        return packetLoss !=null && packetLoss >=0;
    }

    @Override
    public boolean isActive() {
        // we consider the interface as 'active' if it is not using any of the default defined settings
        return isCapacitySet()||isPacketLossSet()||isLatencySet();
    }

    @Override
    public boolean isShownIfNotActive() {
        return shownIfNotActive;
    }

    @Override
    public void setShownIfNotActive(boolean shownIfNotActive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSameAs(LinkSetting o) {
        throw new UnsupportedOperationException();
    }
}
