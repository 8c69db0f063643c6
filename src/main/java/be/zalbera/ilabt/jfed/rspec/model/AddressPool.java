package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

/** A pool of (routable) IPv4 addresses requested from or given by a testbed. */
public interface AddressPool {
    String getClientId();
    void setClientId(String clientId);
    GeniUrn getComponentManagerId();
    void setComponentManagerId(GeniUrn componentManagerId);
    Integer getCount();
    void setCount(Integer count);
    String getType();
    void setType(String type);
    void addIPv4(IPv4 ip);
    boolean deleteIPv4(IPv4 ip);
    List<? extends IPv4> getIPv4s();
    double getEditorX();
    void setEditorX(double x);
    double getEditorY();
    void setEditorY(double y);
}
