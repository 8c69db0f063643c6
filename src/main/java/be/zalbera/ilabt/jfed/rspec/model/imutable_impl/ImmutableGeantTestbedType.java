/*
 * Read-only GeantTestbedType whose values are captured once, in the constructor, from another
 * GeantTestbedType. Every setter and addWebVncService throws UnsupportedOperationException, so the
 * getters only ever report the snapshot. The VPN service is copied into an ImmutableVpnService,
 * and the web VNC list is copied into an unmodifiable list. URNs and list elements are still
 * shared with the source.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.WebVncService;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImmutableGeantTestbedType implements GeantTestbedType {

    private final String name;
    private final String dsl;

    private final GeniUrn componentManagerId;
    private final GeniUrn componentId;
    private final GeniUrn sliverId;

    private final double editorX;
    private final double editorY;

    private final ImmutableVpnService vpnService;
    private final List<WebVncService> webVncServices;

    /**
     * Null stays null. Otherwise the list is copied before it is wrapped, so later changes to the
     * source list do not show here, and callers cannot modify it through the getter.
     */
    static private <T> List<T> listInit(List<T> orig) {
        if (orig == null)
            return null;
        return Collections.unmodifiableList(new ArrayList<>(orig));
    }

    public static class ImmutableVpnService implements VpnService {
        private final String endpoint;
        private final String username;
        private final String password;

        /**
         * Reads the three values once. A null argument throws NullPointerException.
         */
        public ImmutableVpnService(VpnService vpnService) {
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

    /**
     * A null orig throws NullPointerException. Later changes to orig's scalar fields do not affect
     * this snapshot.
     */
    public ImmutableGeantTestbedType(GeantTestbedType orig) {
        this.name = orig.getName();
        this.dsl = orig.getDsl();
        this.componentManagerId = orig.getComponentManagerId();
        this.componentId = orig.getComponentId();
        this.sliverId = orig.getSliverId();
        this.editorX = orig.getEditorX();
        this.editorY = orig.getEditorY();
        // getVpnService is called twice: once for the null check and once as the copy source.
        this.vpnService = orig.getVpnService() == null?null:new ImmutableVpnService(orig.getVpnService());
        // If the source list is null, this field stays null, so getWebVncServices can return null
        // here.
        this.webVncServices = listInit(orig.getWebVncServices());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Same for every mutator in this class: it throws UnsupportedOperationException instead of
        // changing the snapshot.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDsl() {
        return dsl;
    }

    @Override
    public void setDsl(String dsl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId;
    }

    @Override
    public void setComponentManagerId(GeniUrn componentManagerId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeniUrn getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(GeniUrn componentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeniUrn getSliverId() {
        return sliverId;
    }

    @Override
    public void setSliverId(GeniUrn sliverId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getEditorX() {
        return editorX;
    }

    @Override
    public void setEditorX(double editorX) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getEditorY() {
        return editorY;
    }

    @Override
    public void setEditorY(double editorY) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImmutableVpnService getVpnService() {
        return vpnService;
    }

    @Override
    public void setVpnService(VpnService vpnService) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<WebVncService> getWebVncServices() {
        // Returns either null or an unmodifiable list, so add or clear on the result throws
        // UnsupportedOperationException.
        return webVncServices;
    }

    @Override
    public void setWebVncServices(List<WebVncService> webVncServices) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addWebVncService(WebVncService webVncService) {
        throw new UnsupportedOperationException();
    }
}
