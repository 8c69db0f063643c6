package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;

import javax.annotation.Nullable;

/** Builds an {@link ExperimentSpecification}. */
public interface ExperimentSpecificationBuilder {
    /** @throws IllegalArgumentException when the version is not of the form &lt;base&gt;-&lt;flavor&gt; */
    ExperimentSpecificationBuilder setVersion(String version);

    ExperimentSpecificationBuilder setRspec(RspecSpec rspec);

    ExperimentSpecificationBuilder setDirs(List<DirSpec> dirs);

    ExperimentSpecificationBuilder setUploads(List<UploadSpec> uploads);

    ExperimentSpecificationBuilder setExecutes(List<ExecuteSpec> executes);

    ExperimentSpecificationBuilder setAnsible(@Nullable AnsibleSpec ansible);

    @Nullable
    AnsibleSpec getAnsible();

    ExperimentSpecification create();
}
