/*
 * Traffic shaping for one direction between two interfaces. Capacity, latency and packet loss are
 * held in observable properties, where 0 means unset. The read-only active flag is bound so that
 * it stays true while any of the three values is nonzero. The endpoints are fixed at construction,
 * and settings are ordered by the client ids of their endpoints.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.LinkSetting;

import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;

public final class FXLinkSetting implements LinkSetting, Comparable<FXLinkSetting> {
    private final FXRspecInterface fromIface;
    private final FXRspecInterface toIface;
    private final LongProperty capacity_Kbps = new SimpleLongProperty(0);
    private final IntegerProperty latency_ms = new SimpleIntegerProperty(0);
    private final DoubleProperty packetLoss = new SimpleDoubleProperty(0.0);
    /**
     * A wrapper, so that only a read-only view can be handed out while the binding from the
     * constructor drives its value.
     */
    private final ReadOnlyBooleanWrapper active = new ReadOnlyBooleanWrapper();
    /**
     * A plain field rather than a property, so changes to it do not notify anyone.
     */
    private boolean shownIfNotActive;
    
    FXLinkSetting(FXRspecInterface fromIface, FXRspecInterface toIface) {
        // Example: latency 10 with the other values at 0 makes active true; setting all three to
        // null stores zeros and makes it false again.
        active.bind(capacity_Kbps.isNotEqualTo(0) //capacity
                    .or(latency_ms.isNotEqualTo(0)) // latency
                    .or(packetLoss.isNotEqualTo(0)) //packetLoss
                    );
        this.fromIface = fromIface;
        this.toIface = toIface;
        this.shownIfNotActive = false;
    }
    
    @Override
    public FXRspecInterface getFromIface() {
        return fromIface;
    }
    
    @Override
    public FXRspecInterface getToIface() {
        return toIface;
    }

    /**
     * A value that the other setting reports as unset becomes 0 here. Because "set" means strictly
     * positive, a latency of -5 in the other setting is copied as 0.
     */
    @Override
    public void setSameAs(LinkSetting o) {
        assert Objects.equals(o.getFromIface().getClientId(), this.getFromIface().getClientId()) : "o.from="+o.getFromIface().getClientId()+" from="+this.getFromIface().getClientId();
        assert Objects.equals(o.getToIface().getClientId(), this.getToIface().getClientId()) : "o.to="+o.getToIface().getClientId()+" to="+this.getToIface().getClientId();
        if (o.isCapacitySet()) {
            this.setCapacity_Kbps(o.getCapacity_Kbps());
        } else {
            this.setCapacity_Kbps(null);
        }
        if (o.isLatencySet()) {
            this.setLatency_ms(o.getLatency_ms());
        } else {
            this.setLatency_ms(null);
        }
        if (o.isPacketLossSet()) {
            this.setPacketLoss(o.getPacketLoss());
        } else {
            this.setPacketLoss(null);
        }
        this.shownIfNotActive = o.isShownIfNotActive();
    }

    @Override
    public long getCapacity_Kbps() {
        return capacity_Kbps.get();
    }

    /**
     * A null value is stored as 0, which isCapacitySet then reports as unset; the latency and
     * packet loss setters follow the same rule.
     */
    public void setCapacity_Kbps(Long v) {
        if (v == null)
            capacity_Kbps.set(0);
        else
            capacity_Kbps.set(v);
    }
    
    public LongProperty capacity_KbpsProperty() {
        return capacity_Kbps;
    }

    @Override
    public boolean isCapacitySet() {
        // Only a strictly positive value counts as set.
        return (capacity_Kbps.get() > 0);
    }
    
    @Override
    public int getLatency_ms() {
        return latency_ms.get();
    }

    public void setLatency_ms(Integer v) {
        if (v == null)
            latency_ms.set(0);
        else
            latency_ms.set(v);
    }
    
    public IntegerProperty latency_msProperty() {
        return latency_ms;
    }

    @Override
    public boolean isLatencySet() {
        return (latency_ms.get() > 0);
    }
    
    @Override
    public double getPacketLoss() {
        return packetLoss.get();
    }

    public void setPacketLoss(Double v) {
        if (v == null)
            packetLoss.set(0.0);
        else
            packetLoss.set(v);
    }
    
    public DoubleProperty packetLossProperty() {
        return packetLoss;
    }

    @Override
    public boolean isPacketLossSet() {
        return (packetLoss.get() > 0);
    }

    @Override
    public boolean isActive() {
        return active.get();
    }
    
    @Override
    public boolean isShownIfNotActive() {
        return shownIfNotActive;
    }
    public void setShownIfNotActive(boolean shownIfNotActive) {
        this.shownIfNotActive = shownIfNotActive;
    }

    public ReadOnlyBooleanProperty activeProperty() {
        return active.getReadOnlyProperty();
    }
    
    @Override
    public String toString() {
        return "LinkSetting{" +
                "toIface=" + toIface.toString() +
                ", fromIface=" + fromIface.toString() +
                '}';
    }

    /**
     * Compares by the from-interface client id first and breaks ties with the to-interface client
     * id. Example: a→c sorts before b→a because "a" is less than "b".
     */
    @Override
    public int compareTo(FXLinkSetting o) {
        int result = this.getFromIface().getClientId().compareTo(o.getFromIface().getClientId());
        if (result==0) {
            result = this.getToIface().getClientId().compareTo(o.getToIface().getClientId());
        }
        return result;
    }
}
