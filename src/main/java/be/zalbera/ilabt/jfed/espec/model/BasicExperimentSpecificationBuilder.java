/*
 * A mutable builder for ExperimentSpecification. Each setter replaces a whole field and returns
 * this for chaining, and create passes the collected values to the immutable constructor, which
 * copies the lists. The copy constructor loads every field of an existing spec into fresh
 * ArrayLists so that it can be edited. Only the copy constructor fills config; when config stays
 * null, create yields a spec with Config.DEFAULT.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class BasicExperimentSpecificationBuilder implements ExperimentSpecificationBuilder {
    private String version;
    /**
     * The lists start empty, so create works when only a version has been set.
     */
    private List<RspecSpec> rspecs = new ArrayList<>();
    private List<DirSpec> dirs = new ArrayList<>();
    private List<UploadSpec> uploads = new ArrayList<>();
    private List<ExecuteSpec> executes = new ArrayList<>();
    private AnsibleSpec ansible;
    private ExperimentSpecification.Config config;

    public BasicExperimentSpecificationBuilder() {
    }

    /** Starts from a copy of an existing specification. */
    public BasicExperimentSpecificationBuilder(ExperimentSpecification orig) {
        version = orig.getVersion();
        rspecs = new ArrayList<>(orig.getRspecs());
        dirs = new ArrayList<>(orig.getDirs());
        uploads = new ArrayList<>(orig.getUploads());
        executes = new ArrayList<>(orig.getExecutes());
        ansible = orig.getAnsible();
        config = orig.getConfig();
    }

    @Override
    public ExperimentSpecificationBuilder setVersion(String version) {
        // Needs a dash that is neither first nor last. "1.0-basic" passes (dash at 3 of 9
        // characters), "-basic" fails (dash at 0) and "1.0-" fails (dash at the last index, 3).
        // Null or no dash gives -1 and fails. Only the first dash is checked.
        int dash = version == null ? -1 : version.indexOf('-');
        if (dash <= 0 || dash == version.length() - 1)
            throw new IllegalArgumentException("ESpec version \"" + version + "\" is not of the form <base>-<flavor>");
        this.version = version;
        return this;
    }

    @Override
    public ExperimentSpecificationBuilder setRspec(RspecSpec rspec) {
        // Replaces any earlier RSpec, so the builder holds at most one.
        rspecs = new ArrayList<>();
        rspecs.add(rspec);
        return this;
    }

    @Override
    public ExperimentSpecificationBuilder setDirs(List<DirSpec> dirs) {
        // Copied so that later changes to the caller's list do not reach the builder; a null list
        // throws NullPointerException.
        this.dirs = new ArrayList<>(dirs);
        return this;
    }

    @Override
    public ExperimentSpecificationBuilder setUploads(List<UploadSpec> uploads) {
        this.uploads = new ArrayList<>(uploads);
        return this;
    }

    @Override
    public ExperimentSpecificationBuilder setExecutes(List<ExecuteSpec> executes) {
        this.executes = new ArrayList<>(executes);
        return this;
    }

    @Override
    public ExperimentSpecificationBuilder setAnsible(@Nullable AnsibleSpec ansible) {
        this.ansible = ansible;
        return this;
    }

    @Nullable
    @Override
    public AnsibleSpec getAnsible() {
        return ansible;
    }

    @Override
    public ExperimentSpecification create() {
        // The version is the only field that must be set before create.
        if (version == null)
            throw new IllegalStateException("ESpec version not set");
        return new ExperimentSpecification(version, rspecs, dirs, uploads, executes, ansible, config);
    }
}
