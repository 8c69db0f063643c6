/*
 * The contract shared by hosts, ofx nodes and external networks: id, location, provider, status,
 * extra properties, an observable port map keyed by port id, and editor coordinates. GtsDslWriter
 * treats an editor coordinate of -1 as unset and skips it.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.Map;

import javafx.collections.ObservableMap;

public interface GtsNode {
    String getId();

    void setId(String id);

    String getLocation();

    void setLocation(String location);

    ObservableMap<String, ? extends GtsPort> getPorts();

    void addPort(GtsPort port);

    void setPorts(Map<String, ? extends GtsPort> ports);

    String getProviderId();

    void setProviderId(String providerId);

    GtsStatus getStatus();

    void setStatus(GtsStatus status);

    Map<String, String> getExtraProperties();

    double getEditorX();

    void setEditorX(double editorX);

    double getEditorY();

    void setEditorY(double editorY);
}
