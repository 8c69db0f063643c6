/*
 * Mutable model of a testbed entry described by a DSL string, with a name, URNs for component
 * manager, component and sliver, an editor position, one VPN service and a list of web VNC
 * services. VpnService gives only read access to its endpoint, username and password.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;

/** A GEANT testbed (GTS) described by a DSL, with its VPN access and web VNC consoles. */
public interface GeantTestbedType {
    interface VpnService {
        String getEndpoint();
        String getUsername();
        String getPassword();
    }

    String getName();
    void setName(String name);
    String getDsl();
    void setDsl(String dsl);
    GeniUrn getComponentManagerId();
    void setComponentManagerId(GeniUrn componentManagerId);
    GeniUrn getComponentId();
    void setComponentId(GeniUrn componentId);
    GeniUrn getSliverId();
    void setSliverId(GeniUrn sliverId);
    double getEditorX();
    void setEditorX(double x);
    double getEditorY();
    void setEditorY(double y);
    VpnService getVpnService();
    void setVpnService(VpnService vpnService);
    List<WebVncService> getWebVncServices();
    void setWebVncServices(List<WebVncService> webVncServices);
    void addWebVncService(WebVncService webVncService);
}
