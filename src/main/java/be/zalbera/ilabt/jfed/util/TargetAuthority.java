package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The authority a test is aimed at: the server to connect to, and the server whose component manager URN is used
 * in RSpecs (usually the same server).
 */
public class TargetAuthority {
    @Nullable
    private final GeniUrn componentManagerUrn;
    private final Server serverToConnect;
    private final Server serverForRspecComponentManager;

    public TargetAuthority(@Nullable GeniUrn componentManagerUrn, @Nonnull Server serverToConnect, @Nonnull Server serverForRspecComponentManager) {
        this.componentManagerUrn = componentManagerUrn;
        this.serverToConnect = serverToConnect;
        this.serverForRspecComponentManager = serverForRspecComponentManager;
    }

    @Nullable
    public GeniUrn getComponentManagerUrn() {
        return componentManagerUrn;
    }

    /** The component manager URN to put in request RSpecs: the given one, else that of the RSpec server. */
    @Nullable
    public GeniUrn getRspecUrn() {
        return componentManagerUrn != null ? componentManagerUrn : serverForRspecComponentManager.getDefaultComponentManagerAsGeniUrn();
    }

    @Nonnull
    public Server getServerToConnect() {
        return serverToConnect;
    }

    @Nonnull
    public Server getServerForRspecComponentManager() {
        return serverForRspecComponentManager;
    }

    @Override
    public String toString() {
        return "TargetAuthority{" + componentManagerUrn + "}";
    }
}
