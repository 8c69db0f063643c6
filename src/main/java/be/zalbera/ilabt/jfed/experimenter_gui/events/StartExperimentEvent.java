package be.zalbera.ilabt.jfed.experimenter_gui.events;

import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.time.Instant;

/** Request to start an experiment (new or reused slice) with the given request RSpec, starting now. */
public class StartExperimentEvent {
    private final String sliceName;
    private final String subAuthName;
    private final Instant expirationTime;
    private final RequestRspecSource requestRspecSource;
    private final boolean includeSshKeys;
    private final boolean requestSla;

    public StartExperimentEvent(String sliceName, String subAuthName, Instant expirationTime,
                                RequestRspecSource requestRspecSource, boolean includeSshKeys, boolean requestSla) {
        this.sliceName = sliceName;
        this.subAuthName = subAuthName;
        this.expirationTime = expirationTime;
        this.requestRspecSource = requestRspecSource;
        this.includeSshKeys = includeSshKeys;
        this.requestSla = requestSla;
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

    @Override
    public String toString() {
        return "StartExperimentEvent{sliceName='" + sliceName + "', subAuthName='" + subAuthName + "', expirationTime="
                + expirationTime + ", includeSshKeys=" + includeSshKeys + ", requestSla=" + requestSla + "}";
    }
}
