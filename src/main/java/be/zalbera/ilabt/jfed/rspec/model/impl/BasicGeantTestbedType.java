/*
 * Mutable GeantTestbedType that stores a name, a dsl string, three URNs, two editor coordinates,
 * an optional VPN service and a list of web VNC services. The copy constructor fills the fields
 * through the setters. As a result, the source's VPN service is rebuilt as a BasicVpnService
 * rather than shared. The web VNC list is created once per instance, and only its contents are
 * ever replaced or extended.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.WebVncService;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.List;

public class BasicGeantTestbedType implements GeantTestbedType {
                    
    private String name;
    private String dsl;
    
    private GeniUrn componentManagerId;
    private GeniUrn componentId;
    private GeniUrn sliverId;
    
    private double editorX;
    private double editorY;

    private BasicVpnService vpnService;
    /**
     * Final and never reassigned. The getter hands out this live list, so a caller's add or remove
     * on it changes this object directly.
     */
    private final List<WebVncService> webVncServices = new ArrayList<>();

    static public class BasicVpnService implements VpnService {
        private String endpoint;
        private String username;
        private String password;

        public BasicVpnService(String endpoint, String username, String password) {
            this.endpoint = endpoint;
            this.username = username;
            this.password = password;
        }

        /**
         * Copies the three values out of any VpnService implementation. A null argument throws
         * NullPointerException.
         */
        public BasicVpnService(VpnService vpnService) {
            this.endpoint = vpnService.getEndpoint();
            this.username = vpnService.getUsername();
            this.password = vpnService.getPassword();
        }

        @Override
        public String getEndpoint() {
            return endpoint;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public String getPassword() {
            return password;
        }
    }

    public BasicGeantTestbedType() {
    }

    public BasicGeantTestbedType(String name) {
        this.name = name;
    }
    
    /**
     * The URN references and the WebVncService elements are shared with the source, not
     * duplicated. A null web VNC list from the source makes addAll throw NullPointerException.
     */
    public BasicGeantTestbedType(GeantTestbedType gtt) {
        this.setName(gtt.getName());
        this.setDsl(gtt.getDsl());
        this.setComponentManagerId(gtt.getComponentManagerId());
        this.setComponentId(gtt.getComponentId());
        this.setSliverId(gtt.getSliverId());
        this.setEditorX(gtt.getEditorX());
        this.setEditorY(gtt.getEditorY());
        this.setVpnService(gtt.getVpnService());
        this.webVncServices.addAll(gtt.getWebVncServices());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDsl() {
        return dsl;
    }

    @Override
    public void setDsl(String dsl) {
        this.dsl = dsl;
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId;
    }

    @Override
    public void setComponentManagerId(GeniUrn componentManagerId) {
        this.componentManagerId = componentManagerId;
    }

    @Override
    public GeniUrn getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(GeniUrn componentId) {
        this.componentId = componentId;
    }

    @Override
    public GeniUrn getSliverId() {
        return sliverId;
    }

    @Override
    public void setSliverId(GeniUrn sliverId) {
        this.sliverId = sliverId;
    }

    @Override
    public double getEditorX() {
        return editorX;
    }

    @Override
    public void setEditorX(double editorX) {
        this.editorX = editorX;
    }

    @Override
    public double getEditorY() {
        return editorY;
    }

    @Override
    public void setEditorY(double editorY) {
        this.editorY = editorY;
    }

    @Override
    public BasicVpnService getVpnService() {
        return vpnService;
    }

    @Override
    public void setVpnService(VpnService vpnService) {
        // A null argument clears the service. Any other argument is copied, so the object passed
        // in is not retained.
        this.vpnService = vpnService == null ? null : new BasicVpnService(vpnService);
    }

    @Override
    public List<WebVncService> getWebVncServices() {
        return webVncServices;
    }

    @Override
    public void setWebVncServices(List<WebVncService> webVncServices) {
        // Copying first keeps self-assignment working: for
        // x.setWebVncServices(x.getWebVncServices()), the argument is the same list, and clear()
        // would empty it before addAll ran.
        List<WebVncService> newServices = new ArrayList<>(webVncServices);
        this.webVncServices.clear();
        this.webVncServices.addAll(newServices);
    }

    @Override
    public void addWebVncService(WebVncService webVncService) {
        // Duplicates and null entries are appended as given.
        webVncServices.add(webVncService);
    }

}
