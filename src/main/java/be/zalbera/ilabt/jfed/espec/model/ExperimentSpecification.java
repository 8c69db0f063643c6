/*
 * Holds a finished ESpec as immutable data. The constructor takes unmodifiable copies of all four
 * lists and replaces a null config with Config.DEFAULT, so every getter except getAnsible returns
 * non-null. Callers, including BasicExperimentSpecificationBuilder's copy constructor, must copy a
 * list before changing it. Config bundles the defaults that a run falls back on.
 */
package be.zalbera.ilabt.jfed.espec.model;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parsed experiment specification (ESpec): the request RSpec, and the dirs, uploads, executes and ansible setup
 * to do on the nodes once they are ready. Immutable; made by an {@link ExperimentSpecificationBuilder}.
 */
public class ExperimentSpecification {
    /** Run defaults of an ESpec. */
    public static class Config {
        /**
         * Defaults: no sudo user, sudo not used, remote logs stored, local logs not stored, and
         * the ansible node included in all nodes.
         */
        public static final Config DEFAULT = new Config(null, false, true, false, true);

        @Nullable private final String defaultSudoUser;
        private final boolean useSudoByDefault;
        private final boolean storeRemoteLogsByDefault;
        private final boolean storeLocalLogsByDefault;
        private final boolean includeAnsibleNodeInAllNodes;

        public Config(@Nullable String defaultSudoUser, boolean useSudoByDefault, boolean storeRemoteLogsByDefault,
                      boolean storeLocalLogsByDefault, boolean includeAnsibleNodeInAllNodes) {
            this.defaultSudoUser = defaultSudoUser;
            this.useSudoByDefault = useSudoByDefault;
            this.storeRemoteLogsByDefault = storeRemoteLogsByDefault;
            this.storeLocalLogsByDefault = storeLocalLogsByDefault;
            this.includeAnsibleNodeInAllNodes = includeAnsibleNodeInAllNodes;
        }

        @Nullable public String getDefaultSudoUser() { return defaultSudoUser; }
        public boolean isUseSudoByDefault() { return useSudoByDefault; }
        public boolean isStoreRemoteLogsByDefault() { return storeRemoteLogsByDefault; }
        public boolean isStoreLocalLogsByDefault() { return storeLocalLogsByDefault; }
        public boolean isIncludeAnsibleNodeInAllNodes() { return includeAnsibleNodeInAllNodes; }
    }

    @Nonnull private final String version;
    @Nonnull private final List<RspecSpec> rspecs;
    @Nonnull private final List<DirSpec> dirs;
    @Nonnull private final List<UploadSpec> uploads;
    @Nonnull private final List<ExecuteSpec> executes;
    @Nullable private final AnsibleSpec ansible;
    @Nonnull private final Config config;

    public ExperimentSpecification(@Nonnull String version, @Nonnull List<RspecSpec> rspecs, @Nonnull List<DirSpec> dirs,
                                   @Nonnull List<UploadSpec> uploads, @Nonnull List<ExecuteSpec> executes,
                                   @Nullable AnsibleSpec ansible, @Nullable Config config) {
        this.version = version;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element.
        this.rspecs = List.copyOf(rspecs);
        this.dirs = List.copyOf(dirs);
        this.uploads = List.copyOf(uploads);
        this.executes = List.copyOf(executes);
        this.ansible = ansible;
        // A null config falls back to the shared DEFAULT instance.
        this.config = config == null ? Config.DEFAULT : config;
    }

    @Nonnull public String getVersion() { return version; }
    @Nonnull public List<RspecSpec> getRspecs() { return rspecs; }
    @Nonnull public List<DirSpec> getDirs() { return dirs; }
    @Nonnull public List<UploadSpec> getUploads() { return uploads; }
    @Nonnull public List<ExecuteSpec> getExecutes() { return executes; }
    @Nullable public AnsibleSpec getAnsible() { return ansible; }
    @Nonnull public Config getConfig() { return config; }
}
