/*
 * A connection between ports, with an id, optional capacity, status, provider id and extra string
 * properties. Its ports form an observable map keyed by port id, and GtsDslWriter writes them in
 * full inside the link closure.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.Map;

import javafx.collections.ObservableMap;

public interface GtsLink {
    String getId();

    void setId(String id);

    Integer getCapacity();

    void setCapacity(Integer capacity);

    ObservableMap<String, ? extends GtsPort> getPorts();

    void setPorts(Map<String, ? extends GtsPort> ports);

    String getProviderId();

    void setProviderId(String providerId);

    GtsStatus getStatus();

    void setStatus(GtsStatus status);

    void addPort(GtsPort port);

    Map<String, String> getExtraProperties();
}
