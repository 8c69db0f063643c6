package be.zalbera.ilabt.jfed.highlevel.model;

import javax.annotation.Nullable;

/** One component (node) of a sliver: its client id in the request and its component URN at the testbed. */
public class ComponentInfo {
    @Nullable private final String clientId;
    @Nullable private final String componentId;

    public ComponentInfo(@Nullable String clientId, @Nullable String componentId) {
        this.clientId = clientId;
        this.componentId = componentId;
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    @Nullable
    public String getComponentId() {
        return componentId;
    }
}
