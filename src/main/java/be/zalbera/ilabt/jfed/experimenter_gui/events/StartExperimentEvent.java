package be.zalbera.ilabt.jfed.experimenter_gui.events;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * Request to start an experiment (new or reused slice) with the given request RSpec, starting now; when it comes from
 * an ESpec, its bundle is kept too, so the experiment sets up the ESpec's software once its nodes are ready.
 */
public class StartExperimentEvent {
    private final String sliceName;
    private final String subAuthName;
    private final Instant expirationTime;
    private final RequestRspecSource requestRspecSource;
    private final boolean includeSshKeys;
    private final boolean requestSla;
    @Nullable
    private final ESpecBundle eSpecBundle;

    public StartExperimentEvent(String sliceName, String subAuthName, Instant expirationTime,
                                RequestRspecSource requestRspecSource, boolean includeSshKeys, boolean requestSla,
                                @Nullable ESpecBundle eSpecBundle) {
        this.sliceName = sliceName;
        this.subAuthName = subAuthName;
        this.expirationTime = expirationTime;
        this.requestRspecSource = requestRspecSource;
        this.includeSshKeys = includeSshKeys;
        this.requestSla = requestSla;
        this.eSpecBundle = eSpecBundle;
    }

    public String getSliceName() {
        return sliceName;
    }

    public String getSubAuthName() {
        return subAuthName;
    }

    /** null: start immediately */
    public Instant getStartTime() {
        return null;
    }

    public Instant getExpirationTime() {
        return expirationTime;
    }

    public RequestRspecSource getRequestRspecSource() {
        return requestRspecSource;
    }

    public boolean isIncludeSshKeys() {
        return includeSshKeys;
    }

    public boolean isRequestSla() {
        return requestSla;
    }

    /** null: not started from an ESpec */
    @Nullable
    public ESpecBundle getESpecBundle() {
        return eSpecBundle;
    }

    @Override
    public String toString() {
        return "StartExperimentEvent{sliceName='" + sliceName + "', subAuthName='" + subAuthName + "', expirationTime="
                + expirationTime + ", includeSshKeys=" + includeSshKeys + ", requestSla=" + requestSla + "}";
    }
}
