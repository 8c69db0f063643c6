package be.zalbera.ilabt.jfed.rspec.model;

/** Shaping (capacity, latency, packet loss) of the traffic from one interface of a link to another. */
public interface LinkSetting {
    RspecInterface getFromIface();
    RspecInterface getToIface();
    long getCapacity_Kbps();
    void setCapacity_Kbps(Long capacity);
    boolean isCapacitySet();
    int getLatency_ms();
    void setLatency_ms(Integer latency);
    boolean isLatencySet();
    double getPacketLoss();
    void setPacketLoss(Double packetLoss);
    boolean isPacketLossSet();
    boolean isActive();
    boolean isShownIfNotActive();
    void setShownIfNotActive(boolean shownIfNotActive);
    void setSameAs(LinkSetting other);
}
