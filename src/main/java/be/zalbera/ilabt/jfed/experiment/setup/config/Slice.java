/*
 * Holds the slice settings of an experiment setup: which slice to use, whether an existing or
 * missing slice is an error, how long the slice lives and how its project is chosen. The no-arg
 * constructor fixes the defaults. The JSON creator copies any field left null from a fresh default
 * instance, so a partial JSON object takes those defaults for the rest. isValid then rejects
 * settings that cannot work together by throwing rather than by returning false.
 */
package be.zalbera.ilabt.jfed.experiment.setup.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * NON_DEFAULT here means a property is left out of written JSON when it equals the value a new
 * Slice() has, so only overridden settings are serialized.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties("@context")
public class Slice {
    /**
     * Name of the slice to create or use.
     */
    @Nullable
    private final String sliceName;

    /**
     * When both of these are true isValid rejects the config; by default only an existing slice is
     * an error.
     */
    private final boolean failOnExistingSlice;
    private final boolean failOnNonExistingSlice;

    /*
     * Slice expiration time, in minutes. Must be > 0.
     */
    private final long expireTimeMin;

    /**
     * Must be greater than 0 for isValid to pass; defaults to 10.
     */
    private final long maxWaitForExperimentRecoveredSeconds;

    /**
     * The slice will be renewed if needed.
     */
    private final boolean renewExistingSliceIfNeeded;

    /**
     * Never null once constructed, because both constructors assign a non-null value; hashCode
     * relies on this.
     */
    @Nonnull
    private final ProjectSource projectSource;
    /**
     * With PROVIDED and no project, or with NONE, setting this to true makes isValid throw.
     */
    private final boolean failIfNoProject;

    @Nullable
    private final String project;


    public enum ProjectSource {
        // No project used
        NONE,
        // Attempt to automatically detect project
        AUTO,
        // Use project provided in 'project'
        PROVIDED
    }

    /**
     * Defaults used for every field missing from JSON; sliceName and project have no default and
     * stay null.
     */
    public Slice() {
        sliceName = null;
        failOnExistingSlice = true;
        failOnNonExistingSlice = false;
        expireTimeMin = 60;
        maxWaitForExperimentRecoveredSeconds = 10;
        renewExistingSliceIfNeeded = true;

        projectSource = ProjectSource.AUTO;
        failIfNoProject = false;
        project = null;
    }

    @JsonCreator
    public Slice(
            @Nullable
            @JsonProperty("sliceName")
            String sliceName,
            @Nullable
            @JsonProperty("failOnExistingSlice")
            Boolean failOnExistingSlice,
            @Nullable
            @JsonProperty("failOnNonExistingSlice")
            Boolean failOnNonExistingSlice,
            @Nullable
            @JsonProperty("expireTimeMin")
            Long expireTimeMin,
            @Nullable
            @JsonProperty("maxWaitForExperimentRecoveredSeconds")
            Long maxWaitForExperimentRecoveredSeconds,
            @Nullable
            @JsonProperty("renewExistingSliceIfNeeded")
            Boolean renewExistingSliceIfNeeded,
            @Nullable
            @JsonProperty("projectSource")
            ProjectSource projectSource,
            @Nullable
            @JsonProperty("failIfNoProject")
            Boolean failIfNoProject,
            @Nullable
            @JsonProperty("project")
            String project
    ) {
        // Each null argument is replaced by the matching getter of a newly built default Slice, so
        // {"expireTimeMin": 120} gives 120 minutes with AUTO project source and a 10 second
        // recovery wait; a missing sliceName stays null because its default is null.
        this.sliceName = (sliceName == null ? new Slice().getSliceName() : sliceName);
        this.failOnExistingSlice = (failOnExistingSlice == null ? new Slice().getFailOnExistingSlice() : failOnExistingSlice);
        this.failOnNonExistingSlice = (failOnNonExistingSlice == null ? new Slice().getFailOnNonExistingSlice() : failOnNonExistingSlice);
        this.expireTimeMin = (expireTimeMin == null ? new Slice().getExpireTimeMin() : expireTimeMin);
        this.maxWaitForExperimentRecoveredSeconds = (maxWaitForExperimentRecoveredSeconds == null ? new Slice().getMaxWaitForExperimentRecoveredSeconds() : maxWaitForExperimentRecoveredSeconds);
        this.renewExistingSliceIfNeeded = (renewExistingSliceIfNeeded == null ? new Slice().getRenewExistingSliceIfNeeded() : renewExistingSliceIfNeeded);

        this.projectSource = (projectSource == null ? new Slice().getProjectSource() : projectSource);
        this.failIfNoProject = (failIfNoProject == null ? new Slice().getFailIfNoProject() : failIfNoProject);
        this.project = (project == null ? new Slice().getProject() : project);
    }

    /**
     * Checks run in order, and the first failing one throws IllegalArgumentException with a
     * message naming the field; true is returned only when all pass. The defaults (60 minutes, 10
     * seconds, AUTO, failIfNoProject false, only failOnExistingSlice set) pass every check.
     */
    @JsonIgnore
    public boolean isValid() {
        if (expireTimeMin <= 0)
            throw new IllegalArgumentException("Config Error: slice.expireTimeMin <= 0 makes no sense: " + expireTimeMin);
        if (maxWaitForExperimentRecoveredSeconds <= 0)
            throw new IllegalArgumentException("Config Error: slice.maxWaitForExperimentRecoveredSeconds <= 0 makes no sense: " + maxWaitForExperimentRecoveredSeconds);

        // PROVIDED with a null project and failIfNoProject cannot succeed, so it is refused here;
        // AUTO with no project is allowed through.
        if (projectSource == ProjectSource.PROVIDED && project == null && failIfNoProject)
            throw new IllegalArgumentException("Config Error: Combination of failIfNoProject=true and project==null and projectSource == ProjectSource.PROVIDED will always fail");
        if (projectSource == ProjectSource.NONE && failIfNoProject)
            throw new IllegalArgumentException("Config Error: Combination of failIfNoProject=true and projectSource == ProjectSource.NONE will always fail");

        if (failOnExistingSlice && failOnNonExistingSlice)
            throw new IllegalArgumentException("Config Error: failOnExistingSlice and failOnNonExistingSlice should not both be true");

        return true;
    }

    @Nullable
    public String getSliceName() {
        return sliceName;
    }

    public boolean getFailOnExistingSlice() {
        return failOnExistingSlice;
    }

    public boolean getFailOnNonExistingSlice() {
        return failOnNonExistingSlice;
    }

    public long getExpireTimeMin() {
        return expireTimeMin;
    }

    public long getMaxWaitForExperimentRecoveredSeconds() {
        return maxWaitForExperimentRecoveredSeconds;
    }

    public boolean getRenewExistingSliceIfNeeded() {
        return renewExistingSliceIfNeeded;
    }

    @Nonnull
    public ProjectSource getProjectSource() {
        return projectSource;
    }

    public boolean getFailIfNoProject() {
        return failIfNoProject;
    }

    @Nullable
    public String getProject() {
        return project;
    }

    /**
     * Uses instanceof, so a subclass instance can equal a Slice; nullable strings are compared
     * null-safely and enums by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Slice)) return false;

        Slice slice = (Slice) o;

        if (failOnExistingSlice != slice.failOnExistingSlice) return false;
        if (failOnNonExistingSlice != slice.failOnNonExistingSlice) return false;
        if (expireTimeMin != slice.expireTimeMin) return false;
        if (maxWaitForExperimentRecoveredSeconds != slice.maxWaitForExperimentRecoveredSeconds) return false;
        if (renewExistingSliceIfNeeded != slice.renewExistingSliceIfNeeded) return false;
        if (failIfNoProject != slice.failIfNoProject) return false;
        if (sliceName != null ? !sliceName.equals(slice.sliceName) : slice.sliceName != null) return false;
        if (projectSource != slice.projectSource) return false;
        return project != null ? project.equals(slice.project) : slice.project == null;

    }

    @Override
    public int hashCode() {
        int result = sliceName != null ? sliceName.hashCode() : 0;
        result = 31 * result + (failOnExistingSlice ? 1 : 0);
        result = 31 * result + (failOnNonExistingSlice ? 1 : 0);
        // Folds each long into an int by XOR-ing its high and low 32 bits, as Long.hashCode does;
        // for the default of 60 that is just 60.
        result = 31 * result + (int) (expireTimeMin ^ (expireTimeMin >>> 32));
        result = 31 * result + (int) (maxWaitForExperimentRecoveredSeconds ^ (maxWaitForExperimentRecoveredSeconds >>> 32));
        result = 31 * result + (renewExistingSliceIfNeeded ? 1 : 0);
        result = 31 * result + projectSource.hashCode();
        result = 31 * result + (failIfNoProject ? 1 : 0);
        result = 31 * result + (project != null ? project.hashCode() : 0);
        return result;
    }
}
